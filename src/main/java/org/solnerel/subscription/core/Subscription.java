/*
 * Holds the decoded details of one subscription: organisation name, subscriber name and email, and
 * an optional expiry date. The constructor is package-private, so instances are built only from
 * within this package, as SubscriptionFactory.read does once the encrypted content has been
 * verified and decrypted. The getters return the stored values unchanged.
 */
package org.solnerel.subscription.core;

import java.util.Date;

/**
 * A subscription.
 */
public final class Subscription {

    /**
     * The organisation name.
     */
    private final String organisationName;

    /**
     * The subscriber name.
     */
    private final String subscriberName;

    /**
     * The subscriber email.
     */
    private final String subscriberEmail;

    /**
     * The expiry date, or <tt>null</tt> if none.
     */
    private Date expiryDate;

    /**
     * Constructs a new <tt>Subscription</tt>.
     *
     * @param organisationName the organisation name
     * @param subscriberName   the subscriber name
     * @param subscriberEmail  the subscriber email
     * @param expiryDate       the expiry date, or <tt>null</tt> if none
     */
    Subscription(String organisationName, String subscriberName, String subscriberEmail, Date expiryDate) {
        this.organisationName = organisationName;
        this.subscriberName = subscriberName;
        this.subscriberEmail = subscriberEmail;
        // A null expiry means the subscription has no expiry date; SubscriptionFactory passes null
        // when the expiryDate property is absent.
        this.expiryDate = expiryDate;
    }

    /**
     * Returns the organisation name.
     *
     * @return the organisation name
     */
    public String getOrganisationName() {
        return organisationName;
    }

    /**
     * Returns the subscriber name.
     *
     * @return the subscriber name
     */
    public String getSubscriberName() {
        return subscriberName;
    }

    /**
     * Returns the subscriber email.
     *
     * @return the subscriber email
     */
    public String getSubscriberEmail() {
        return subscriberEmail;
    }

    /**
     * Returns the expiry date.
     *
     * @return the expiry date, or <tt>null</tt> if none
     */
    public Date getExpiryDate() {
        // The stored Date object itself is returned; when built by SubscriptionFactory it is a
        // java.sql.Date that holds a day and no time of day.
        return expiryDate;
    }
}
