package sab.gt.activity.lorvavia.challenge;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;

import lorvavia.impl.TextCallback;

import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

/**
 * The challenge screen's model: the key generates the response to a challenge (typed by the user,
 * or the login's) with the user's PIN. The result waits for a listener, as the other models do.
 */
public class LorvaViaChallengeModel extends LorvaViaModel {
    public static String challengeId = registerId("CHL");

    /** Gets the response, or the error of the key. */
    public interface ResponseListener {
        void onResponse(String response);

        void onResult(ActionResult error);
    }

    public ResponseListener listener;
    /** The response (String) or the error (ActionResult) not yet delivered. */
    public final AtomicReference<Object> pendingResult = new AtomicReference<>();

    public LorvaViaChallengeModel(ModelRegistry host, String id) {
        super(host, id);
    }

    /** Setting a listener delivers a result that arrived while none was set. */
    public void setListener(ResponseListener newListener) {
        listener = newListener;
        if (listener != null) {
            notifyListener();
        }
    }

    public final void notifyListener() {
        if (listener != null) {
            Object result = pendingResult.getAndSet(null);
            if (result instanceof String) {
                listener.onResponse((String) result);
            } else if (result instanceof ActionResult) {
                listener.onResult((ActionResult) result);
            }
        }
    }

    public void generateResponse(String pin, String challenge) {
        new GenerateResponseAction(getKeyApi(), pin, challenge).start();
    }

    @Override
    public String getModelName() {
        return challengeId;
    }

    public class GenerateResponseAction extends AsyncAction {
        private final String m_pin;
        private final String m_challenge;

        public GenerateResponseAction(LorvaViaClient keyApi, String pin, String challenge) {
            super("GenerateResponseAction", keyApi);
            m_pin = pin;
            m_challenge = challenge;
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("GenerateResponseAction notify") {
                @Override
                public void run() {
                    LorvaViaChallengeModel.this.notifyListener();
                }
            };
        }

        @Override
        public void onCancel() {
            pendingResult.set(null);
        }

        @Override
        public void performAction(LorvaViaClient api) {
            logger.log("GenerateResponseAction started", true);
            api.generateChallengeResponse(isDebugMode(), m_pin, m_challenge, new TextCallback() {
                @Override
                public void onMessage(String response) {
                    logger.log("GenerateResponseAction done", true);
                    pendingResult.set(response);
                    notifyComplete();
                }

                @Override
                public void onFail(KeyCallbackError error) {
                    logger.log("GenerateResponseAction fail() error=" + error, true);
                    pendingResult.set(new ActionResult(error));
                    notifyComplete();
                }
            });
        }
    }
}
