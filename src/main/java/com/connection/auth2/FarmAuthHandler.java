/*
 * Authenticates a farm connection and reports to a FarmAuthCallback. onMessage first handles an
 * endpoint PIN, if one is present, by parsing it and starting authentication. handleMessage then
 * routes the bytes by class id: 1691 gets an encrypted challenge answer, and 1693 is checked as a
 * token header. Everything else is decoded by the receiver and processed against the shared
 * protocol using authListener. authListener sends replies and reports success once the protocol is
 * completed or pending. Requests to switch to secure connect or token modes are refused with fail.
 */
package com.connection.auth2;

import com.connection.connect.ContextUserSession;
import java.util.Map;
import text.AppLog;
import text.BigNumber;
import text.CoreUtils;
import text.HttpError;
import text.Logger;
import text.StringSplitter;

public class FarmAuthHandler extends BaseAuthenticationHandler {
    /**
     * The receiver reuses one message object per type, so messages decoded here are overwritten by
     * the next call to handleMessage.
     */
    public final AuthenticationMessageReceiver messageReceiver = new AuthenticationMessageReceiver(AppLog.getLogger());
    public final FarmAuthCallback callback;
    public final Integer farmId;
    public boolean useSessionToken;

    /**
     * Bridges protocol events to the farm callback. Prompts become an HttpError, cancel becomes a
     * disconnect and done becomes onComplete; challenge, retry, result and connection events are
     * ignored.
     */
    public AuthenticationProtocol.AuthenticationCallback authListener = new AuthenticationProtocol.AuthenticationCallback() {
        @Override
        public void onStatusText(String status) {
            AppLog.error(status);
        }

        @Override
        public void onPrompt(String prompt) {
            callback.onError(new HttpError(prompt, "farm auth:internal error"));
        }

        @Override
        public void onCancel() {
            callback.onDisconnect();
        }

        @Override
        public void onEvent(BasePlatinumProcessor event) {

        }

        @Override
        public void onChallenge(BaseAuthProcessor authProcessor) {
        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onDone() {
            callback.onComplete();
        }

        @Override
        public void onResult(BaseAuthProcessor authProcessor, AuthenticationMessageSWTK.SwtkTokenDescriptor tokenDescriptor) {
        }

        @Override
        public void sendMessage(AuthenticationMessage msg) {
            // A null message means there is nothing to send, but the completion check below still
            // runs.
            if (msg != null) {
                FarmAuthHandler.this.sendMessage(msg);
            }
            // This runs on every call, so onAuthenticated can fire more than once after the
            // protocol completes.
            if (protocol.isCompleted() || protocol.isPending()) {
                callback.onAuthenticated();
            }
        }

        @Override
        public void onError(AuthenticationProtocol.AuthenticationErrorCode error) {
            callback.onAuthFailed(error);
        }

        @Override
        public void onConnectionRequest(BaseBingoProcessor request) {
        }
    };

    public final AuthenticationProtocol protocol;

    public FarmAuthHandler(FarmAuthCallback authCallback, Integer farmId, String userName) {
        this.callback = authCallback;
        // One protocol instance is shared by sendAuthQuery and by every processed message.
        this.protocol = new AuthenticationProtocol(authCallback.getConnection(), userName, this.getLogger());
        this.farmId = farmId;
    }

    private void sendChallengeAnswer(ResponseMessage challenge) {
        try {
            byte[] challengeBytes = challenge.getPayload(); // 16 bytes of challenge
            CipherProvider cipher = CipherProvider.getInstance();
            // The answer is encrypt(challenge XOR encrypt(key)). For example, challenge byte 0x0F
            // with cipher byte 0xF0 gives 0xFF before the second encryption. The payload and the
            // first ciphertext must each be at least 16 bytes for the loop.
            byte[] cipherResult = cipher.encrypt(this.callback.getConnection().getKey().getBytes());
            // xor cipherResult with challengeBytes
            byte[] answer = new byte[16];
            for (int i = 0; i < 16; i++) {
                answer[i] = (byte) (challengeBytes[i] ^ cipherResult[i]);
            }
            byte[] cipherAnswer = cipher.encrypt(answer);
            // The challenge's sequence number is echoed back with the encrypted answer.
            SecureMessage response = new SecureMessage(cipherAnswer, challenge.getSequence());
            // The answer goes out under class id 1692 through sendBytes, not sendData.
            byte[] autData = new ByteCodec(1692, response.toBytes()).encode();
            this.callback.sendBytes(autData);
        } catch (Exception ex) {
            AppLog.errorWithCause("fail to send ChallengeAnswer", ex);
        }
    }

    private void sendMessage(AuthenticationMessage message) {
        try {
            // Serialized messages go through sendData; failures are logged and not rethrown.
            callback.sendData(message.toByteArray());
        } catch (Exception ex) {
            AppLog.error("Failed to send XYZ message - " + ex);
        }
    }

    public final boolean isAuthPending() {
        // True when the callback state is PERMANENT and no authentication is running;
        // handleMessage drops every message while this holds.
        return callback.getState() == AuthMethod.PERMANENT && !isAuthInProgress();
    }

    public void processResponse(String endpointPin, Map responseHeaders) {
        // The PIN is split on ";". The first token is the numeric auth type, the second is
        // skipped, and the rest goes to parseConfig. For "3;x;..." typeInt is 3. A non-numeric
        // first token throws NumberFormatException out of onMessage.
        StringSplitter sp = new StringSplitter(endpointPin, ";");
        String type = sp.nextToken();
        sp.nextToken();
        int typeInt = Integer.parseInt(type);
        AuthConfig config = parseConfig(typeInt, sp, responseHeaders);

        startAuth(typeInt, config, null, callback.getParams(), isAuthPending(), false);
    }

    public final void handleMessage(final byte[] data) {
        int classId = ByteCodec.readClassId(data);
        if (AppLog.isExtLogEnabled()) {
            AppLog.log("Received MD auth msg classid = " + Integer.toString(classId));
        }
        // This check comes before routing by class id, so even challenge messages are ignored
        // while pending.
        if (isAuthPending()) {
            AppLog.warning("Farm authentication protocol not verified! Jamming authentication to retry!");
            return;
        }

        if (classId == 1691) { // Challenge Response
            ResponseMessage challenge = new ResponseMessage();
            // An answer is sent only if the challenge header parses.
            if (challenge.parseHeader(data.length, data, 0)) {
                sendChallengeAnswer(challenge);
            }
        } else if (classId == 1693) {
            TokenMessageHeader tm = new TokenMessageHeader();
            // The token header is parsed from offset 8, whereas the challenge header is parsed
            // from offset 0.
            tm.parse(data.length, data, 8);
            if (tm.isOk()) {
                callback.onAuthenticated();
            }
        } else {
            AuthenticationMessage message = messageReceiver.fromByteArray(data);
            try {
                // Exceptions thrown while processing, including a null message from an unknown
                // type, are logged here.
                message.process(this.protocol, authListener);
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        }
    }

    public void onMessage(byte[] recvdMessage, String endpointPin, Map responseHeaders) {
        if (!CoreUtils.isEmpty(endpointPin)) {
            // Once set, the flag stays true for this handler, so later sendAuthQuery calls
            // configure the protocol but do not dispatch.
            useSessionToken = true;
            this.processResponse(endpointPin, responseHeaders);
        }
        // The message bytes are handled even after the PIN has started authentication.
        handleMessage(recvdMessage);
    }

    public Integer getFarmId() {
        return farmId;
    }

    public void sendAuthQuery(int protocolId, int authType, int tokenProtocol, int protocolFlags2, XYZSessionToken authToken, BigNumber zenithKey) {
        try {
            // tokenProtocol becomes the phase and protocolFlags2 becomes the auth mode; the
            // argument order differs from the setter order.
            protocol.setToken(authToken);
            protocol.setProtocolVersion(protocolId);
            protocol.setAuthLevel(authType);
            protocol.setAuthMode(protocolFlags2);
            protocol.setPhase(tokenProtocol);
            if (!useSessionToken) {
                protocol.dispatchAuth(authListener);
            }
        } catch (Exception ex) {
            AppLog.error("Failed to send AUTH_QUERY - " + ex);
        }
    }

    @Override
    public boolean tryAuthenticate(int authType, AuthConfig config, BigNumber dhKey) {
        // All the mode-switching overrides here refuse with fail, because this handler supports
        // only the simple flow.
        AppLog.error("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
        fail("Simple authentication can not switch to secure connect!");
        return false;
    }

    @Override
    public void migrateToSoftToken(int connectionId, AuthConfig config, BigNumber dhKey) {
        AppLog.error("SimpleAuthHandler requested to migrate to ST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void downgradeToPermanent(int connectionId, AuthConfig config, BigNumber dhKey) {
        AppLog.error("SimpleAuthHandler requested to migrate from ST to PST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void onError(AuthenticationProtocol.AuthenticationErrorCode error) {
        callback.onAuthFailed(error);
    }

    @Override
    public void notifyResult(HttpError error) {
        this.callback.onError(error);
    }

    @Override
    public void onFailure(String message, Exception ex) {
        HttpError httpError = new HttpError(message, "farm auth:internal error");
        this.notifyResult(httpError);
    }

    @Override
    public Logger getLogger() {
        return AppLog.getLogger();
    }

    @Override
    public void migrateToTstToken(int connectionId, AuthConfig config, BigNumber dhKey) {
        AppLog.error("SimpleAuthHandler requested to migrate from ST to TST!");
        fail("Simple authentication can not switch to secure connect!");
    }

    @Override
    public void startAuthentication(int authType, BigNumber clientRandom, AuthConfig config) {
        XYZSessionToken token = this.getCurrentToken();
        // The session-token path needs both a nonzero soft level and a current token. Otherwise
        // the password path is used, with auth level 1 and zero phase and mode.
        if (config.getSoftLevel() != 0 && token != null) {
            AppLog.logWithFlag("authenticating to mkt farm with session token", true);
            // Mapping: authType becomes the protocol version, pwdLevel the auth level, softLevel
            // the phase and currentFlags the auth mode.
            sendAuthQuery(authType, config.getPwdLevel(), config.getSoftLevel(), config.getCurrentFlags(), token, null);
        } else {
            AppLog.logWithFlag("authenticating to mkt farm with pwd", true);
            sendAuthQuery(authType, 1, 0, 0, null, null);
        }
    }


    /**
     * Implemented by the owner of the connection. It supplies state, the session and parameters,
     * and carries raw bytes: sendBytes for encoded challenge answers and sendData for serialized
     * messages.
     */
    public interface FarmAuthCallback {

        AuthMethod getState();

        ContextUserSession getConnection();

        void onAuthenticated();

        void onError(HttpError error);

        void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode error);

        void onComplete();

        void onDisconnect();

        void sendBytes(byte[] data);

        void sendData(byte[] data);

        MobileAuthParams getParams();
    }
}
