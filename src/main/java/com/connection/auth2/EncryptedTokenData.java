/*
 * Pairs a byte array with the EncryptionType it belongs to. The single-argument constructor and
 * ofNative default to NATIVE_API, ofFallback uses FALLBACK, and of accepts any type. isFallback
 * and isNativeApi compare by identity against those two constants, so any other type makes both
 * false.
 */
package com.connection.auth2;

import java.util.Arrays;

/**
 *  Holds session token data together with the encryption type used for it
 */
public class EncryptedTokenData {
    /**
     * The array is stored and returned as is, not copied, so changes through any reference show in
     * every holder.
     */
    public final byte[] data;
    public final EncryptionType encryption;

    public EncryptedTokenData(byte[] data) {
        this(data, EncryptionType.NATIVE_API);
    }

    public EncryptedTokenData(byte[] data, EncryptionType encryption) {
        this.data = data;
        this.encryption = encryption;
    }

    public static EncryptedTokenData of(byte[] data, EncryptionType encryption) {
        return new EncryptedTokenData(data, encryption);
    }

    public static EncryptedTokenData ofFallback(byte[] data) {
        return new EncryptedTokenData(data, EncryptionType.FALLBACK);
    }

    public static EncryptedTokenData ofNative(byte[] data) {
        return new EncryptedTokenData(data);
    }

    public byte[] getData() {
        return this.data;
    }

    public boolean isFallback() {
        return this.encryption == EncryptionType.FALLBACK;
    }

    public boolean isNativeApi() {
        return this.encryption == EncryptionType.NATIVE_API;
    }

    public EncryptionType getEncryptionType() {
        return this.encryption;
    }

    @Override
    public String toString() {
        return this.encryption + ":" + Arrays.toString(this.data);
    }
}
