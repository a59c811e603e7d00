/*
 * Encrypts and decrypts strings with AES and authenticates the ciphertext with HMAC-SHA256,
 * passing the result around as URL-safe Base64 without padding or line wraps. sha256Key hashes a
 * seed string with SHA-256 to make each key, so any accepted seed gives a 32-byte key. The
 * one-argument overloads read the AES seed from Control.getKeySeed and the HMAC seed from the
 * current BaseDeviceInfo at each call. The signed payload is the 32-byte HMAC followed by the
 * ciphertext, and decryption checks that tag before it decrypts. Both paths log their duration
 * when it goes past a half-second threshold.
 */
package utils;

import android.util.Base64;

import control.Control;
import text.CoreUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesHmacCrypt {

    /**
     * 500 ms as nanoseconds (500,000,000), compared with System.nanoTime differences so that only
     * slow calls are logged.
     */
    public static final long SLOW_THRESHOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);

    public static String getAesKey() {
        return Control.getKeySeed();
    }

    /**
     * Goes through UTF-8 in both directions, so the decoded bytes are read back as UTF-8 text.
     */
    public static String base64DecodeString(String encoded) throws UnsupportedEncodingException {
        return new String(base64Decode(encoded.getBytes("UTF-8")), "UTF-8");
    }

    public static byte[] base64Decode(byte[] encoded) {
        // Uses the same flags as base64Encode, so unpadded URL-safe text from base64Encode decodes
        // back to the same bytes.
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The seeds are read at call time, so a seed change between an encrypt and the matching
     * decrypt makes the HMAC check fail.
     */
    public static String decryptAesHmac(String encoded) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decryptAesHmac(encoded, getAesKey(), getHmacKey());
    }

    public static String decryptAesHmac(String encoded, String aesSeed, String hmacSeed)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        long startTime = System.nanoTime();

        byte[] input = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // first 32 bytes are the HMAC of the remaining ciphertext
        byte[] signature = Arrays.copyOfRange(input, 0, 32);
        // A decoded input shorter than 32 bytes makes this copy throw IllegalArgumentException,
        // because the start index 32 is past the end.
        byte[] data = Arrays.copyOfRange(input, 32, input.length);

        SecretKeySpec signingKey = new SecretKeySpec(sha256Key(hmacSeed), "HMACSHA256");
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(signingKey);

        // The tag covers only the ciphertext, which matches how encryptAesHmac signs it.
        byte[] myHamc = mac.doFinal(data);

        // A wrong HMAC seed or altered bytes throws here, before any AES work is done.
        if (!Arrays.equals(signature, myHamc))  {
            throw new InvalidKeyException("HMAC signatures does not match!");
        }

        // The AES key is its own SHA-256 of aesSeed, so the two seeds give independent 32-byte
        // keys.
        SecretKeySpec key = new SecretKeySpec(sha256Key(aesSeed), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);

        String plainText = new String(cipher.doFinal(data), "UTF-8");

        long elapsed = System.nanoTime() - startTime;
        if (elapsed > SLOW_THRESHOLD_NANOS) {
            // The elapsed time is logged in raw nanoseconds, so 612000000 means 612 ms.
            BuildInfo.logWithFlag("AesHmacCrypt.decrypt took " + elapsed + "", true);
        }

        return plainText;
    }

    public static String base64EncodeString(String data) throws UnsupportedEncodingException {
        return new String(base64Encode(data.getBytes("UTF-8")), "UTF-8");
    }

    public static byte[] base64Encode(byte[] data) {
        return Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encryptAesHmac(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptAesHmac(data, getAesKey(), getHmacKey());
    }

    public static String encryptAesHmac(String data, String aesSeed, String hmacSeed)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        long startTime = System.nanoTime();

        SecretKeySpec key = new SecretKeySpec(sha256Key(aesSeed), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] encryptedBytes = cipher.doFinal(data.getBytes("UTF-8"));

        SecretKeySpec signingKey = new SecretKeySpec(sha256Key(hmacSeed), "HMACSHA256");
        Mac mac = Mac.getInstance("HMACSHA256");
        mac.init(signingKey);

        byte[] hmacBytes = mac.doFinal(encryptedBytes);

        // The HMAC comes first and the ciphertext after it: 16 ciphertext bytes give a 48-byte
        // payload, which decryptAesHmac splits at index 32.
        byte[] signedBytes = new byte[encryptedBytes.length + hmacBytes.length];
        System.arraycopy(hmacBytes, 0, signedBytes, 0, hmacBytes.length);
        System.arraycopy(encryptedBytes, 0, signedBytes, hmacBytes.length, encryptedBytes.length);

        // Base64 output is ASCII, so building the String with the platform default charset gives
        // the same text.
        String signedString = new String(Base64.encode(signedBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

        long elapsed = System.nanoTime() - startTime;
        if (elapsed > SLOW_THRESHOLD_NANOS) {
            BuildInfo.logWithFlag("AesHmacCrypt.encrypt took " + elapsed + "", true);
        }

        return signedString;
    }

    public static byte[] sha256Key(String seed) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // A seed that CoreUtils.isEmpty flags is rejected with InvalidKeyException, so no key is
        // derived from it.
        if (CoreUtils.isEmpty(seed)) {
            throw new InvalidKeyException("AES or HMAC seed is empty!");
        }

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-256");

        byte[] passBytes = seed.getBytes("UTF-8");
        md.update(passBytes, 0, passBytes.length);
        // The digest is 32 bytes whatever the seed length, so even a 5-character seed gives a
        // 256-bit key.
        return md.digest();
    }

    public static String getHmacKey() {
        // The HMAC seed is per device and is read from the current BaseDeviceInfo on each call.
        return BaseDeviceInfo.getCurrent().getHmacSeed();
    }

}
