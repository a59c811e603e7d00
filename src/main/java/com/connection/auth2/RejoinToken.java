/*
 * Pairs the current time in milliseconds with a random long from the shared SecureRandom and
 * serialises the pair as JSON.
 */
package com.connection.auth2;

import org.json.JSONObject;

import text.AppLog;

public class RejoinToken {
    public final long timestamp;
    public final long nonce;

    public RejoinToken(long timestamp, long nonce) {
        this.timestamp = timestamp;
        this.nonce = nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getNonce() {
        return nonce;
    }

    public static RejoinToken create() {
        long timestamp = System.currentTimeMillis();
        long nonce = CryptoUtil.random.nextLong();
        return new RejoinToken(timestamp, nonce);
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("t", timestamp);
            // The nonce is written as unsigned hex, so -1 becomes ffffffffffffffff, while toString
            // prints it in decimal; toJson returns null if building the JSON fails.
            json.put("rnd", Long.toHexString(nonce));
            return json.toString();
        } catch (Exception e) {
            AppLog.errorWithCause("failed to hash rejoin auth parameters", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "SingleStepStChallenge=[timestamp=" + timestamp + ", rand=" + nonce + "]";
    }
}
