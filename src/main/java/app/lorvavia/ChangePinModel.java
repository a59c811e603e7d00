/*
 * Runs a pin change on a background action and hands its outcome to a ConfigCallback. changePin
 * starts the model transaction and a ChangePinAction thread. The action calls the client's
 * changePin, stores an ActionResult in pendingResult and posts a notifier that calls
 * notifyListener. notifyListener takes the result out of pendingResult, so a result that arrives
 * before any listener waits until setListener is called.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import app.callback.ConfigCallback;

import common.ErrorModel;

import lorvavia.impl.ActionCallback;

import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

/** Model action for changing of the user's pin. */
public class ChangePinModel extends LorvaViaModel {
    /**
     * Registered when the class loads; registerId reports a second registration of the same id as
     * an error.
     */
    public static String changePinId = registerId( "CHP");
    public ConfigCallback listener;
    /**
     * Holds at most one undelivered ActionResult; a newer result replaces one that was not yet
     * taken.
     */
    public AtomicReference pendingResult = new AtomicReference();

    public ChangePinModel(ModelRegistry host, String id) {
        super(host, id);
    }

    public void setListener(final ConfigCallback newListener) {
        listener = newListener;
        // Delivering right away lets a listener attached after completion still get the stored
        // result.
        if( listener != null) { notifyListener(); }
    }

    public final void notifyListener() {
        if( listener != null) {
            // getAndSet hands each result to only one listener call; when nothing is pending the
            // listener receives null.
            ActionResult rs = (ActionResult)pendingResult.getAndSet( null);
            listener.onResult( rs);
        }
        else if( pendingResult.get() != null) {
            logger.info("notifyChangePinResultResult skipped due to missing listener" + getModelState());
        }
    }

    public void changePin(String currPin, String newPin, String confPin, String code) {
        startModelTransaction();

        ChangePinAction action = new ChangePinAction( getKeyApi(), currPin, newPin, confPin, code);
        action.start();
    }

    @Override
    public String getModelName() {
        return changePinId;
    }

    public class ChangePinAction extends AsyncAction {

        public final ErrorModel currentPin = new ErrorModel();
        public final ErrorModel newPin = new ErrorModel();
        public final ErrorModel confirmPin = new ErrorModel();
        public final ErrorModel authToken= new ErrorModel();

        public ChangePinAction(LorvaViaClient keyApi, String currPin, String newPin, String confPin, String authToken) {
            super("ChangePinAction", keyApi);

            this.currentPin.setValue(currPin);
            this.newPin.setValue(newPin);
            this.confirmPin.setValue(confPin);
            this.authToken.setValue(authToken);
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("ChangePinAction notify") {
                @Override
                public void run() {
                    ChangePinModel.this.notifyListener();
                }
            };
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void performAction(LorvaViaClient api) {
            logger.log("ChangePinAction started", true);
            // The callback may fire on another thread, so the result goes through the atomic
            // reference and reaches the listener through the posted notifier.
            api.changePin(isDebugMode(), currentPin.getValue(), newPin.getValue(), confirmPin.getValue(), authToken.getValue(), new ActionCallback() {
                private void complete(ActionResult result) {
                    pendingResult.set( result);
                    notifyComplete();
                }

                @Override
                public void onSuccess(boolean isOperationSuccessful) {
                    logger.log("ChangePinAction success() result=" + isOperationSuccessful, true);
                    complete( new ActionResult());
                    // After success a forced report to the server runs at once, with the auth
                    // token value as its model id.
                    executeNow( authToken.getValue(), logger );
                }

                @Override
                public void onFailure(KeyCallbackError error) {
                    logger.log("ChangePinAction fail() error=" + error, true);
                    complete( new ActionResult( error));
                }
            });
        }
    }
}
