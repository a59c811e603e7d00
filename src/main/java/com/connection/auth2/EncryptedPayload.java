package com.connection.auth2;

import java.util.Objects;

import utils.MarginPair;

/**
 * Pair of encryption type (a) and payload text (b).
 */
public class EncryptedPayload extends MarginPair {
    public EncryptedPayload(EncryptionType encryptionType, String payload) {
        super(encryptionType, payload);
    }

    /**
     * Throws NullPointerException if the payload is null.
     */
    public String getPayload() {
        return (String) Objects.requireNonNull(b);
    }

    public EncryptionType getEncryptionType() {
        return (EncryptionType) Objects.requireNonNull(a);
    }
}
