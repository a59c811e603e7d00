/*
 * Sends an activation-completed request with a push id on a background action and passes the
 * result to a PushResultListener. requestPush starts the transaction and a RequestPushAction. Its
 * callback stores the ActionResult in pendingResult through getPendingResult and posts a notifier
 * that calls notifyResult through notifyResultOf.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import common.ErrorModel;

import lorvavia.impl.ActionCallback;

import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

/** Model that sends push requests through the IB Key API. */
public class RequestPushModel extends LorvaViaModel {
    public static String requestPushId = registerId( "DBG");
    public PushResultListener listener;
    public AtomicReference pendingResult = new AtomicReference();

    public RequestPushModel(ModelRegistry host, String id) {
        super( host, id);
    }

    public static AtomicReference getPendingResult(RequestPushModel self) {
        return self.pendingResult;
    }

    public static void notifyResultOf(RequestPushModel self) {
        self.notifyResult();
    }

    public final void notifyResult() {
        if( listener != null) {
            // Taking the result clears it, so each result reaches the listener once; with none
            // pending the listener receives null.
            ActionResult rs = (ActionResult)pendingResult.getAndSet( null);
            listener.onResult( rs);
        }
        else if( pendingResult.get() != null) {
            logger.info("notifyRequestPushResult skipped due to missing listener" + getModelState());
        }
    }

    public void requestPush(String pushId) {
        startModelTransaction();
        RequestPushAction action = new RequestPushAction(getKeyApi(), pushId);
        action.start();
    }

    public void refreshPushToken() {
        ModelRegistry.shutdown();
    }

    public void setListener(final PushResultListener listener) {
        // A listener is refused while the platform accessor is inactive; the earlier listener
        // stays in place.
        if (isPlatformNotReady()) {
            logger.error("Attempt to register to deactivated model!" + getModelState());
            return;
        }

        this.listener = listener;
        if (listener != null) {
            // The pending result is handed over directly here, null included, rather than through
            // notifyResult.
            listener.onResult((ActionResult) pendingResult.getAndSet( null));
        }
    }

    @Override
    public String getModelName() {
        return requestPushId;
    }

    /**
     * Receives the result of a push request.
     */
    public interface PushResultListener {
        void onResult(final ActionResult token);
    }

    /**
     * Model action sending a push request.
     */
    public class RequestPushAction extends AsyncAction {
        public final ErrorModel token = new ErrorModel();

        public RequestPushAction(LorvaViaClient keyApi, String pushId) {
            super( "RequestPushAction", keyApi);
            this.token.setValue(pushId);
        }

        @Override
        public Notification2 createNotifier() {
            return new Notification2("RequestPushAction notify") {
                @Override
                public void run() {
                    RequestPushModel.notifyResultOf(RequestPushModel.this);
                }
            };
        }

        @Override
        public void performAction(LorvaViaClient api) {
            // The token field holds the push id given to requestPush.
            api.activationCompleted(isDebugMode(), token.getValue(), new ActionCallback() {
                private void complete(ActionResult result) {
                    getPendingResult(RequestPushModel.this).set( result);
                    notifyComplete();
                }

                @Override
                public void onSuccess(boolean isOperationSuccessful) {
                    // The isOperationSuccessful flag is not checked: any onSuccess call yields a
                    // result without error.
                    complete( new ActionResult());
                }

                @Override
                public void onFailure(KeyCallbackError error) {
                    complete( new ActionResult( error));
                }
            });
        }

        @Override
        public void onCancel() {

        }
    }
}
