/*
 * Holds the mutable state of one login's authentication: session, protocol version, auth level and
 * mode, token subtype, keys, and token data loaded from the session. dispatchAuth chooses the
 * first message by phase and auth level. Phase 0 at level 0 defers to dispatchByMode, which picks
 * a message class per auth mode. Phase 0 at any other level sends a key-exchange message. Any
 * later phase first derives the session token with convertTokenToK. Message classes read and write
 * this object's fields, such as security status and read-only, while the exchange runs.
 */
package com.connection.auth2;

import com.connection.connect.UserSession;
import java.util.List;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.Logger;
import cookie.CookieReader;

public class AuthenticationProtocol {


    /**
     * Implemented by the caller; message and processor code use it to send messages and report
     * processors, prompts, errors and completion.
     */
    public interface AuthenticationCallback {

        void sendMessage(AuthenticationMessage msg);

        void onResult(BaseAuthProcessor swtkCallback, AuthenticationMessageSWTK.SwtkTokenDescriptor tokenDescriptor);

        void onEvent(BasePlatinumProcessor activateSilentlyStateHandler);

        void onPrompt(String securityMessage);

        void onCancel();

        void onDone();

        void onError(AuthenticationErrorCode errorCode);

        void onChallenge(BaseAuthProcessor challange);

        void onConnectionRequest(BaseBingoProcessor bingoProcessor);

        void onStatusText(String statusText);

        void onRetry();
    }

    public enum AuthenticationErrorCode {
        SECURE_CODE_CARD_HAS_EXPIRED,
        INCORRECT_SECURITY_CODE, INCORRECT_MOBILE_AUTH_APP_CODE,
        READ_ONLY_LOGIN_FAILED, TST_LOGIN_FAILED,
        DISCONNECTED_BY_CONCURRENT,
        SILENT,
        INTERNAL_ERROR;
    }

    public final UserSession connection;
    public int protocolVersion = 0;


    public boolean completed = false;

    public boolean pending = false;

    public int authLevel = 0;
    public int authMode = 0;
    public int subTypeId = 0;

    public List tokenTypes;

    /**
     * 0 is the initial exchange; dispatchAuth sends every other value down the token path.
     */
    public int phase = 0;

    public BigNumber sessionKey = null;
    public BigNumber permanentKey = null;
    public BigNumber ownKey = null;
    public BigNumber accessKey = null;
    public BigNumber signingKey = null;
    public BigNumber encryptKey = null;
    public XYZSessionToken token = null;
    public BigNumber kConversionKey = null;
    public LoadedTokenData tokenData = null;
    public boolean readOnly;
    public String tokenSubTypeName;
    /**
     * Written by the token flow in AuthenticationMessageSWTK and read there as a bit mask against
     * the descriptor flags.
     */
    public int securityStatus;
    public final Logger logger;
    public final String userName;


    public AuthenticationProtocol(UserSession connection, String userName, Logger logger) {
        this.logger = logger;
        this.connection = connection;
        this.userName = userName;


        // Loaded once here; convertTokenToK later reads it.
        tokenData = connection.loadTokenData();
    }

    /**
     * Encrypts the stored bytes with the given key, keeping the token type and mask id. When the
     * data is not PC_READY, it only logs an error and still builds the token.
     */
    public static XYZSessionToken buildToken(LoadedTokenData tokenData, BigNumber tokenKey) {
        TokenByteData encryptedData = tokenData.getTokenData();
        if (encryptedData.getEncryption() != TokenByteData.ENCRYPTION.PC_READY) {
            AppLog.error("Attempt to produce token on not ready byte data!");
        }
        return XYZSessionToken.of(CryptoUtil.encodeWithKey(encryptedData.getData(), tokenKey),
                tokenData.getTokenType(), tokenData.getMaskId());
    }


    public int getSecurityStatus() {
        return securityStatus;
    }

    public void setSecurityStatus(int securityStatus) {
        this.securityStatus = securityStatus;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public BigNumber getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(BigNumber encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Example: authMode 4, subTypeId 2 and tokenSubTypeName "X" give "4.2X". With the subtype
     * unset and the name empty, only "4" is returned.
     */
    public String getProtocolId() {
        StringBuilder sb = new StringBuilder(authMode + "");
        if (!CookieReader.isUnset(subTypeId)) {
            sb.append(".");
            sb.append(subTypeId);
        }
        if (!CookieReader.isEmpty(tokenSubTypeName)) {
            sb.append(tokenSubTypeName);
        }
        return sb.toString();
    }

    /**
     * Acts only when a conversion key is set and no token exists yet, so later calls keep the
     * first token. Missing token data leaves token null. Data flagged as K is used directly as the
     * number, with mask id 2. Other data is encrypted with the conversion key through buildToken.
     */
    public final void convertTokenToK() {
        if (kConversionKey != null && token == null) {
            LoadedTokenData stData = tokenData;
            if (stData == null) {
                return;
            }

            if (XYZSessionToken.isKTokenFlag(stData.getMaskId())) {
                logger.log("Skipped K-conversion, is already K", true);
                BigNumber k = new BigNumber(1, CryptoUtil.stripLeadingZero(stData.getTokenData().getData()));
                token = XYZSessionToken.of(k, stData.getTokenType(), 2L);
            } else {
                token = buildToken(stData, kConversionKey);
            }

            if (AuthenticationHandler.isDebug()) {
                AppLog.logWithFlag("Token set:"+ token, true);
            }
        }
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }


    /**
     * Phase and level decide between the mode-specific start, a key-exchange message, and the
     * token message that follows convertTokenToK.
     */
    public void dispatchAuth(AuthenticationCallback requestFunc) {
        AuthenticationMessage initMsg = null;
        switch (phase) {
            case 0:
                switch (authLevel) {
                    case 0:
                        dispatchByMode(requestFunc);
                        // Returns early because dispatchByMode sends its own message.
                        return;

                    default:
                        initMsg = new KeyExchangeAuthMessage(1, logger);

                }
                break;
            default:

                convertTokenToK();
                initMsg = new AuthenticationMessageST(1, logger);
                break;
        }
        requestFunc.sendMessage(initMsg);
    }

    /**
     * Modes 3, 6, 4 and 5 each pick a message. Any other mode sends null, and mode 4 can also
     * yield null from startAuthentication.
     */
    public void dispatchByMode(AuthenticationCallback requestFunc) {
        AuthenticationMessage msg = null;
        switch (authMode) {
            case 3:
                msg = new AuthenticationMessageBingo(1, logger);
                break;
            case 6:
                msg = new AuthenticationMessageIBTK(1, logger);
                break;
            case 4:


                msg = AuthenticationMessageSWTK.startAuthentication(requestFunc, this, logger);
                break;
            case 5:
                msg = new AuthTokenMessage(1, describeSubType(), logger);
        }
        requestFunc.sendMessage(msg);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getAuthMode() {
        return authMode;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public int getSubTypeId() {
        return subTypeId;
    }
    public void setSubTypeId(int subTypeId) {
        this.subTypeId = subTypeId;
    }
    public void setTokenSubTypeName(String tokenSubTypeName) {
        this.tokenSubTypeName = tokenSubTypeName;
    }

    public List getTokenTypes() {
        return tokenTypes;
    }

    public void setTokenTypes(List tokenTypes) {
        this.tokenTypes = tokenTypes;
    }

    public String getProtocolName() {
        // Uses the alternate name when the session is alternate, then sanitizes it and lowercases
        // it.
        String name = connection.isAlternate() ? connection.getAlternateName() : connection.getName();
        return CoreUtils.sanitize(name).toLowerCase();
    }
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public BigNumber getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(BigNumber accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * All conditions must hold. Example: level 1, mode 0, and two token types without DEFAULT
     * gives true. A single token type, or any list containing DEFAULT, gives false.
     */
    public boolean requiresSecondFactor() {
        return authLevel != 0
                && !CoreUtils.isEmptyCollection(tokenTypes)
                && !tokenTypes.contains(app.auth.EncryptedToken.DEFAULT)
                && tokenTypes.size() > 1
                && authMode == 0;
    }
    public void setPending(boolean pendingRequest) {
        pending = pendingRequest;
    }
    public boolean isPending() {
        return pending;
    }
    public BigNumber getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(BigNumber signingKey) {
        this.signingKey = signingKey;
    }
    /**
     * Returns null below protocol version 0xf. From 0xf on, it returns "" when subTypeId is 0 or
     * less, or else the id followed by the sanitized subtype name. The result is also logged.
     */
    public final String describeSubType() {
        String tokenSubType = null;
        if (protocolVersion >= 0xf) {
            StringBuilder sb = new StringBuilder();

            if (subTypeId > 0) {
                sb.append(subTypeId);
                sb.append(CoreUtils.sanitize(tokenSubTypeName));
            }

            tokenSubType = sb.toString();
            AppLog.log("SWCR tokenSubType=" + tokenSubType);
        }
        return tokenSubType;
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
    public boolean isCompleted() {
        return completed;
    }


    public BigNumber getPermanentKey() {
        return permanentKey;
    }

    public void setPermanentKey(BigNumber permanentKey) {
        this.permanentKey = permanentKey;
    }

    /**
     * Derives a soft token from the current token and the user name, replaces token with a
     * permanent one, and switches authMode to DEFAULT's token value. With no token, null is passed
     * on and returned.
     */
    public BigNumber initPermanentToken() {
        BigNumber permanentShaToken = null;
        if (token != null) {
            BigNumber shaToken = token.getEntityToken();
            permanentShaToken = AuthenticationHandler.computeSoftToken(shaToken, userName);

        }
        token = XYZSessionToken.ofPermanentToken(permanentShaToken);
        setAuthMode(app.auth.EncryptedToken.DEFAULT.getToken());

        if (AuthenticationHandler.isDebug()) {
            AppLog.logWithFlag("Permanent SHA1 set:"
                    + (token != null ? token.getEntityToken().toRadixString(16) : "null"), true);
        }
        return permanentShaToken;
    }

    public XYZSessionToken getToken() {
        return token;
    }

    public void setToken(XYZSessionToken token) {
        this.token = token;
    }

    public BigNumber getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(BigNumber sessionKey) {
        this.sessionKey = sessionKey;
    }
    public String getSubTypeName() {
        return CoreUtils.sanitize(connection.getSubType());
    }

    public BigNumber getKConversionKey() {
        return kConversionKey;
    }

    public void setKConversionKey(BigNumber kConversionKey) {
        this.kConversionKey = kConversionKey;
    }

    public LoadedTokenData getTokenData() {
        return tokenData;
    }

    public void setTokenData(LoadedTokenData tokenData) {
        this.tokenData = tokenData;
    }
    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    public BigNumber getOwnKey() {
        return ownKey;
    }
    public void setOwnKey(BigNumber ownKey) {
        this.ownKey = ownKey;
    }


}
