package com.connection.auth2;

/**
 * Wraps a token that stays valid until expiryTime; Long.MAX_VALUE means it never expires.
 */
public class ExpiringToken {
    public long expiryTime = Long.MAX_VALUE;
    public final XYZSessionToken token;

    public ExpiringToken(XYZSessionToken token) {
        this.token = token;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void clearExpiry() {
        this.expiryTime = Long.MAX_VALUE;
    }

    /**
     * Returns null once the current time reaches expiryTime.
     */
    public XYZSessionToken getValidToken() {
        if (System.currentTimeMillis() < this.expiryTime) {
            return this.token;
        }
        return null;
    }
}
