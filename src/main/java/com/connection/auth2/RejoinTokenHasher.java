/*
 * Derives a BigNumber token from a key, a timestamp and a nonce through two chained digests,
 * computed once in the constructor.
 */
package com.connection.auth2;

import text.AppLog;
import text.BigNumber;

public class RejoinTokenHasher {
    public final BigNumber token;

    public RejoinTokenHasher(BigNumber key, long timestamp, long nonce) {
        BigNumber token = null;
        try {
            token = computeToken(key, timestamp, nonce);
        } catch (Exception e) {
            // On any exception the token stays null and the error is only logged.
            AppLog.logException(e);
        }
        this.token = token;
    }

    /**
     * Computes H(H(timestamp | nonce) | key).
     */
    public static BigNumber computeToken(BigNumber key, long timestamp, long nonce) {

        Hasher hasher = Hasher.getInstance();
        BigNumber timestampNumber = BigNumber.valueOf(timestamp);
        BigNumber nonceNumber = BigNumber.valueOf(nonce);

        // Each number has its leading zero bytes stripped before hashing, and each digest is read
        // back as a non-negative number.
        hasher.updateBytes(CryptoUtil.stripLeadingZero(timestampNumber.toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(nonceNumber.toByteArray()));
        BigNumber innerTokenNum = new BigNumber(1, hasher.finish());

        // A new Hasher is taken for the outer digest.
        hasher = Hasher.getInstance();
        hasher.updateBytes(CryptoUtil.stripLeadingZero(innerTokenNum.toByteArray()));
        hasher.updateBytes(CryptoUtil.stripLeadingZero(key.toByteArray()));
        return new BigNumber(1, hasher.finish());

    }

    public BigNumber getToken() {
        return token;
    }
}
