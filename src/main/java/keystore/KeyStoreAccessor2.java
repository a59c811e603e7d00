/*
 * Keeps one RSA key pair per requester in the Android key store, under the alias that aliasFor
 * gives. It encrypts with the public key of the entry's certificate and decrypts with the private
 * key, both as RSA/ECB/PKCS1Padding. The constructor loads the store into keyStore and notes
 * whether the first stored key sits in secure hardware; if getting or loading the store throws,
 * keyStore stays null and the store methods check for that. ensureKey reads a requester's entry
 * and, when none is read, calls generateKey, which reaches generateStoreKey. Subclasses supply
 * aliases, start times, logging and a removeKey hook, and static flags let tests force failures.
 */
package keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import text.Logger;
import metrics.Stopwatch;

import app.shared.persistent.AppConfig;

import utils.DebugSettings;


/** Helper class for RSA key generation and encryption with the Android key store. */
public abstract class KeyStoreAccessor2 {
    /**
     * Set once from checkHardwareBacked; it is false when the store did not load, held no key yet,
     * or the check failed.
     */
    public final boolean hardwareBacked;
    /**
     * Volatile so that all threads see the assigned store. Methods copy it to a local once and
     * null-check that copy, and a null store means no key store is available.
     */
    public volatile KeyStore keyStore;
    /**
     * This initializer runs before the subclass's own fields and constructor, so createLog must
     * not depend on them.
     */
    public final Logger log = createLog();
    /**
     * Simulate Encryption/Decryption Failures for testing.
     */
    public static final AtomicBoolean simulateEncryptFailure = new AtomicBoolean();
    public static final AtomicBoolean simulateDecryptFailure = new AtomicBoolean();
    /** Helps us to illustrate MOBILEPLAT-163 and MOBILEPLAT-11612 */
    public static AliasProvider aliasProvider;

    public abstract Logger createLog();

    public abstract boolean isLoggingEnabled();

    public abstract void removeKey(Object keyStore);

    /**
     * Failures are only logged, so an accessor is still built when the store cannot be obtained or
     * loaded.
     */
    public KeyStoreAccessor2() {
        boolean hardware = false;

        // create store
        try {
            KeyStore keyStore;
            // With debug settings active and the config flag on, another store type is requested
            // to exercise the no-key-store path.
            if (DebugSettings.getInstance().isActive() && AppConfig.instance.getNoAndroidKeyStoreSimulation()) {
                getLog().info("MOBILEPLAT-4740: simulating no KeyStore");
                keyStore = KeyStore.getInstance("MOBILEPLAT-4740");
            } else {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            }

            if (keyStore != null) {
                // load(null) must come before any other KeyStore call, and the Android store takes
                // no stream or password. The field is assigned before checkHardwareBacked because
                // that method reads keyStore, not this local.
                keyStore.load(null);
                this.keyStore = keyStore;
                hardware = checkHardwareBacked();

                logKeyStore("Key store init done!");
            } else {
                getLog().warn(String.format("%s is missing", "AndroidKeyStore"));
            }
            this.keyStore = keyStore;
        } catch (Throwable t) {
            getLog().error("Key store init failed.", t);
        }
        hardwareBacked = hardware;
    }

    public abstract void logError(String msg, Throwable e);

    /** @return readable date/time from date */
    public abstract String formatDate(Date date);

    public byte[] decryptFor(Object requester, byte[] ciphertext) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return decryptBytes(aliasFor(requester), ciphertext);
    }

    /**
     * With PKCS#1 padding, a 2048-bit key's ciphertext is 256 bytes. The stream yields plaintext
     * only when it reaches the end and finishes the cipher.
     */
    public byte[] decryptBytes(String alias, byte[] ciphertext) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if(simulateDecryptFailure.get()){
            //BZ-99573 and BZ-99580
            throw new KeyStoreException("Simulated Decryption Exception (BZ99573/99580)");
        }
        // A store that did not load, or an alias with no entry, gives null here, which ends in a
        // NullPointerException on the next line.
        KeyStore.PrivateKeyEntry privateKeyEntry = getEntry(alias);
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        CipherInputStream inputStream = new CipherInputStream(
                new ByteArrayInputStream(ciphertext), cipher);
        // Example: a 256-byte ciphertext holding 5 plaintext bytes fills this list with 5 boxed
        // bytes, which the loop below copies into a 5-byte array.
        ArrayList<Byte> bytes = new ArrayList<>();

        int b;
        while ((b = inputStream.read()) != -1) {
            bytes.add((byte) b);
        }

        byte[] arr = new byte[bytes.size()];

        int i = 0;
        for (byte dByte : bytes) {
            arr[i] = dByte;
            i++;
        }

        log.debug("data decrypted", true);
        return arr;
    }

    /**
     * This takes a reentrant lock on this accessor, so generateStoreKey can call it while already
     * holding the lock. It does nothing without a loaded store.
     */
    public final synchronized void deleteKey(String alias) throws KeyStoreException {
        KeyStore store = keyStore;
        if (store != null) {
            store.deleteEntry(alias);
            logKeyStore("Key deleted!");
        }
    }

    public byte[] encryptFor(Object requester, byte[] plaintext) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        return encryptBytes(aliasFor(requester), plaintext);
    }

    /**
     * A 2048-bit key with PKCS#1 padding takes at most 245 plaintext bytes (256 minus 11) and
     * always yields 256 bytes of ciphertext.
     */
    public byte[] encryptBytes(String alias, byte[] plaintext) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        if(simulateEncryptFailure.get()){
            //BZ-99573 and BZ-99580
            throw new KeyStoreException("Simulated Encryption exception (BZ99573/99580)");
        }
        KeyStore.PrivateKeyEntry privateKeyEntry = getEntry(alias);
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(plaintext);
        // Closing runs the cipher's final step. For RSA, write only buffers, so without close the
        // outputStream would stay empty.
        cipherOutputStream.close();

        byte[] bytes = outputStream.toByteArray();
        log.debug("data encrypted", true);
        return bytes;
    }

    /** Checks that the key exists and creates it otherwise */
    public void ensureKey(Object requester, Context context) {
        // Nothing is thrown to the caller: a failed read is logged and then treated like a missing
        // key. A missing key is generated with date 0, so getStartTime sets the end date, and with
        // override true, which replaces any unreadable entry under the alias.
        KeyStore.PrivateKeyEntry keyEntry = null;
        String errorMessage = null;

        try {
            keyEntry = getKeyEntry(requester);
        } catch (Throwable t) {
            // Falls back to toString so that an exception without a message still counts below,
            // since only a non-empty message leads to removeKey.
            errorMessage = t.getMessage();
            if (errorMessage == null) {
                errorMessage = t.toString();
            }

            logError(String.format("Failed read key for %s", requester), t);
        }

        if (keyEntry == null) {
            try {
                generateKey(requester, 0L, true, context);
            } catch (Throwable t) {
                logError(String.format("Failed generate key for %s", requester), t);
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                logError(String.format("Due error removed \"%s\" token:", requester) + errorMessage, null);
                removeKey(requester);
            }
        }
    }

    public boolean generateKey(Object requester, long date, boolean override, Context context) {
        return generateStoreKey(requester, aliasFor(requester), date, override, context);
    }

    /**
     * Generate {@link KeyStore} key for requester.
     *
     * @param date      optional end date
     * @param override  force regenerate key
     * @return true if key for requester exist or created without exceptions
     */
    public final synchronized boolean generateStoreKey(Object requester,
                                                               String alias,
                                                               long date,
                                                               boolean override,
                                                               Context context) {
        // No loaded store gives false. A date of 0 is replaced by getStartTime, and the result
        // becomes the certificate end; if it is still 0 or less, the end falls back to 15 years
        // from now. Example: date 0 with getStartTime returning 0 ends the certificate 15 years
        // ahead.
        KeyStore store = keyStore;
        if (store == null) {
            return false;
        }

        if (date == 0L) {
            date = getStartTime(requester);
        }

        try {
            // check that key exists
            if (store.containsAlias(alias)) {
                // Without override, an existing alias is reported as success without inspecting
                // the key. With override, the old key is deleted before generating, so a failure
                // below leaves the alias without a key.
                if (override) {
                    deleteKey(alias);
                } else {
                    return true;
                }
            }

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            int validityForYears = 15;
            end.add(Calendar.YEAR, validityForYears);
            Date notAfter = end.getTime();
            if (date > 0L) {
                notAfter = new Date(date);
            }
            Date notBefore = start.getTime();

            log.debug(String.format("KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"", requester, formatDate(notBefore), formatDate(notAfter)), true);

            Stopwatch timer = new Stopwatch();
            timer.start();
            // The AndroidKeyStore provider stores the new pair under alias itself; the returned
            // KeyPair is used only for timing and logging.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Purposes, digests and PKCS#1 padding become fixed authorizations of the key, and the
            // ciphers in encryptBytes and decryptBytes depend on them.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSerialNumber(BigInteger.TEN)
                    .setCertificateNotBefore(notBefore) // Start of key
                    .setCertificateNotAfter(notAfter)  // End of key
                    .setKeySize(2048).build()
            );

            KeyPair keyPair = generator.generateKeyPair();
            timer.stop();
            log.debug("Generated " + alias + " " + timer.describe(), true);

            if (isLoggingEnabled()) {
                log.debug("\n prk=" + keyPair.getPrivate() + "\n puk=" + keyPair.getPublic(), true);
            }

            return true;
        } catch (Exception e) {
            log.error("Failed to generate key store key!", e);
            return false;
        }
    }

    public boolean isHardwareBacked() {
        if (hardwareBacked) {
            return true;
        }
        // Keys may have been generated after construction, so check the store again.
        try {
            return checkHardwareBacked();
        } catch (KeyStoreException e) {
            logError("isHardwareBackedKeyStore error: " + e, e);
            return false;
        }
    }

    /**
     * @return true if keyStore is hardware-backed
     */
    public final synchronized boolean checkHardwareBacked() throws KeyStoreException {
        // Only the first alias the enumeration yields is inspected, so an empty store reports
        // false. If that entry is not a private key entry, or its KeyInfo cannot be read, the
        // error is logged and false is returned; only an error from aliases() reaches the caller.
        KeyStore store = keyStore;
        boolean hardware = false;
        if (store == null) {
            return false;
        }
        Enumeration<String> aliases = store.aliases();
        if (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {   // just in case
                Key key = getEntry(alias).getPrivateKey();
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                hardware = keyInfo.isInsideSecureHardware(); // the first key is enough
            } catch (Exception e) {
                logError("isHardwareBackedKeyStore error: " + e, e);
            }
        }
        return hardware;
    }

    public abstract String aliasFor(Object requester);

    public abstract long getStartTime(Object requester);

    public KeyStore.PrivateKeyEntry getKeyEntry(Object requester)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        String alias = aliasFor(requester);

        // Simulation of MOBILEPLAT-163 and MOBILEPLAT-11612;
        AliasProvider provider = aliasProvider;
        // When a test has set aliasProvider to this requester's alias, the read fails with a
        // KeyStoreException. ensureKey handles that as an unreadable key: it regenerates the key
        // and calls removeKey.
        if (provider != null && TextUtils.equals(alias, provider.alias())) {
            throw new KeyStoreException("Simulated KeyEntry Exception (MOBILEPLAT-163, MOBILEPLAT-11612)");
        }

        return getEntry(alias);
    }

    /**
     * @return the private key entry for alias, or null if the key store is not available
     */
    public final synchronized KeyStore.PrivateKeyEntry getEntry(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // KeyStore.getEntry also gives null for an unknown alias. An entry of another kind, such
        // as a secret key, makes the cast throw ClassCastException. The Android store accepts the
        // null protection parameter.
        KeyStore store = keyStore;
        if (store == null) {
            return null;
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, null);
    }

    /**
     * The title is always written; the alias list is filled only with a loaded store and logging
     * enabled, otherwise it prints as [].
     */
    public final synchronized void logKeyStore(String title) throws KeyStoreException {
        List<String> aliases = new ArrayList<>();

        KeyStore store = keyStore;
        if (store != null) {
            if (isLoggingEnabled()) {
                Enumeration<String> keyAliases = store.aliases();
                while (keyAliases.hasMoreElements()) {
                    aliases.add(keyAliases.nextElement());
                }
            }
        }

        log.debug(title + "\n" + aliases.toString(), true);
    }

    public Logger getLog() {
        return log;
    }
}
