package ibk.seamless;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;
import app.lorvavia.LorvaViaModel;
import common.ErrorModel;
import lorvavia.impl.TextCallback;
import utils.MessageUtils;

/**
 * Makes the passcode for a password challenge through the authenticator (PasswordSession.requestPassword): the key
 * API answers with the passcode or an error, both handed on as a GenerateResult. A call that can't be made at all
 * hands the callback's model name to onError, so the model runs again.
 */
public class PasscodeGenerator {

    public interface GenerateCallback {
        /** The name of the model the passcode is made for. */
        String getChallengeText();

        void onGenerated(GenerateResult result);

        void onError(String error);
    }

    /** The passcode (getValue) or the authenticator's error. */
    public static class GenerateResult extends LorvaViaModel.ActionResult {
        public final ErrorModel value;

        public GenerateResult(String passcode) {
            this.value = new ErrorModel(passcode);
        }

        public GenerateResult(KeyCallbackError error) {
            super(error);
            this.value = null;
        }

        public ErrorModel getValue() {
            return value;
        }
    }

    private final LorvaViaClient keyApi;
    private final String publicKey;
    private final String challenge;
    private final boolean debug;
    private final GenerateCallback callback;

    public PasscodeGenerator(LorvaViaClient keyApi, String publicKey, String challenge, boolean debug, GenerateCallback callback) {
        this.keyApi = keyApi;
        this.publicKey = publicKey;
        this.challenge = challenge;
        this.debug = debug;
        this.callback = callback;
    }

    public void start() {
        try {
            keyApi.generatePasscode(debug, publicKey, challenge, new TextCallback() {
                @Override
                public void onMessage(String passcode) {
                    callback.onGenerated(new GenerateResult(passcode));
                }

                @Override
                public void onError(KeyCallbackError error) {
                    callback.onGenerated(new GenerateResult(error));
                }
            });
        } catch (RuntimeException e) {
            MessageUtils.logError("passcode generation for " + callback.getChallengeText() + " failed", e);
            callback.onError(callback.getChallengeText());
        }
    }
}
