package app.session;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.ActivateCallback;

import control.Control;

import common.ErrorModel;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;

import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification;

/**
 * Runs QR activation through the key client. It holds the result until a listener is there to
 * receive it.
 */
public class SessionActivationController extends LorvaViaModel {
    public static final String SESSION_ID_KEY = registerId("SID");

    public interface ActivationCallback {
        // Callback that receives activation result.
        void onActivationResult(ActionResult result);
    }

    public class ActivationAction extends ModelAction {

        public final ErrorModel request;
        public final String sessionName;
        public ActivationAction(LorvaViaClient keyApi,
            ErrorModel request, String sessionName) {
            super("sessionId.ActivationAction", keyApi, SessionActivationController.this);
            this.request = request;
            this.sessionName = sessionName;
        }

        @Override
        public Notification createNotifier() {
            return new Notification("sessionId.ActivationAction notify") {
                @Override
                public void run() {
                    notifyActivationCallback();
                }
            };
        }

        @Override
        public void performAction(LorvaViaClient keyApi) {
            // With no active API user, a fresh QR activation starts. Otherwise a user is added to
            // the existing activation.
            final boolean isFirstUser = SessionActivationController.this.isApiInactive();
            SessionActivationController.this.logger.info("sessionId.ActivationAction started; firstUser=" + isFirstUser, true);

            ActivateCallback callback = new ActivateCallback() {
                private void complete(ActionResult result) {
                    // The result is stored before the action posts its notifier, so the notifier
                    // can read it.
                    pendingResult.set(result);
                    ActivationAction.this.finish();
                }

                @Override
                public void onSuccess() {
                    SessionActivationController.this.logger
                            .info("sessionId.ActivationAction is finished with success", true);
                    // The result is recorded before the cache manager is notified and the new
                    // activation is reported to the server (as after a recovery).
                    complete(new ActionResult());
                    Control.getInstance().getCacheManager().notifyActivated();
                    LorvaViaModel.executeNow(request.getTag(),
                            SessionActivationController.this.logger);
                }

                @Override
                public void onFailure(KeyCallbackError e) {
                    SessionActivationController.this.logger
                            .info("sessionId.ActivationAction is finished with failure", true);
                    complete(new ActionResult(e));
                }
            };

            if (isFirstUser)
                keyApi.startQrActivation(isDebugMode(),sessionName, request.getTag(), callback);
            else
                keyApi.addUserWithQr(isDebugMode(), sessionName, request.getTag(), callback);
        }
    }

    public SessionActivationController(ModelRegistry modelRegistry, String name) {
        super(modelRegistry, name);
    }

    public ActivationCallback activationListener;

    /**
     * Holds at most one undelivered result. getAndSet clears it on delivery, so each result
     * reaches a listener only once.
     */
    public final AtomicReference<ActionResult> pendingResult = new AtomicReference<>();

    // Starts the activation action for the given request and session name
    public boolean activate(ErrorModel request, String sessionName) {
        startModelTransaction();
        // Returns whether the action was started (not when another action is still pending).
        return setModelRunning(new ActivationAction(getKeyApi(), request, sessionName));
    }

    // Hands the pending result to the listener, if one is set.
    public final void notifyActivationCallback() {
        if (activationListener != null) {
            // The listener can receive null when no result is pending, for example when it is set
            // before activation finishes.
            activationListener.onActivationResult(pendingResult.getAndSet(null));
        } else if (pendingResult.get() != null){
            logger.warn("notifyActivationCallback() with non null result is skipped due to missing listener" + getModelState());
        }
    }

    /**
     * Whether the activation screen asks for a new PIN (PIN and repeat, with the PIN guidelines):
     * only a first activation sets one; a user added to an existing activation enters the PIN the
     * device already has (as ActivationAction picks startQrActivation or addUserWithQr).
     */
    public boolean showPinElements() {
        return isApiInactive();
    }

    public void setActivationListener(ActivationCallback activationListener) {
        this.activationListener = activationListener;
        // Delivers any result that arrived while no listener was set.
        notifyActivationCallback();
    }

    @Override
    public String getModelName() { return SESSION_ID_KEY; }
}
