/*
 * Runs a customer verification on a background action and delivers the outcome to a
 * ResultListener. verify starts the model transaction and builds a CustomerVerificationAction from
 * its four arguments. The action calls custVerify2, stores an ActionResult in pendingResult and
 * posts a notifier that calls notifyListener. On success it also queues a report to the server as
 * this model's pending callback, which runs only when cancelPendingCallback is later called.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import common.ErrorModel;

import lorvavia.impl.ActionCallback;

import java.util.concurrent.atomic.AtomicReference;

import tasks.Notification2;

/** Model action for verifying the user's information. */
public class CustomerVerificationModel extends LorvaViaModel {
    public static final String customerVerificationId = registerId( "CV");
    public ResultListener listener;
    public AtomicReference pendingResult = new AtomicReference();

    public CustomerVerificationModel(ModelRegistry host, String id) {
        super( host, id);
    }

    public void verify(String enterCode, String startDate, String issueNumber, String pollingId) {
        startModelTransaction();
        // The arguments map by position onto the action's fields: enterCode into currentPin,
        // startDate into newPin, issueNumber into confirmPin and pollingId into authToken.
        CustomerVerificationAction action = new CustomerVerificationAction(getKeyApi(), enterCode, startDate, issueNumber, pollingId);
        action.start();
    }

    public void setListener(final ResultListener listener) {
        this.listener = listener;
        if( this.listener != null) {
            // A result stored before a listener was set is delivered now; with nothing stored the
            // listener receives null.
            notifyListener();
        }
    }

    public final void notifyListener() {
        if( listener != null) {
            // The pending result is taken and cleared in one step, so each result reaches the
            // listener once.
            ActionResult rs = (ActionResult)pendingResult.getAndSet( null);
            listener.onResult( rs);
        }
        else if( pendingResult.get() != null) {
            // Without a listener the result stays stored until setListener is called.
            logger.info("notifyCustomerVerificationResultResult skipped due to missing listener" + getModelState());
        }
    }

    @Override
    public String getModelName() {
        return customerVerificationId;
    }

    public interface ResultListener {
        void onResult(final ActionResult result);
    }

    public class CustomerVerificationAction extends AsyncAction {

        public final ErrorModel currentPin = new ErrorModel();
        public final ErrorModel newPin = new ErrorModel();
        public final ErrorModel confirmPin = new ErrorModel();
        public final ErrorModel authToken = new ErrorModel();

        public CustomerVerificationAction(LorvaViaClient keyApi, String curPin, String newPin, String confPin, String authToken) {
            super("CustomerVerificationAction", keyApi);

            this.currentPin.setValue(curPin);
            this.newPin.setValue(newPin);
            this.confirmPin.setValue(confPin);
            this.authToken.setValue(authToken);
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("CustomerVerificationAction notify") {
                @Override
                public void run() {
                    CustomerVerificationModel.this.notifyListener();
                }
            };
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void performAction(LorvaViaClient api) {
            logger.log("CustomerVerificationAction started", true);

            // The values are read on the action thread into finals so the anonymous callback can
            // capture them; the value held in currentPin is sent as the username.
            final String username = currentPin.getValue();
            final String newPin = this.newPin.getValue();
            final String confirmPin = this.confirmPin.getValue();
            final String authToken = this.authToken.getValue();

            api.custVerify2(isDebugMode(), username, newPin, confirmPin, authToken, new ActionCallback() {
                private void complete(ActionResult result) {
                    pendingResult.set( result);
                    notifyComplete();
                }

                @Override
                public void onSuccess(boolean isOperationSuccessful) {
                    logger.log("***customerVerification() success***  result=" + isOperationSuccessful, true);
                    complete( new ActionResult());
                    // Unlike the pin change, the report does not run now: executeOnSelf stores it,
                    // unforced and with the username as model id, as this model's pending
                    // callback, replacing any earlier one.
                    executeOnSelf( username, false);
                }

                @Override
                public void onFailure(KeyCallbackError error) {
                    logger.log("***customerVerification fail() error=" + error, true);
                    complete( new ActionResult( error));
                }
            });
        }
    }
}
