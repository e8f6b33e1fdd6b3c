/*
 * Turns a stream of three modified-UTF-8 strings into a Subscription after checking it end to end.
 * create reads a "key|hash" field, a Base64 signature over that field and a Base64 AES-encrypted
 * message. checkSignature verifies the field with the embedded RSA public key. The encrypted AES
 * key is then unwrapped with the embedded RSA private key and used to decrypt the message.
 * checkHash compares the message's SHA-1 with the hash, and read parses the result as properties.
 * Any failed check throws before a Subscription is built, and no state is kept between calls.
 */
package org.solnerel.subscription.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Creates {@link Subscription} instances from a stream containing the encrypted content.
 */
public final class SubscriptionFactory {

    /**
     * The base 64 encoded RSA private key used to decrypt subscriptions.
     */
    private static final String DECRYPT = "PRIVATE_KEY_PLACEHOLDER";

    /**
     * A 1024 bit RSA public key used to verify subscriptions.
     */
    private static final String VERIFY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDXsFOmqGVw8Jv5ardZ1HhfQ0AGHI" +
            "i8W42Ri5ILjHKCxfl27wy1hDFK9ow1IecQn+r5rJgbFyqPG9DkA7R2mUovO/eLhVAf7" +
            "CN+w6nOpDBAokYXN/ipYAgl4VcdN+En9E+ej5xYVnrxt8fSAh7NvPTj0iddlDxRpB2" +
            "2l2nf9/05IwIDAQAB";

    /**
     * Default constructor.
     */
    private SubscriptionFactory() {
    }

    /**
     * Creates a subscription from a stream.
     *
     * @param stream the stream containing the encrypted subscription details
     * @return the subscription
     * @throws IOException              for any I/O error
     * @throws GeneralSecurityException if the subscription cannot be decrypted
     */
    public static Subscription create(InputStream stream) throws IOException, GeneralSecurityException {
        // Each readUTF expects a two-byte length followed by modified UTF-8, as
        // DataOutputStream.writeUTF writes it; a stream that ends early throws EOFException.
        DataInputStream input = new DataInputStream(stream);
        String keyDigest = input.readUTF();
        String signature = input.readUTF();
        String encryptedMessage = input.readUTF();
        // The field needs exactly one separator: "abc|def" gives key "abc" and hash "def". "abc"
        // and "a|b|c" are rejected, and so is "abc|", because split drops the trailing empty
        // string.
        String[] split = keyDigest.split("\\|");
        if (split.length != 2) {
            throw new IOException("Invalid subscription");
        }
        String encryptedKey = split[0];
        String hash = split[1];

        // The signature covers the whole key-and-hash field, so it is checked before any
        // decryption. The message is covered only indirectly, through the signed hash compared
        // after decrypting.
        checkSignature(keyDigest, signature);
        PrivateKey decryptKey = getDecryptKey();
        // The RSA-OAEP result is the raw AES key; its length must be 16, 24 or 32 bytes, or the
        // AES cipher init fails with InvalidKeyException.
        byte[] secretKey = decrypt(encryptedKey, decryptKey, "RSA/ECB/OAEPWithSHA1AndMGF1Padding");

        SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
        byte[] decryptedMessage = decrypt(encryptedMessage, key, "AES/CBC/PKCS5Padding");
        // Comparing against the signed hash ties the decrypted content to the verified signature;
        // a mismatch throws DigestException before anything is parsed.
        checkHash(decryptedMessage, hash);
        return read(decryptedMessage);
    }

    /**
     * Creates a <tt>Subscription</tt> from the decrypted stream.
     *
     * @param subscription the decrypted subscription
     * @return a new subscription
     * @throws IOException for any I/O error
     */
    private static Subscription read(byte[] subscription) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(subscription);
        Properties properties = new Properties();
        properties.load(stream);
        String expiryDate = properties.getProperty("expiryDate");
        // java.sql.Date.valueOf accepts only the year-month-day form separated by hyphens; any
        // other text throws IllegalArgumentException, which is unchecked and passes straight out
        // of create.
        Date date = (expiryDate != null) ? java.sql.Date.valueOf(expiryDate) : null;
        // Missing name or email properties give null fields rather than an error.
        return new Subscription(properties.getProperty("organisationName"),
                                properties.getProperty("subscriberName"),
                                properties.getProperty("subscriberEmail"),
                                date);
    }

    /**
     * Verifies a signature.
     *
     * @param keyHash          the key and hash
     * @param keyHashSignature a signature for the key and hash
     * @throws GeneralSecurityException if security checks fail
     * @throws IOException              if other errors occur
     */
    private static void checkSignature(String keyHash, String keyHashSignature)
            throws GeneralSecurityException, IOException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(getVerifyKey());
        // The field is verified as its UTF-8 bytes, so it must have been signed over the same
        // encoding.
        signature.update(keyHash.getBytes("UTF-8"));
        if (!signature.verify(Base64.decodeBase64(keyHashSignature))) {
            throw new SignatureException("Invalid signature");
        }
    }

    /**
     * Checks the hash of a message.
     *
     * @param message      the message data
     * @param expectedHash the expected hash, encoded in Base64
     * @throws GeneralSecurityException if security checks fail
     */
    private static void checkHash(byte[] message, String expectedHash) throws GeneralSecurityException {
        // SHA-1 yields a 20-byte digest.
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.update(message);
        byte[] bytes = digest.digest();
        byte[] hash = Base64.decodeBase64(expectedHash);
        // Arrays.equals needs equal length and equal bytes, so an expected hash that does not
        // decode to exactly those 20 bytes fails.
        if (!Arrays.equals(hash, bytes)) {
            throw new DigestException("Invalid hash");
        }
    }

    /**
     * Decrypts data.
     *
     * @param encrypted the base 64 encoded encrypted data
     * @param key       the key to decrypt with
     * @param algorithm the encryption algorithm
     * @return the decrypted data
     * @throws GeneralSecurityException for security errors
     */
    private static byte[] decrypt(String encrypted, Key key, String algorithm) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        // Only the CBC path needs an IV. It uses a fixed 16-byte vector that must match the one
        // used when encrypting. The RSA path initialises without parameters.
        if (algorithm.equals("AES/CBC/PKCS5Padding")) {
            byte[] iv = {12, 10, 15, 14, 11, 10, 11, 14, 11, 10, 13, 13, 14, 12, 10, 15};
            IvParameterSpec vector  = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, vector);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }

        // The input is Base64-decoded before decrypting. A wrong key or corrupted data surfaces
        // here as a GeneralSecurityException subclass, such as BadPaddingException.
        return cipher.doFinal(Base64.decodeBase64(encrypted));
    }

    /**
     * Helper method to return the decryption key.
     *
     * @return the decryption key
     * @throws GeneralSecurityException for any error
     */
    private static PrivateKey getDecryptKey() throws GeneralSecurityException {
        // The private key is rebuilt from its Base64 PKCS#8 encoding on every call; nothing is
        // cached.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(DECRYPT));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(keySpec);
    }

    /**
     * Helper method to return the verification key.
     *
     * @return the verification key
     * @throws GeneralSecurityException for any error
     */
    private static PublicKey getVerifyKey() throws GeneralSecurityException {
        // The public key is parsed from its Base64 X.509 SubjectPublicKeyInfo encoding each time a
        // signature is checked.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(VERIFY));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(keySpec);
    }

}
