/*
 * Holds a session token only in encrypted form. Each constructor passes the BigNumber's bytes
 * through the registry's token service with K_IN_MEMORY, and toEntityToken decrypts them on
 * demand. A type and a flag set travel with the token: bit 1 is soft from TST, 2 permanent, 4
 * fallback-encrypted, 8 marked for remove, and 16 K-token. upgradeToPermanent and
 * downgradeToSoftToken derive new tokens from the decrypted value through
 * AuthenticationHandler.computeSoftToken, and describe shows it masked.
 */
package com.connection.auth2;

import java.util.Arrays;

import common.Callback;
import cookie.CookieReader;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.ServiceRegistry;

public class XYZSessionToken {

    public final XYZSessionTokenType type;
    public final long flags;
    public final EncryptedTokenData tokenData;

    public XYZSessionToken(BigNumber token) {
        this(token, XYZSessionTokenType.SOFT_TOKEN);
    }

    public XYZSessionToken(BigNumber token, XYZSessionTokenType type) {
        this(token, type, 0);
    }

    public XYZSessionToken(BigNumber token, XYZSessionTokenType type, long flags) {
        // A null token throws NullPointerException at toByteArray. ofPermanentToken checks for
        // null before reaching here.
        this.tokenData = ServiceRegistry.getTokenService().encrypt(token.toByteArray(), XYZSessionTokenType.K_IN_MEMORY);
        this.type = type;
        this.flags = flags;
    }

    public static XYZSessionToken ofPermanentToken(BigNumber token) {
        // Flags 2 make isPermanent true on the result. A null token gives null instead of an
        // exception.
        return token != null ? new XYZSessionToken(token, XYZSessionTokenType.PERM_TOKEN, 2) : null;
    }

    public static XYZSessionToken of(BigNumber token, XYZSessionTokenType type, long flags) {
        return new XYZSessionToken(token, type, flags);
    }

    public static boolean isFallbackEncrypted(long flags) {
        return (flags & 4) == 4;
    }

    public static boolean isKTokenFlag(long flags) {
        return (flags & 16) == 16;
    }

    public static boolean isMarkedForRemove(long flags) {
        return (flags & 8) == 8;
    }

    /**
     * Only bits 1, 2, 4, 8 and 16 are named. For example, flags 3 gives " flags(3):ST from TST, is
     * SH1 converted", and flags 0 gives just " flags(0):".
     */
    public static String describeFlags(long flags) {
        StringBuilder sb = new StringBuilder(String.format(" flags(%s):", flags));
        if (flags != 0) {
            String x = "";
            if ((flags & 1) == 1) {
                x += "ST from TST";
            }
            if ((flags & 2) == 2) {
                x += (x.length() > 0 ? ", " : "") + "is SH1 converted";
            }
            if ((isFallbackEncrypted(flags))) {
                x += (x.length() > 0 ? ", ":"") + "Fallback-encrypted";
            }
            if ((isMarkedForRemove(flags))) {
                x += (x.length() > 0 ? ", ":"") + "Marked for remove";
            }
            if ((isKTokenFlag(flags))) {
                x += (x.length() > 0 ? ", ":"") + "K-token (auto login)";
            }

            sb.append(x);
        }
        return sb.toString();
    }

    public static String maskToken(BigNumber decrypt) {

        // A null token skips masking entirely and passes null on to sanitize.
        String un = decrypt != null ? decrypt.toString(16) : null;

        String tokenString = un;
        String masked = null;
        if (tokenString != null) {
            try {
                // keeps the first 5 characters, masks the next 5 and shortens the rest to "..."
                masked = CookieReader.buildString(new Callback() {
                    public boolean ellipsisShown;

                    // Indexes 0 to 4 return that character and 5 to 9 return X. The first index
                    // from 10 on returns "..." and later ones return an empty string, while any
                    // index past the end returns null. For example, a 7-character string yields
                    // its first five characters, then X, X, then null at index 7.
                    public String maskChar(Integer x) {
                        if (x >= tokenString.length()) {
                            return null;
                        } else if (x > 9) {
                            if (!ellipsisShown) {
                                ellipsisShown = true;
                                return "...";
                            } else {
                                return "";
                            }
                        } else if (x > 4) {
                            return "X";
                        } else {
                            return String.valueOf(tokenString.charAt(x));
                        }
                    }

                    @Override
                    public Object apply(Object value) {
                        return maskChar((Integer) value);
                    }
                });
            } catch (Exception e) {
                // On failure masked stays null, so the result is whatever sanitize gives for null.
                AppLog.errorWithCause("Failed to mask token string!", e);
            }
        }

        return CoreUtils.sanitize(masked);
    }

    public XYZSessionToken upgradeToPermanent(String demoUserName) {
        // TST tokens and tokens already flagged permanent are refused and returned unchanged.
        // Otherwise the new token keeps this type with flags exactly 2, dropping any other bits
        // such as K-token. It is null when computeSoftToken returns null.
        if (this.type.isTstToken() || isPermanent()) {
            AppLog.error(String.format("Unable to create permanent token: %s", describe()));
            return this;

        }
        BigNumber bigNumber = AuthenticationHandler.computeSoftToken(toEntityToken(), demoUserName);
        return bigNumber != null ? new XYZSessionToken(bigNumber, this.type, 2) : null;
    }

    public long getFlags() {
        return flags;
    }

    public XYZSessionToken downgradeToSoftToken(String demoUserName) {
        // Only TST tokens convert. The result is a SOFT_TOKEN with flags 3, meaning ST from TST
        // and SH1 converted, or null when computeSoftToken returns null.
        if (!this.type.isTstToken()) {
            AppLog.error(String.format("Unable to create TST ST token: %s", this));
            return this;

        }
        BigNumber bigNumber = AuthenticationHandler.computeSoftToken(toEntityToken(), demoUserName);
        return bigNumber != null ? new XYZSessionToken(bigNumber, XYZSessionTokenType.SOFT_TOKEN, 1+2) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true;}
        if (!(obj instanceof XYZSessionToken)) { return false;}
        XYZSessionToken that = (XYZSessionToken) obj;
        // Compares type and encrypted bytes but not flags. So two tokens that differ only in flags
        // are equal. hashCode uses the encrypted bytes to match.
        return (this.type != that.type) || (!Arrays.equals(this.tokenData.getData(), that.tokenData.getData())) ? false : true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.tokenData.getData());
    }

    public boolean hasKToken() {
        return isKTokenFlag(flags);
    }

    public boolean isPermanent() {
        // Reads bit 2 only, whatever the token's type.
        return (flags&2) == 2;
    }

    public String describe() {
        String token = maskToken(toEntityToken());
        StringBuilder sb = new StringBuilder(String.format("XYZSessionToken:%s type=%s", token, type));
        if (flags != 0) {
            sb.append(describeFlags(flags));
        }
        return sb.toString();
    }

    public final BigNumber toEntityToken() {
        EncryptedTokenData tokenData = this.loadTokenData();
        // Decrypts again on every call and builds a non-negative value from the bytes with sign 1.
        // It returns null when the service returns no data.
        return tokenData != null ? new BigNumber(1, tokenData.getData()) : null;
    }

    public EncryptedTokenData loadTokenData() {
        return ServiceRegistry.getTokenService().decrypt(this.tokenData, XYZSessionTokenType.K_IN_MEMORY);
    }

    public BigNumber getEntityToken() {
        return this.toEntityToken();
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    @Override
    public String toString() {
        return describe();
    }

}
