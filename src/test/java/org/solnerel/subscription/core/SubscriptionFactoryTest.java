/*
 * Checks that SubscriptionFactory.create refuses bad subscription streams. A helper writes each
 * field with writeUTF, and each test expects a specific exception and message: a signature made
 * with a freshly generated RSA key gives SignatureException, and a first field without '|' gives
 * IOException.
 */
package org.solnerel.subscription.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * Tests {@link SubscriptionFactory}.
 */
public class SubscriptionFactoryTest {

    /**
     * A subscription signed by a key other than the issuer's is refused.
     */
    @Test
    public void refusesSubscriptionNotSignedByIssuer() throws Exception {
        // A new 1024-bit pair is generated on every run, so the signature is genuine but made by a
        // key unrelated to the issuer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String keyDigest = "a2V5|aGFzaA==";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        // Only the UTF-8 bytes of the first field are signed, so the refusal depends on which key
        // is used, not on the signed content.
        signature.update(keyDigest.getBytes("UTF-8"));
        try {
            // Fields are written in the order key digest, Base64 signature, then body.
            SubscriptionFactory.create(stream(keyDigest, Base64.encodeBase64String(signature.sign()), "Ym9keQ=="));
            fail("Expected SignatureException");
        } catch (SignatureException expected) {
            assertEquals("Invalid signature", expected.getMessage());
        }
    }

    /**
     * A first field without a '|' separator is refused.
     */
    @Test
    public void refusesMalformedKeyDigest() throws Exception {
        try {
            SubscriptionFactory.create(stream("no-separator", "c2ln", "Ym9keQ=="));
            fail("Expected IOException");
        } catch (IOException expected) {
            assertEquals("Invalid subscription", expected.getMessage());
        }
    }

    /**
     * Writes the fields of a subscription file as a caller's file would hold them.
     */
    private static ByteArrayInputStream stream(String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        for (String field : fields) {
            // writeUTF puts a two-byte length before each field, so the reader must read fields
            // back in this same order.
            output.writeUTF(field);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
