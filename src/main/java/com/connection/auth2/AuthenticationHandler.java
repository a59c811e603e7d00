/*
 * Drives client-side login over a byte channel and holds the session's token state behind a
 * process-wide current handler that the static helpers read and change. Incoming bytes reach
 * processIncoming, which branches on protocolMode. Mode 0 runs the simple exchange in
 * processAuthPacket and sendChallengeAnswer. Mode 1 decodes a message and hands it to the
 * AuthenticationProtocol that startXyzAuthentication builds. The protocol answers through
 * protocolListener, whose sendMessage sends each reply and, once the protocol completes, stores
 * the token and either starts second-factor selection or reports success. All I/O, user data and
 * UI callbacks go through the AuthenticationController, and processProtocolParams sets
 * protocolMode from the server's start parameters.
 */
package com.connection.auth2;

import common.Callback;
import com.connection.connect.UserSession;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.HttpError;
import text.Logger;
import text.StringSplitter;
import app.auth.EncryptedToken;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An interface to AuthenticationProtocol + AuthenticationMessageReceiver.
 * Keeps necessary parameters
 */
public class AuthenticationHandler extends BaseAuthenticationHandler {

    /**
     * Current handler whenever no session is registered, so the static helpers can call it
     * directly. It is built with keepTokens false, so its constructor never touches
     * currentHandler, which is still null while this field initializes.
     */
    public static final AuthenticationHandler NULL_HANDLER = new AuthenticationHandler(new AuthenticationController() {

        @Override
        public boolean isReconnectAllowed() {
            logUnexpectedCall();
            return false;
        }

        @Override
        public void onAuthSuccess() {
            logUnexpectedCall();
        }

        @Override
        public void onStatusText(String statusText) {
            logUnexpectedCall();
        }

        @Override
        public void onConfigured(AuthConfig config) {
            logUnexpectedCall();
        }

        @Override
        public UserSession getUserSession() {
            logUnexpectedCall();
            return null;
        }

        @Override
        public LoadedTokenDataList getIncomingTokens() {
            logUnexpectedCall();
            return null;
        }

        @Override
        public void requestTokens(TokenProvider provider) {
            logUnexpectedCall();
        }

        @Override
        public String getSessionId() {
            logUnexpectedCall();
            return null;
        }

        @Override
        public AuthenticationCallback getResultHandler() {
            logUnexpectedCall();
            return null;
        }

        @Override
        public void sendBytes(byte[] bytes) {
            logUnexpectedCall();
        }

        // Returns false without logging, unlike most of the controller methods here.
        @Override
        public boolean isFallbackAllowed() {
            return false;
        }

        // Logs with a fresh Exception so the stack trace shows who called into this controller.
        public final void logUnexpectedCall() {
            AppLog.errorWithCause("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
        }

        @Override
        public void onEvent(BasePlatinumProcessor event) {
            logUnexpectedCall();
        }


        @Override
        public void onChallenge(BaseAuthProcessor challenge) {
            logUnexpectedCall();
        }

        @Override
        public void onConnectionRequest(BaseBingoProcessor request) {
            logUnexpectedCall();
        }

        @Override
        public void onRetry() {
            logUnexpectedCall();
        }

        // Returns null without logging, so the static getMobileAuthParams yields null quietly
        // while this handler is current.
        @Override
        public MobileAuthParams getMobileAuthParams() {
            return null;
        }

        @Override
        public void setExpiryDays(long days) {
            logUnexpectedCall();
        }

        @Override
        public void selectSecondFactor(BaseAuthTokenSelectProcessor selector) {
            logUnexpectedCall();
        }

        @Override
        public void onResult(BaseAuthProcessor challenge, AuthenticationMessageSWTK.SwtkTokenDescriptor token) {
            logUnexpectedCall();
        }
    }, false, AppLog.getLogger()) {

        // getCurrentToken and getSessionToken return null without logging, so static queries such
        // as isSoftToken and getCurrentTokenValue stay quiet before login; the setters below log
        // an error.
        @Override
        public XYZSessionToken getCurrentToken() {
            return null;
        }

        @Override
        public XYZSessionToken replaceToken(XYZSessionToken kd) {
            logUnexpectedCall();
            return null;
        }

        @Override
        public XYZSessionToken replaceWithSessionToken(BigNumber skey) {
            logUnexpectedCall();
            return null;
        }

        @Override
        public BigNumber getSessionToken() {
            return null;
        }

        @Override
        public BigNumber setSessionToken(BigNumber kon) {
            logUnexpectedCall();
            return null;
        }

        @Override
        public void setKTokenExpiry(long days) {
            logUnexpectedCall();
        }

        // Uses its own tag, so logs show whether the handler methods or the controller methods
        // above were hit.
        public final void logUnexpectedCall() {
            AppLog.errorWithCause("AuthenticationHandler.NULL.", new Exception());
        }

        @Override
        public void resetKTokenExpiry() {
            logUnexpectedCall();
        }
    };

    /**
     * Raw type, so every reader casts to AuthenticationHandler. It is replaced by the keepTokens
     * constructor and by resetCurrentAuthKeys, which puts NULL_HANDLER back.
     */
    public static final AtomicReference currentHandler = new AtomicReference();

    static {
        // Static initialization runs in textual order, so NULL_HANDLER already exists by this
        // point.
        currentHandler.set(NULL_HANDLER);
    }

    /**
     * Read through isDebug and its aliases; it also gates the demo and paper user logs in
     * processProtocolParams.
     */
    public static boolean debugEnabled = false;

    /**
     * Does nothing while NULL_HANDLER is current. Otherwise it replaces the token using a fixed
     * 20-byte value, then sets the session token to a fixed 8-byte value. Signum 1 keeps both
     * numbers positive.
     */
    public static void sendDummyTokens() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        if (authenticationHandler != NULL_HANDLER) {
            authenticationHandler.replaceWithSessionToken(new BigNumber(1, new byte[]{(byte) 0x01
                    , (byte) 0x02
                    , (byte) 0x03
                    , (byte) 0x04
                    , (byte) 0x05
                    , (byte) 0x06
                    , (byte) 0x07
                    , (byte) 0x08
                    , (byte) 0x09
                    , (byte) 0x00
                    , (byte) 0x01
                    , (byte) 0x02
                    , (byte) 0x03
                    , (byte) 0x04
                    , (byte) 0x05
                    , (byte) 0x06
                    , (byte) 0x07
                    , (byte) 0x08
                    , (byte) 0x09
                    , (byte) 0x00
            }));

            processTokenValue(new BigNumber(1, new byte[]{
                    (byte) 0x01
                    , (byte) 0x02
                    , (byte) 0x03
                    , (byte) 0x04
                    , (byte) 0x05
                    , (byte) 0x06
                    , (byte) 0x07
                    , (byte) 0x08
            }));
        }
    }

    /**
     * The result is 8 bytes longer than the payload. For example, a 5-byte payload gives a 13-byte
     * array with the payload starting at index 8. stripHeader removes this header again.
     */
    public static byte[] wrapWithHeader(byte[] data) {
        int len = data.length;
        byte[] header = new byte[len + 8];
        byte[] magic = {(byte) 0x23, (byte) 0x25, (byte) 0x23, (byte) 0x25};

        // 4-byte marker, 4-byte payload length, then the payload
        System.arraycopy(magic, 0, header, 0, 4);
        System.arraycopy(ByteCodec.intToBytes(len), 0, header, 4, 4);
        System.arraycopy(data, 0, header, 8, len);
        return header;
    }

    /**
     * @return true if the current token is a soft token
     */
    public static boolean isSoftToken() {
        // With NULL_HANDLER the token is null and the result is false.
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();
        XYZSessionToken currentToken = authenticationHandler.getCurrentToken();

        return currentToken != null && currentToken.getType() == XYZSessionTokenType.SOFT_TOKEN;
    }

    /**
     * @return true if the current token is a TST token
     */
    public static boolean isCurrentTokenTst() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();
        XYZSessionToken currentToken = authenticationHandler.getCurrentToken();

        return currentToken != null &&
                currentToken.getType().isTstToken();
    }

    public static XYZSessionToken currentToken() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        return authenticationHandler.getCurrentToken();
    }

    /**
     * Returns whatever replaceToken returns; on NULL_HANDLER that is null, and an error is logged.
     */
    public static XYZSessionToken setCurrentToken(XYZSessionToken kd) {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        return authenticationHandler.replaceToken(kd);
    }

    /**
     * Reports the flag that processProtocolParams sets from bit 0 of the server's auth bitmask.
     */
    public static boolean isLongPasswordAllowed() {
        return verbose;
    }

    /**
     * On NULL_HANDLER this only logs an error.
     */
    public static void setDaysUntilExpiry(long days) {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        authenticationHandler.setKTokenExpiry(days);
    }

    public static void setDebug(boolean on) {
        AuthenticationHandler.debugEnabled = on;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * isDebugLogging and isSensitiveLogEnabled both follow the same debugEnabled flag as isDebug.
     */
    public static boolean isDebugLogging() {
        return isDebug();
    }

    /** Verbose authentication logging (sensitive values may be logged). */
    public static boolean isSensitiveLogEnabled() {
        return isDebug();
    }

    public static boolean isTstToken() {
        return isCurrentTokenTst();
    }

    /**
     * When idle, currentHandler holds NULL_HANDLER rather than null, and its controller returns
     * null here without logging.
     */
    public static MobileAuthParams getMobileAuthParams() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();
        if (authenticationHandler != null) {
            return authenticationHandler.controller.getMobileAuthParams();
        }
        return null;
    }

    /** The second factor is chosen again: the current handler offers its token types once more. */
    public static void reselectSecondFactor() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        // Skipped while idle, because startSecondFactorSelection reads the protocol field, which
        // NULL_HANDLER never sets.
        if (authenticationHandler != NULL_HANDLER) {
            authenticationHandler.startSecondFactorSelection();
        }
    }

    /**
     * On a registered handler the token is replaced with null; NULL_HANDLER is left alone.
     */
    public static void resetCurrentHandler() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        if (authenticationHandler != NULL_HANDLER) {
            authenticationHandler.replaceToken(null);
        }
    }

    /**
     * Null while NULL_HANDLER is current.
     */
    public static BigNumber getCurrentTokenValue() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        return authenticationHandler.getSessionToken();
    }

    /** The session's token value that read-only access derives its permanent token from (null before auth). */
    public static BigNumber getAuthData() {
        return getCurrentTokenValue();
    }

    /**
     * Returns setSessionToken's result; on NULL_HANDLER that is null, and an error is logged.
     */
    public static BigNumber processTokenValue(BigNumber kon) {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();

        return authenticationHandler.setSessionToken(kon);
    }

    /**
     * Returns null after logging if hashing fails. A null sessionId or kon throws inside the try
     * and ends the same way. The 20-byte SHA-1 digest is read with signum 1, so a result is never
     * negative.
     */
    public static BigNumber computeSoftToken(BigNumber kon, String sessionId) {
        BigNumber result = null;

        try {
            // SHA-1 over the session id followed by the base token
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            // The id's US-ASCII bytes pass through BigNumber and ByteArrays.normalize before
            // hashing, the same route the token value takes on the next line.
            md.update(ByteArrays.normalize(new BigNumber(1, sessionId.getBytes(StandardCharsets.US_ASCII)).toByteArray()));
            md.update(ByteArrays.normalize(kon.toByteArray()));
            result = new BigNumber(1, md.digest());
        } catch (Exception e) {
            AppLog.error(e);
        }
        return result;
    }

    /**
     * Only a SOFT_TOKEN holding an entity token can serve as the basis. Any other type, or a
     * missing token or entity token, throws IllegalStateException. The type argument appears only
     * in the messages.
     */
    public static BigNumber generateToken(XYZSessionToken kd, String sessionId, XYZSessionTokenType type) {
        BigNumber kon = kd != null ? kd.getEntityToken() : null;
        BigNumber result;
        if (kon != null) {
            if (kd.getType() != XYZSessionTokenType.SOFT_TOKEN) {
                throw new IllegalStateException("Attempt to generated token on wrong basis:" + kd.getType() + ' ' + type);
            }
            result = computeSoftToken(kon, sessionId);
        } else {
            throw new IllegalStateException("Attempt to produce " + type + " while tokenBigInt  is empty!");
        }
        return result;
    }

    /**
     * Accepts only non-null types for which isPermanentOrTstToken holds, and needs a registered
     * handler. The sessionToken string is used as the session id in the hash. Each failed check
     * throws IllegalStateException.
     */
    public static BigNumber generateTokenForCurrent(String sessionToken, XYZSessionTokenType type) {
        BigNumber result;
        if (type != null) {
            if (type.isPermanentOrTstToken()) {
                AuthenticationHandler handler = (AuthenticationHandler) currentHandler.get();
                if (handler != NULL_HANDLER) {
                    XYZSessionToken token = handler.getCurrentToken();
                    result = generateToken(token, sessionToken, type);
                } else {
                    throw new IllegalStateException("AuthenticationHandler is missing!");
                }
            } else {
                throw new IllegalStateException("Unsupported token type!" + type);
            }
        } else {
            throw new IllegalStateException("Unsupported token type!" + type);
        }
        return result;
    }

    /**
     * Drops the 8-byte header that wrapWithHeader writes and keeps size minus 8 bytes. It reads
     * size, not the length stored in the header, and a size below 8 makes the allocation throw.
     */
    public static byte[] stripHeader(final byte[] packet, int size) {
        byte[] xyzData = new byte[size - 8];
        System.arraycopy(packet, 8, xyzData, 0, xyzData.length);
        return xyzData;
    }

    /**
     * getAndSet swaps NULL_HANDLER in atomically, so if two callers race, only one receives the
     * old handler and resets its keys.
     */
    public static void resetCurrentAuthKeys() {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.getAndSet(AuthenticationHandler.NULL_HANDLER);
        if (authenticationHandler != AuthenticationHandler.NULL_HANDLER) {
            authenticationHandler.resetAuthKeys();
            AppLog.logWithFlag("Auth keys reset done", true);
        }
    }

    /**
     * Called without a check; on NULL_HANDLER this logs an error.
     */
    public static void clearSessionKeys() {
        AuthenticationHandler handler = (AuthenticationHandler) currentHandler.get();
        handler.resetKTokenExpiry();
    }

    /** @throws SessionCoding.CodingException when the stored token's data can't be made into a token (not ready or too short). */
    public static void updateResumeKey(LoadedTokenData tokenData) throws SessionCoding.CodingException {
        AuthenticationHandler authenticationHandler = (AuthenticationHandler) currentHandler.get();
        // Needs a registered handler whose protocol is set, which happens in
        // startXyzAuthentication. NULL_HANDLER's protocol is null, so idle calls only log.
        if (authenticationHandler != null && authenticationHandler.protocol != null) {
            XYZSessionToken currentToken = authenticationHandler.getCurrentToken();
            // When the stored data has the same type, the current token is kept. A null current
            // token always leads to building a new one.
            if (currentToken != null && currentToken.getType() == tokenData.getType()) {
                authenticationHandler.logger2.log(String.format("updateKonResumeIfNeeded: keep existing K:%s"
                        , currentToken.getType().name()), true);
            } else {
                XYZSessionToken tempToken;
                try {
                    // Built with the protocol's conversion key; a RuntimeException here reaches
                    // the caller as a CodingException.
                    tempToken = AuthenticationProtocol.buildToken(tokenData, authenticationHandler.protocol.getKConversionKey());
                } catch (RuntimeException e) {
                    throw new SessionCoding.CodingException(e);
                }
                authenticationHandler.replaceToken(tempToken);
                authenticationHandler.logger2.log(String.format("updateKonResumeIfNeeded: replaced K %s by %s"
                        , currentToken != null ? currentToken.getType().name() : "null", tempToken.getType().name()), true);
            }
        } else {
            AppLog.logError("updateKonResumeIfNeeded: " + (authenticationHandler == null ? "AuthenticationHandler is missing!" : "AuthenticationProtocol is missing!"));
        }
    }

    /**
     * The same logger is handed to the message receiver and to every protocol this handler builds.
     */
    public final Logger logger2;
    /**
     * Turns the stripped bytes from processXyzMessage into AuthenticationMessage objects.
     */
    public final AuthenticationMessageReceiver codec;
    public final AuthenticationController controller;
    /**
     * Replaced on each startXyzAuthentication and null until the first one; clearProtocolFlags,
     * abortAuthentication and setResponseText check for that.
     */
    public AuthenticationProtocol protocol;
    /**
     * processIncoming routes 0 to the simple packet exchange and 1 to the message protocol. It is
     * set from the first field in processProtocolParams.
     */
    public int protocolMode;

    /**
     * Passed to the protocol on each dispatch. Status text, events, challenges and retries go to
     * the controller; prompts, progress, errors and completion go to the controller's result
     * handler.
     */
    public final AuthenticationProtocol.AuthenticationCallback protocolListener = new AuthenticationProtocol.AuthenticationCallback() {
        @Override
        public void onStatusText(String statusText) {
            if (AuthenticationHandler.this.logger2.extLogEnabled()) {
                AuthenticationHandler.this.logger2.debug("authError: " + statusText);
            }
            controller.onStatusText(statusText);
        }

        @Override
        public void onPrompt(String message) {
            getResultHandler().onPrompt(message);
        }

        @Override
        public void onCancel() {
            getResultHandler().onStart();
        }

        @Override
        public void onEvent(BasePlatinumProcessor processor) {
            controller.onEvent(processor);
        }

        @Override
        public void onChallenge(BaseAuthProcessor challengeProcessor) {
            controller.onChallenge(challengeProcessor);
        }

        @Override
        public void onDone() {
            getResultHandler().onComplete();
        }

        @Override
        public void onError(AuthenticationProtocol.AuthenticationErrorCode errorKey) {
            getResultHandler().onError(errorKey);
        }

        @Override
        public void onConnectionRequest(BaseBingoProcessor processor) {
            controller.onConnectionRequest(processor);
        }

        @Override
        public void onRetry() {
            controller.onRetry();
        }

        // Called by the protocol for each outgoing step; a null message still runs the completion
        // check below.
        @Override
        public void sendMessage(AuthenticationMessage message) {
            if (message != null) {
                sendXyzMessage(message);
                getResultHandler().startProgress(message.getFlags());
            }

            if (message != null && message.getMessageType() != 772) {
                getResultHandler().onCancel();
            }
            // Reads protocol directly, so this is reached only after startXyzAuthentication has
            // assigned it. A completed, pending protocol hands its token and conversion key to
            // this handler, then either asks for a second factor or reports success. A completed
            // protocol that is not pending has its keys reset, reports success and clears the
            // result handler.
            if (protocol.isCompleted()) {
                logger2.log("Authentication completed.", AuthenticationMessage.isVerbose());
                if (protocol.isPending()) {
                    replaceToken(protocol.getToken());
                    setSessionToken(protocol.getKConversionKey());
                    if (protocol.requiresSecondFactor()) {
                        startSecondFactorSelection();
                    } else {
                        controller.onAuthSuccess();
                    }
                } else {
                    resetAuthKeys();
                    controller.onAuthSuccess();
                    getResultHandler().clear();
                }
            }
        }

        @Override
        public void onResult(BaseAuthProcessor responseKey, AuthenticationMessageSWTK.SwtkTokenDescriptor bundle) {
            controller.onResult(responseKey, bundle);
        }
    };

    /**
     * Delegates with keepTokens false, so the new handler is not registered as current.
     */
    public AuthenticationHandler(AuthenticationController controller, Logger logger2) {
        this(controller, false, logger2);
    }

    /**
     * With keepTokens the handler registers itself as current and takes over the previous
     * handler's token and session value. NULL_HANDLER's values are skipped, since they are always
     * null.
     */
    public AuthenticationHandler(AuthenticationController controller, boolean keepTokens, Logger logger2) {
        this.controller = controller;
        this.logger2 = logger2;
        this.codec = new AuthenticationMessageReceiver(logger2);
        if (keepTokens) {
            // getAndSet registers this handler and returns the one it replaces in one atomic step.
            AuthenticationHandler prevHandler = (AuthenticationHandler) currentHandler.getAndSet(this);

            if (prevHandler != NULL_HANDLER) {
                replaceToken(prevHandler.getCurrentToken());
                setSessionToken(prevHandler.getSessionToken());
            }
        }
    }

    @Override
    public Logger getLogger() {
        return this.logger2;
    }

    @Override
    public void startAuthentication(int version, BigNumber skey, AuthConfig config) {
        startXyzAuthentication(version, skey, config, null);
    }

    @Override
    public void notifyResult(HttpError error) {
        getResultHandler().onResult(error);
    }

    /**
     * A reasonCode X with exception E gives the reason "X - " followed by E's string; without an
     * exception it is just X.
     */
    @Override
    public void onFailure(String reasonCode, Exception ex) {
        String reason = reasonCode + ((ex == null) ? "" : " - " + ex);

        notifyResult(new HttpError(reason, "auth:internal error"));
    }

    /**
     * Retries with the token getSoftOrZenithToken returns, taken from the user's tokens or else
     * from the controller's incoming ones. If neither has one, the message below is logged.
     */
    @Override
    public void migrateToSoftToken(int version, AuthConfig config, BigNumber skey) {
        startAuthenticationWithSelector(version, config, skey, new Callback() {
            @Override
            public Object apply(Object o) {
                return select((LoadedTokenDataList) o);
            }

            public LoadedTokenData select(LoadedTokenDataList user) {
                return user.getSoftOrZenithToken();
            }
        }, "ST authentication failed locally. No ST auth is possible.");
    }

    /**
     * Same path as migrateToSoftToken, but selects the permanent token.
     */
    @Override
    public void downgradeToPermanent(int version, AuthConfig config, BigNumber skey) {
        startAuthenticationWithSelector(version, config, skey, new Callback() {
            @Override
            public Object apply(Object o) {
                return select((LoadedTokenDataList) o);
            }

            public LoadedTokenData select(LoadedTokenDataList user) {
                return user.getPermToken();
            }
        }, "PST authentication failed locally. No downgrade to PST is possible.");
    }

    /**
     * Builds a new protocol for every attempt and configures it from config before dispatching.
     * tokenData, when given, is used as is. A CodingException ends in an internal-error result
     * with code 100; any other exception goes to fail.
     */
    public void startXyzAuthentication(int version, BigNumber skey, AuthConfig config, LoadedTokenData tokenData) {
        try {
            protocol = new AuthenticationProtocol(getUser(), getSessionId(), logger2);
            protocol.setProtocolVersion(version);
            protocol.setToken(this.getCurrentToken());
            protocol.setAuthLevel(config.getPwdLevel());
            protocol.setReadOnly(config.hasOtpWay());
            List methods = config.getMethods();
            protocol.setTokenTypes(methods);
            EncryptedToken mode;
            // No method is chosen while a second factor is required; selectAuthMethod in
            // startSecondFactorSelection sets the mode later.
            if (protocol.requiresSecondFactor()) {
                mode = EncryptedToken.EMPTY;
            } else {
                mode = config.getCurrentMethod();
            }

            protocol.setAuthMode(mode.getToken());
            protocol.setSubTypeId(mode.getSubtype());
            protocol.setTokenSubTypeName(mode.getSuffix());

            int target = config.getSoftLevel();
            protocol.setPhase(target);
            protocol.setKConversionKey(skey);

            if (tokenData != null) {
                protocol.setTokenData(tokenData);
            } else if (target != 0) {
                if (getCurrentToken() == null) {
                    LoadedTokenData spbTokenData = protocol.getTokenData();
                    XYZSessionTokenType targetType = XYZSessionTokenType.byXyzMaskId(target);
                    if (spbTokenData == null || spbTokenData.getType().xyzMaskId() != targetType.xyzMaskId()) {
                        LoadedTokenDataList user = getUser().getTokens();
                        LoadedTokenData td = CoreUtils.isEmpty(user) ? null : user.getTokenOfType(targetType);

                        if (td == null) {
                            LoadedTokenDataList tokens = controller.getIncomingTokens();
                            td = CoreUtils.isEmpty(tokens) ? null : tokens.getTokenOfType(targetType);
                        }
                        // A missing or TST token is refused. resetAuthKeys runs before
                        // setAuthInProgress, the same order used in
                        // startAuthenticationWithSelector and migrateToTstToken.
                        if (td == null || td.getType().isTstToken()) {
                            resetAuthKeys();
                            setAuthInProgress(true);

                            throw new SessionCoding.CodingException(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\""
                                    , config, td));
                        } else {
                            protocol.setTokenData(td);
                            logger2.log(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\""
                                    , config, td), true);
                        }
                    }
                }
            }
            // The session token is set before dispatchAuth starts the exchange through
            // protocolListener.
            setSessionToken(skey);
            protocol.dispatchAuth(protocolListener);
            // Reached only when dispatch does not throw.
            controller.onConfigured(config);
        } catch (SessionCoding.CodingException e) {
            logger2.err(e.getMessage());
            notifyResult(new HttpError(100, "", "auth:internal error", false));
        } catch (Exception e) {
            fail("Failed to send AUTH_QUERY - " + e);
        }
    }

    /**
     * Returns true only when a TST token exists, from the user's or the incoming tokens, and its
     * encryption is not PC_READY. It then starts migrateToTstToken, whose outcome arrives later
     * through the controller.
     */
    @Override
    public boolean tryAuthenticate(int version, AuthConfig config, BigNumber skey) {
        boolean result;
        LoadedTokenData availableMobileToken = selectTokenData(new Callback() {
            @Override
            public Object apply(Object o) {
                return select((LoadedTokenDataList) o);
            }

            public LoadedTokenData select(LoadedTokenDataList source) {
                return source.getTstToken();
            }
        });
        if (availableMobileToken != null && availableMobileToken.getTokenData().getEncryption() != TokenByteData.ENCRYPTION.PC_READY) {
            migrateToTstToken(version, config, skey);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * sessionData still carries the 8-byte wrapper header, so the 4-byte class id is read from
     * offsets 8 to 11 and the parsers also start at offset 8. Ids 1691 and 1693 are the two this
     * method logs as the challenge and the result; any other id goes to fail.
     */
    public final void processAuthPacket(byte[] sessionData, int payloadLength) {
        byte[] idBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            idBytes[i] = sessionData[i + 8];
        }

        switch (ByteCodec.bytesToInt(idBytes)) {
            case 1691:
                if (AuthenticationMessage.isVerbose()) {
                    logger2.log("Received AUTH_CHALLENGE_PACKET", true);
                }

                ResponseMessage query = new ResponseMessage();
                boolean parsed = query.parseHeader(payloadLength, sessionData, 8);

                if (parsed) {
                    sendChallengeAnswer(query);
                } else {
                    fail("Parsit() failed");
                }
                break;
            case 1693:
                if (AuthenticationMessage.isVerbose()) {
                    logger2.log("Received AUTH_RES", true);
                }
                TokenMessageHeader msg = new TokenMessageHeader();
                msg.parse(payloadLength, sessionData, 8);
                // An ok result reports success to the controller; otherwise the result handler's
                // onComplete is called.
                if (msg.isOk()) {
                    controller.onAuthSuccess();
                } else {
                    getResultHandler().onComplete();
                }
                break;

            default:
                fail("Received unknown class id " + ByteCodec.bytesToInt(idBytes));
                break;
        }
    }

    @Override
    public void onError(AuthenticationProtocol.AuthenticationErrorCode errorKey) {
        getResultHandler().onError(errorKey);
    }

    /**
     * Clears completed and pending, so the next sendMessage callback does not act on the finished
     * earlier step again.
     */
    public final void clearProtocolFlags() {
        if (protocol != null) {
            protocol.setCompleted(false);
            protocol.setPending(false);
        }
    }

    public void abortAuthentication() {
        if (protocol != null) {
            protocol.disconnect();
        }
    }

    /**
     * Needs protocol set. The controller receives a processor listing the protocol's token types.
     * The chosen type arrives in selectAuthMethod, which sets the mode, clears the flags and
     * dispatches again through protocolListener.
     */
    public void startSecondFactorSelection() {
        List preferredTokenTypes = protocol.getTokenTypes();
        BaseAuthTokenSelectProcessor selectProcessor = new BaseAuthTokenSelectProcessor(preferredTokenTypes, protocol.getProtocolId()) {
            @Override
            public BigNumber buildToken() {
                getResultHandler().startProgress(90);
                return requestToken(protocol, protocolListener, logger2);
            }

            @Override
            public void process(String code) {
                logger2.err(String.format(
                        "AuthenticationHandler.onResponse unexpected '%s':", code));
            }

            @Override
            public void selectAuthMethod(EncryptedToken tokenType) {
                logger2.log("AuthenticationHandler.selectSecondFactor onSelected:" + tokenType, true);
                protocol.setAuthMode(tokenType.getToken());
                protocol.setSubTypeId(tokenType.getSubtype());
                protocol.setTokenSubTypeName(tokenType.getSuffix());
                clearProtocolFlags();
                try {
                    protocol.dispatchByMode(protocolListener);
                } catch (Exception e) {
                    AuthenticationHandler.this.fail(String.format("AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", tokenType));
                }
            }
        };

        controller.selectSecondFactor(selectProcessor);
    }

    /**
     * Logs the message with the protocol token's type and description, or with null. It does
     * nothing before a protocol exists.
     */
    public void setResponseText(String message) {
        if (protocol != null) {
            XYZSessionToken token = protocol.getToken();
            logger2.log(message + ": " + (token != null ? token.getType() + " " + token.describe() : "null"), true);
        }
    }

    @Override
    public void migrateToTstToken(int version, AuthConfig config, BigNumber skey) {
        controller.requestTokens(new TokenProvider() {

            @Override
            public UserSession getConnection() {
                return controller.getUserSession();
            }

            @Override
            public boolean accept(LoadedTokenDataList user) {
                boolean result = true;
                MobileAuthParams mobileAuthParams = controller.getMobileAuthParams();
                // Before a token is chosen, a soft token to publish is added to the mobile
                // parameters, and the parameters are logged before and after.
                if (mobileAuthParams != null) {
                    String previousParams = mobileAuthParams.toString();
                    mobileAuthParams.addSoftTokenToPublish();
                    logger2.log(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'"
                            , previousParams
                            , config, mobileAuthParams)
                            , true);
                }
                LoadedTokenData availableMobileToken = CoreUtils.isEmpty(user) ? null : user.getTstToken();

                // Keys are reset and the in-progress flag is set before the branch, so both
                // outcomes start from that state.
                AuthenticationHandler.this.resetAuthKeys();
                AuthenticationHandler.this.setAuthInProgress(true);
                if (availableMobileToken == null) {
                    logger2.log("TST authentication failed locally. No downgrade to PST is possible.", true);
                    AuthenticationHandler.this.notifyResult(new HttpError(100, "", "No downgrade to PST is possible", false));
                    result = false;
                } else {
                    AuthenticationHandler.this.startXyzAuthentication(version, skey, config, availableMobileToken);
                }
                return result;
            }
        });
    }

    /**
     * Uses only the first 16 bytes of the challenge and of the encrypted password; shorter arrays
     * throw and end in fail. The XOR result is encrypted again and sent with the query's challenge
     * key under class id 1692.
     */
    public final void sendChallengeAnswer(ResponseMessage query) {
        try {

            byte[] challenge = query.getPayload();
            CipherProvider cipher = CipherProvider.getInstance();

            byte[] pwd = cipher.encrypt(getUser().getPassword().getBytes());
            byte[] answer = new byte[16];

            // XOR the challenge with the encrypted password, then encrypt the result
            for (int i = 0; i < 16; i++) {
                answer[i] = (byte) ((challenge[i]) ^ (pwd[i]));
            }

            answer = cipher.encrypt(answer);
            SecureMessage response = new SecureMessage(answer, query.getChallengeKey());

            sendBytes(new ByteCodec(1692, response.toBytes()).toBytes());

            if (AuthenticationMessage.isVerbose()) {
                logger2.log("challengeAnswer sent", true);
            }
        } catch (Exception e) {
            fail("Failed to send challenge answer - " + e);
        }
    }

    /**
     * Sent when processProtocolParams reads mode 0; it carries the login name under class id 1690.
     */
    public final void sendAuthRequest() {
        try {
            UserSessionPayload message = new UserSessionPayload(getUser().getLoginName());

            sendBytes(new ByteCodec(1690, message.toBytes()).toBytes());
            if (AuthenticationMessage.isVerbose()) {
                logger2.log("authenticationRequest sent ", true);
            }
        } catch (Exception e) {
            fail("Failed to send AuthenticationRequest - " + e);
        }
    }

    /**
     * args is a semicolon list read in order: the mode, then the fields parseConfig consumes, then
     * optional expiry millis. After that come the auth bitmask from version 18, pc from version 8,
     * extra features when isNewProtocol holds, the demo user from 19 and the paper user from 22. A
     * refused reconnect stops at once with a SILENT error.
     */
    public void processProtocolParams(String protocolVersion, String args, Map props) {
        if (!controller.isReconnectAllowed()) {
            logger2.err("Interrupting authentication since reconnect is not allowed!");
            onError(AuthenticationProtocol.AuthenticationErrorCode.SILENT);
            return;
        }

        StringSplitter parser = new StringSplitter(args, ";");

        protocolMode = 0;
        if (parser.hasMoreTokens()) {
            // A non-numeric mode throws NumberFormatException out of this method.
            protocolMode = Integer.parseInt(parser.nextToken());
        }

        if (AuthenticationMessage.isVerbose()) {
            logger2.log("Received NS_AUTH_START: " + protocolMode, true);
        }

        // Mode 0 runs the simple exchange; any non-zero mode takes the message path below.
        if (protocolMode == 0) {
            sendAuthRequest();
        } else {

            int version = Integer.parseInt(protocolVersion);
            AuthConfig config = parseConfig(version, parser, props);
            MobileAuthParams mobileAuthParams = controller.getMobileAuthParams();
            if (mobileAuthParams != null) {
                mobileAuthParams.applyConfig(config);
            }

            if (parser.hasMoreTokens()) {
                long expInMillis = Long.parseLong(parser.nextToken());
                // Whole days plus one, so 259200000 ms (3 days) gives 3 + 1 = 4. Expiry reaches
                // the controller only when a password is required: -1 for a zero or negative
                // value, the day count when it is 14 or less, and nothing otherwise.
                long expiryInDays = expInMillis / (24L * 60L * 60L * 1000L) + 1;
                if (config.isPwdRequired()) {
                    if (expInMillis <= 0) {
                        controller.setExpiryDays(-1);
                    } else if (expiryInDays <= 14) {
                        controller.setExpiryDays(expiryInDays);
                    }
                }
            }

            // Stays 0 below version 18 or when the field does not parse, which restricts long
            // passwords. For example, a field of 5 gives 5 & 1 = 1, so long passwords are allowed.
            long authParams = 0;
            if (version >= 18) {
                String os2 = parser.nextToken();
                try {
                    authParams = Long.parseLong(os2);
                } catch (NumberFormatException e) {
                    logger2.err("Failed to parse auth bitmask : " + os2);
                }
            }
            verbose = (authParams & 1L) > 0;
            logger2.log(String.format("Long pwd is %s", verbose ? "allowed" : "restricted")
                    , true);

            // pc stays null if absent or undecodable and is passed on to startAuth as it is.
            BigNumber pc = null;
            if (version >= 8 && parser.hasMoreTokens()) {
                String os2 = parser.nextToken();
                try {
                    pc = new BigNumber(os2);
                } catch (Exception e) {
                    logger2.err("Failed to decode pc:" + os2);
                }
            }
            // Empty fields are allowed for the trailing values. An empty features field leaves
            // extraFeatures empty, while a,b gives the list [a, b].
            parser.setAllowEmpty(true);
            if (isNewProtocol(version)) {
                List<String> extraFeatures = new LinkedList<>();
                if (parser.hasMoreTokens()) {
                    String f = parser.nextToken();
                    if (CoreUtils.isNotEmpty(f)) {
                        StringSplitter featuresParser = new StringSplitter(f, ",");

                        while (featuresParser.hasMoreTokens()) {
                            String token = featuresParser.nextToken();
                            extraFeatures.add(token);
                        }
                    }
                }
                config.setExtraFeatures(extraFeatures);
            }
            if (version >= 19 && parser.hasMoreTokens()) {
                String demoUser = parser.nextToken();
                config.setDemoUserName(demoUser);
            }
            if (version >= 22 && parser.hasMoreTokens()) {
                String paperUserName = parser.nextToken();
                config.setPaperUserName(paperUserName);
            }
            String paperUser = config.getPaperUserName();
            String demoSystemUserStr = config.getDemoUserName();
            // A non-empty demo or paper user name is stored on the user session; the log lines
            // need debug on.
            if (CoreUtils.isNotEmpty(demoSystemUserStr)) {
                UserSession user = getUser();
                user.setDemoUser(demoSystemUserStr);
                if (isDebug()) {
                    logger2.log(String.format(
                            "modDemoUser: In AuthenticationHandler.processProtocolParams(): CCP sent demoUser %s for originalUser %s",
                            demoSystemUserStr, user.getUserName()), true);
                }
            }
            if (CoreUtils.isNotEmpty(paperUser)) {
                UserSession user = getUser();
                user.setPaperUser(paperUser);
                if (isDebug()) {
                    logger2.log(String.format(
                            "mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s",
                            paperUser, user.getUserName()), true);
                }
            }
            // The last argument is true when the controller does not allow fallback.
            startAuth(version, config, pc, mobileAuthParams, false, !controller.isFallbackAllowed());
        }
    }

    /**
     * Requires the protocol built by startXyzAuthentication. The decoded message drives that
     * protocol, whose replies return through protocolListener.sendMessage.
     */
    public final void processXyzMessage(final byte[] wrappedXyzMessage, int wrappedLength) throws UnsupportedEncodingException {
        byte[] xyzData = stripHeader(wrappedXyzMessage, wrappedLength);
        AuthenticationMessage message = codec.fromByteArray(xyzData);

        if (AuthenticationMessage.isVerbose()) {
            logger2.log("processXYZMessage-received: " + message.getMessageType() + " " + "protocol version: " + protocol.getProtocolVersion() + ", #" + message.getCode(), true);
        }
        getResultHandler().startProgress(message.getFlags());
        message.process(protocol, protocolListener);
        logger2.log("processXYZMessage-processed: #" + message.getCode(), AuthenticationMessage.isVerbose());
    }

    /**
     * Mode values other than 0 and 1 drop the packet without any log.
     */
    public void processIncoming(final byte[] packet, int wrappedDataLength) throws UnsupportedEncodingException {
        switch (protocolMode) {
            case 0:
                processAuthPacket(packet, wrappedDataLength);
                break;
            case 1:
                processXyzMessage(packet, wrappedDataLength);
                break;
        }
    }

    /**
     * Send failures go to fail instead of propagating back into the protocol.
     */
    public final void sendXyzMessage(AuthenticationMessage message) {
        try {
            sendBytes(message.toByteArray());
            if (AuthenticationMessage.isVerbose()) {
                logger2.log("sendXYZMessage: " + message.getMessageType() + " " + "protocol version: " + protocol.getProtocolVersion() + ", #" + message.getCode(), true);
            }
        } catch (Exception e) {
            fail("Failed to send XYZ message - " + e);
        }
    }

    /**
     * Keys are reset and auth marked in progress before selecting, so a failed selection still
     * leaves that state. assertion is only the log line for the failure case.
     */
    public final void startAuthenticationWithSelector(int version, AuthConfig config, BigNumber skey, Callback selector, String assertion) {
        resetAuthKeys();
        setAuthInProgress(true);
        LoadedTokenData tokenData = selectTokenData(selector);
        if (tokenData != null) {
            startXyzAuthentication(version, skey, config, tokenData);
        } else {
            logger2.log(assertion, true);
            notifyResult(new HttpError(100, "", "auth:internal error", false));
        }
    }

    /**
     * Tries the user's tokens first. If that list is empty or the selector finds nothing there,
     * the controller's incoming tokens are used instead. The selector is then applied to whichever
     * list was kept, so a hit in the user's tokens runs it twice on the same list.
     */
    public final LoadedTokenData selectTokenData(Callback selector) {
        LoadedTokenData tokenData;
        LoadedTokenDataList user = getUser().getTokens();
        tokenData = CoreUtils.isEmpty(user) ? null : (LoadedTokenData) selector.apply(user);
        if (CoreUtils.isEmpty(user) || tokenData == null) {
            user = controller.getIncomingTokens();
        }
        return CoreUtils.isEmpty(user) ? null : (LoadedTokenData) selector.apply(user);
    }

    /**
     * getUser, getSessionId, getResultHandler and sendBytes delegate to the controller, which owns
     * the session, the result callbacks and the byte channel.
     */
    public final UserSession getUser() {
        return this.controller.getUserSession();
    }

    public final String getSessionId() {
        return this.controller.getSessionId();
    }

    public final AuthenticationCallback getResultHandler() {
        return this.controller.getResultHandler();
    }

    public final void sendBytes(byte[] bytes) {
        this.controller.sendBytes(bytes);
    }

    /**
     * What the handler needs from its host: session and token sources, the outgoing byte channel,
     * result and UI callbacks, and policy checks such as reconnect and fallback.
     */
    public interface AuthenticationController {

        /**
         * Checked first in processProtocolParams; false stops authentication with a SILENT error.
         */
        boolean isReconnectAllowed();

        void onAuthSuccess();

        void onStatusText(String connectText);

        void onConfigured(AuthConfig config);

        UserSession getUserSession();

        /**
         * Second token source, used when the user session holds no matching token.
         */
        LoadedTokenDataList getIncomingTokens();

        /**
         * Used by migrateToTstToken; the provider's accept decides whether authentication restarts
         * with a TST token.
         */
        void requestTokens(TokenProvider provider);

        String getSessionId();

        AuthenticationCallback getResultHandler();


        void sendBytes(byte[] bytes);

        /**
         * false makes processProtocolParams pass true as startAuth's last argument.
         */
        boolean isFallbackAllowed();

        void onEvent(BasePlatinumProcessor processor);

        void onChallenge(BaseAuthProcessor challengeProcessor);

        void onConnectionRequest(BaseBingoProcessor processor);

        void onRetry();

        MobileAuthParams getMobileAuthParams();

        void setExpiryDays(long days);

        /**
         * Receives the processor from startSecondFactorSelection; calling its selectAuthMethod
         * continues the login.
         */
        void selectSecondFactor(BaseAuthTokenSelectProcessor baseAuthTokenSelectProcessor);

        void onResult(BaseAuthProcessor challengeProcessor, AuthenticationMessageSWTK.SwtkTokenDescriptor bundle);


    }


}
