/*
 * Holds a connection's authentication state: a raw session token, an ExpiringToken wrapping the
 * current XYZSessionToken, and an in-progress flag. It also decides how authentication starts from
 * the server's configuration. parseConfig turns the server's reply into an AuthConfig, reading
 * separate level and method fields for protocol 10 and up or one packed flags number for older
 * versions. startAuth checks that config against the request parameters and the type of the
 * current token. It then dispatches to an abstract subclass hook: migrate, downgrade, try from
 * scratch, report an error, or startAuthentication.
 */
package com.connection.auth2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import control.ConnectionErrorReason;
import text.BigNumber;
import text.CoreUtils;
import text.ErrorReason;
import text.HttpError;
import text.Logger;
import text.StringSplitter;
import app.auth.EncryptedToken;
import utils.BaseLogger;
import utils.DateFormats;

public abstract class BaseAuthenticationHandler {
    public static final Logger logger = new BaseLogger("BaseAuthenticationHandler");

    /**
     * Static, so it is shared by every handler. When true, parseConfig turns a soft level into the
     * TST code.
     */
    public static boolean fallbackEnabled = false;
    public static boolean verbose;

    public BigNumber sessionToken;
    /**
     * Null means no token, in which case getCurrentToken returns null and startAuth takes the
     * from-scratch path.
     */
    public ExpiringToken tokenHolder;
    public boolean authInProgress;

    /**
     * For example, version 9 uses the packed-flags format and version 10 the field-by-field
     * format.
     */
    public static boolean isNewProtocol(int protocolVersion) {
        return protocolVersion >= 10;
    }

    public XYZSessionToken getCurrentToken() {
        return tokenHolder != null ? tokenHolder.getValidToken() : null;
    }

    /**
     * Each call builds a fresh ExpiringToken, so any expiry set on the previous holder is not
     * carried over. It returns what the new holder reports as valid, not the argument itself.
     */
    public XYZSessionToken replaceToken(XYZSessionToken token) {
        this.tokenHolder = new ExpiringToken(token);
        return this.tokenHolder.getValidToken();
    }

    public XYZSessionToken replaceWithSessionToken(BigNumber token) {
        return replaceToken(new XYZSessionToken(token));
    }

    public BigNumber getSessionToken() {
        return this.sessionToken;
    }

    public BigNumber setSessionToken(BigNumber sessionToken) {
        return this.sessionToken = sessionToken;
    }

    /**
     * Does nothing when there is no holder. The value is epoch milliseconds, as Date(long)
     * expects.
     */
    public void setKTokenExpiry(long expiryTime) {
        ExpiringToken ex = this.tokenHolder;
        if (ex != null) {
            logger.log("k token expiry time is set to: " + DateFormats.formatDate(new Date(expiryTime)));
            ex.setExpiryTime(expiryTime);
        }
    }

    public void fail(String reason) {
        onFailure(reason, null);
    }

    public void setAuthInProgress(boolean authInProgress) {
        this.authInProgress = authInProgress;
    }

    public boolean isAuthInProgress() {
        return authInProgress;
    }

    /**
     * Clears both token fields. Afterwards getCurrentToken returns null, so the next startAuth
     * sees no current token type.
     */
    public void resetAuthKeys() {
        getLogger().log("Auth keys reset done", true);
        this.tokenHolder = null;
        this.sessionToken = null;
    }

    /**
     * Does nothing when there is no holder.
     */
    public void resetKTokenExpiry() {
        ExpiringToken ex = this.tokenHolder;
        if (ex != null) {
            logger.log("k token expiry time is reset");
            ex.clearExpiry();
        }
    }

    public abstract void notifyResult(HttpError reason);

    public abstract boolean tryAuthenticate(int protocolVersion, AuthConfig config, BigNumber initialToken);

    public abstract void migrateToSoftToken(int protocolVersion, BaseAuthenticationHandler.AuthConfig config, BigNumber initialToken);

    public abstract void migrateToTstToken(int protocolVersion, BaseAuthenticationHandler.AuthConfig config, BigNumber initialToken);

    public abstract void downgradeToPermanent(int protocolVersion, BaseAuthenticationHandler.AuthConfig config, BigNumber initialToken);

    public abstract void startAuthentication(int protocolVersion, BigNumber initialToken, BaseAuthenticationHandler.AuthConfig config);

    public abstract void onError(AuthenticationProtocol.AuthenticationErrorCode errorCode);

    public abstract Logger getLogger();

    public abstract void onFailure(String reason, Exception e);

    /**
     * Server-chosen settings: password and soft levels, an ordered list of methods with the index
     * of the current one, plus optional user names and feature strings.
     */
    public static class AuthConfig {
        public final List methods;
        /**
         * Starts at 0. getCurrentMethod reads methods at this index and throws
         * IndexOutOfBoundsException when the list is empty or the index is out of range.
         */
        public int currentMethodIndex;
        public final int version;
        public final int pwdLevel;
        public final int softLevel;
        public String paperUserName;
        public String demoUserName;
        public List extraFeatures;

        public AuthConfig(int version, int flags, Map cookie) {
            this.methods = new ArrayList<>();
            this.currentMethodIndex = 0;
            this.version = version;
            // flags packs pwd level, soft level and method type into consecutive 4-bit fields
            this.pwdLevel = flags & 15;
            // For example, flags 561 (0x231) gives pwdLevel 1, softLevel 3 and methodType 2.
            this.softLevel = flags / 16 & 15;
            int methodType = flags / 256 & 15;
            // The packed format always yields exactly one method, built from methodType and the
            // cookie.
            methods.add(new EncryptedToken(methodType, 0, "", cookie));
        }

        public AuthConfig(int version, int pwdLevel, int softLevel, List methods) {
            this.methods = new ArrayList<>();
            this.currentMethodIndex = 0;
            this.version = version;
            this.pwdLevel = pwdLevel;
            this.softLevel = softLevel;
            // Copies the given list, so later changes to the caller's list do not reach this
            // config.
            this.methods.addAll(methods);
        }

        public final boolean hasFeature(String featureName) {
            // Matching uses String equality, so names must match exactly, case included.
            return !CoreUtils.isEmptyCollection(this.extraFeatures) && this.extraFeatures.contains(featureName);
        }

        public boolean hasB2fro() {
            return this.hasFeature("B2FRO");
        }

        public boolean hasEligSdsa() {
            return this.hasFeature("ELIG4SDSA");
        }

        public boolean hasOtpWay() {
            return this.hasFeature("OTPWAY");
        }

        public String getDemoUserName() {
            return this.demoUserName;
        }

        public void setDemoUserName(String demoUserName) {
            this.demoUserName = demoUserName;
        }

        public void setExtraFeatures(List extraFeatures) {
            this.extraFeatures = extraFeatures;
        }

        public EncryptedToken getCurrentMethod() {
            return (EncryptedToken) this.methods.get(currentMethodIndex);
        }

        public boolean requiresFingerprint() {
            // True if either fingerprint constant appears anywhere in methods, not only at the
            // current index.
            return this.methods.contains(EncryptedToken.FINGERPRINT_PRIMARY) || this.methods.contains(EncryptedToken.FINGERPRINT_SECONDARY);
        }

        /** The config names a method to authenticate with (the server accepted the first step). */
        public boolean isSucceeded() {
            // True only while currentMethodIndex lies between 0 and size minus 1. An empty methods
            // list always gives false.
            return currentMethodIndex >= 0 && currentMethodIndex < this.methods.size();
        }

        public boolean isPwdRequired() {
            // Any level of 1 or more requires a password. Level 0 does not.
            return this.pwdLevel >= 1;
        }

        public String getPaperUserName() {
            return this.paperUserName;
        }

        public void setPaperUserName(String paperUserName) {
            this.paperUserName = paperUserName;
        }

        public int getPwdLevel() {
            return this.pwdLevel;
        }

        public int getSoftLevel() {
            return this.softLevel;
        }

        public int getCurrentFlags() {
            // Inherits getCurrentMethod's exception when the index is out of range.
            return this.getCurrentMethod().getToken();
        }

        public List getMethods() {
            // Live list, so changes made by callers alter this config's methods.
            return this.methods;
        }

        public int getVersion() {
            return this.version;
        }

        @Override
        public String toString() {
            // The user names are added only when isNotBlank is true.
            return "AuthConfig [pwd=" + this.pwdLevel + ", soft=" + this.softLevel + ", " + this.methods + " , extraFeatures=" + this.extraFeatures + "]" + (CoreUtils.isNotBlank(this.paperUserName) ? ", paperUserName=" + this.paperUserName : "") + (CoreUtils.isNotBlank(this.demoUserName) ? ", demoUserName=" + this.demoUserName : "");
        }
    }

    /**
     * The reader must sit at the config fields. For protocol 10 and up it reads three tokens in
     * order: password level, a comma-separated method list, and soft level. An empty method field
     * yields the single DEFAULT method. For older protocols it reads one packed integer.
     */
    public static AuthConfig parseConfig(int protocolVersion, StringSplitter reader, Map cookie) {
        List methods = new ArrayList<>();
        int pwdLevel = 0;
        int softLevel = 0;
        // Default when no token remains in the old format. Unpacked, 1 gives pwdLevel 1, softLevel
        // 0 and methodType 0, so a password is required.
        int flags = 1;
        if (isNewProtocol(protocolVersion)) {
            boolean restore = reader.isAllowEmpty();
            // Empty tokens must be returned rather than skipped so that each field keeps its
            // position. The caller's setting is put back afterwards.
            reader.setAllowEmpty(true);
            pwdLevel = EncryptedToken.parseLevel(reader.nextToken());
            String methodsValue = reader.nextToken();
            if (methodsValue.length() > 0) {
                StringSplitter methodReader = new StringSplitter(methodsValue, ",");

                while (methodReader.hasMoreTokens()) {
                    EncryptedToken method = EncryptedToken.parse(methodReader.nextToken(), cookie);
                    methods.add(method);
                }
            } else {
                methods.add(EncryptedToken.DEFAULT);
            }

            softLevel = EncryptedToken.parseLevel(reader.nextToken());
            if (AuthMethod.isSoft(softLevel) && fallbackEnabled) {
                softLevel = AuthMethod.TST.getCode();
            }

            reader.setAllowEmpty(restore);
        } else if (reader.hasMoreTokens()) {
            // Integer.parseInt throws NumberFormatException on a non-numeric token.
            flags = Integer.parseInt(reader.nextToken());
        }

        return isNewProtocol(protocolVersion) ? new AuthConfig(protocolVersion, pwdLevel, softLevel, methods) : new AuthConfig(protocolVersion, flags, cookie);
    }

    /**
     * Checks run in a fixed order, and the first one that returns ends the call: missing password,
     * read-only mismatch, token-type migration, a fresh TST attempt, then TST mismatch. Only when
     * none returns are authInProgress set and startAuthentication called.
     */
    public void startAuth(int protocolVersion, AuthConfig config, BigNumber initialToken, MobileAuthParams params, boolean authIncomplete, boolean isLoginSuccessful) {
        getLogger().log("NS_AUTH_START config: " + config + ", initialToken=" + params);

        {
            // The password check comes first, so a config needing a password that the params lack
            // ends with CONNECTION_LOST and nothing else is tried.
            if (config.isPwdRequired() && !params.hasPassword()) {
                logger.warning(String.format("Config \"%s\" said to login with pwd, but it is missing", config));
                this.notifyResult(ConnectionErrorReason.CONNECTION_LOST);
                return;
            }

            // A read-only request expects a permanent soft level. When authIncomplete is true the
            // mismatch is only logged, and no onError is raised.
            if (params.isReadOnlyRequested() && !AuthMethod.isPermanent(config.getSoftLevel())) {
                if (!authIncomplete) {
                    this.getLogger().err("Soft token=" + config.getSoftLevel() + " received instead of requested " + params);
                    this.onError(AuthenticationProtocol.AuthenticationErrorCode.READ_ONLY_LOGIN_FAILED);
                } else {
                    this.getLogger().err("Soft token=" + config.getSoftLevel() + " received instead of requested " + params + " Jamming authentication to retry.");
                }

                return;
            }

            XYZSessionTokenType type = null;
            {

                // The type stays null when there is no holder or the holder reports no valid
                // token.
                XYZSessionToken currentToken = this.getCurrentToken();
                if (currentToken != null) {
                    type = currentToken.getType();
                }
            }

            int softLevel = config.getSoftLevel();

            // Maps the current type to the config's soft level. Soft or permanent with TST
            // migrates to TST, TST or soft with permanent downgrades, and permanent with soft
            // migrates to soft. For example, a current SOFT token with a TST level calls
            // migrateToTstToken. A type matching none of these falls through to the checks below.
            if (type != null) {
                if ((type.isSoft() || type.isPermanentToken()) && AuthMethod.isTst(softLevel)) {
                    getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", type, XYZSessionTokenType.TST_TOKEN), true);
                    migrateToTstToken(protocolVersion, config, initialToken);
                    return;
                }

                if ((type.isTstToken() || type.isSoft()) && AuthMethod.isPermanent(softLevel)) {
                    getLogger().log(String.format("NS_AUTH_START config: downgrading from %s to %s", type, XYZSessionTokenType.PERM_TOKEN), true);
                    downgradeToPermanent(protocolVersion, config, initialToken);
                    return;
                }

                if (type.isPermanentToken() && AuthMethod.isSoft(softLevel)) {
                    getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", type, XYZSessionTokenType.SOFT_TOKEN), true);
                    migrateToSoftToken(protocolVersion, config, initialToken);
                    return;
                }
            } else if (AuthMethod.isTst(softLevel) && tryAuthenticate(protocolVersion, config, initialToken)) {
                getLogger().log(String.format("NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.", XYZSessionTokenType.TST_TOKEN), true);
                return;
            }

            // Same pattern as the read-only check, but for a TST request whose config level is not
            // TST.
            if (params.isTstRequested() && !AuthMethod.isTst(config.getSoftLevel())) {
                if (!authIncomplete) {
                    this.getLogger().err("Soft token=" + config.getSoftLevel() + " received instead of requested " + params);
                    this.onError(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
                } else {
                    this.getLogger().err("Soft token=" + config.getSoftLevel() + " received instead of requested " + params + " Jamming authentication to retry.");
                }

                return;
            }

            // This reports DISCONNECTED_BY_CONCURRENT but does not return, so authInProgress is
            // still set and startAuthentication still runs.
            if (isLoginSuccessful && this.getCurrentToken() != null && config.isPwdRequired()) {
                getLogger().err("Interrupting session due to duplicate PWD auth requested !");
                this.onError(AuthenticationProtocol.AuthenticationErrorCode.DISCONNECTED_BY_CONCURRENT);
            }

            // Set before startAuthentication, so the flag is already true while the subclass runs.
            this.authInProgress = true;
            this.startAuthentication(protocolVersion, initialToken, config);
        }
    }
}
