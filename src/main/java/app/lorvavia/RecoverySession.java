/*
 * Base for two-step recovery sessions against the key client. updateValue opens a model
 * transaction and starts the subclass-built StartRecoveryAction, and updateField starts the
 * subclass-built FinishRecoveryAction. Each action stores its outcome in startResultRef or
 * finishResultRef before signalling completion, and its notifier forwards that outcome to the
 * ActivateListener. applyResult registers the listener and flushes both references, so outcomes
 * that arrived without a listener are delivered then. Subclasses choose the client call of the
 * start step through a RecoveryCall.
 */
package app.lorvavia;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import common.ErrorModel;

import lorvavia.impl.ActionCallback;

import java.util.concurrent.atomic.AtomicReference;

import orders.listeners.ActivateListener;

import tasks.Notification2;

public abstract class RecoverySession extends LorvaViaAccountModel {


    public abstract class FinishRecoveryAction extends LorvaViaModel.AsyncAction {
        /**
         * The id and code sit in holders and are read only when performAction runs.
         */
        public final ErrorModel recoveryId = new ErrorModel();
        public final ErrorModel recoveryCode = new ErrorModel();

        public FinishRecoveryAction(LorvaViaClient lorvaViaClient, String id, String code) {
            super("FinishRecoveryAction", lorvaViaClient);

            recoveryId.set(id);
            recoveryCode.set(code);
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("FinishRecoveryAction notify") {@Override public void run() { dispatchFinishResult(); }};
        }

        @Override
        public void performAction(LorvaViaClient lorvaViaClient) {
            logger.info("FinishRecoveryAction started", true);

            String id = recoveryId.get();
            String code = recoveryCode.get();

            ActionCallback actionCallback = new ActionCallback()
            {
                @Override
                public void onSuccess(boolean result) {
                    logger.info("finishRecovery.success() result=" + result, true);

                    // On success onCancel runs before the result is stored, and executeNow gets
                    // the recovery code only after completion has been signalled.
                    onCancel();

                    storeAndFinish(new ActionResult());
                    LorvaViaModel.executeNow(recoveryCode.get(), logger);
                }

                @Override
                public void onFail(KeyCallbackError error) {
                    logger.error("finishRecovery fail: " + error);

                    // A failure is wrapped in a LoginResult carrying the client error, while
                    // success stores a plain ActionResult with none.
                    storeAndFinish( new EnableUserModel.LoginResult(error) );
                }

                // One helper keeps store-then-notify order for both outcomes, so finishResultRef
                // is filled before completion is signalled.
                private void storeAndFinish(ActionResult result) {
                    finishResultRef.set(result);
                    notifyComplete();
                }
            };

            lorvaViaClient.finishRecovery2(
                    LorvaViaModel.isDebugMode(),  id, code, actionCallback);

        }
    }


    public class StartRecoveryAction extends LorvaViaModel.AsyncAction {

        public final ErrorModel startId = new ErrorModel();
        public final ErrorModel startCode = new ErrorModel();
        /**
         * The client call comes in as a RecoveryCall, which is how the local and remote sessions
         * share this action.
         */
        public final RecoveryCall recoveryCall;

        public StartRecoveryAction(LorvaViaClient lorvaViaClient, RecoveryCall recoveryCall, String id, String code) {
            super("StartRecoveryAction", lorvaViaClient);

            this.recoveryCall = recoveryCall;
            startId.set(id);
            startCode.set(code);
        }

        @Override
        public final Notification2 createNotifier() {
            return new Notification2("StartRecoveryAction notify") {@Override public void run() { dispatchStartResult(); }};
        }

        @Override
        public void performAction(LorvaViaClient lorvaViaClient) {
            logger.info("StartRecoveryAction started", true);

            String id = startId.get();
            String code = startCode.get();

            ActionCallback actionCallback = new ActionCallback()
            {
                @Override
                public void onSuccess(boolean result) {
                    logger.info("startRecovery.success() result=" + result, true);

                    startResultRef.set(new ActionResult());
                    notifyComplete();
                }

                @Override
                public void onFail(KeyCallbackError error) {
                    logger.error("startRecovery fail: " + error);

                    startResultRef.set(new EnableUserModel.LoginResult(error));
                    notifyComplete();
                }
            };

            // The id and code were read from their holders just above, at run time rather than in
            // the constructor.
            recoveryCall.invoke(lorvaViaClient, id, code, actionCallback);
        }
    }


    public RecoverySession(ModelRegistry context, String id) { super(context, id); }

    public interface RecoveryCall {
        void invoke(LorvaViaClient api, String id, String code, ActionCallback actionCallback);
    }


    public abstract StartRecoveryAction createStartAction(String recoveryId, String recoveryCode);
    public abstract FinishRecoveryAction createFinishAction(LorvaViaClient lorvaViaClient, String recoveryId, String recoveryCode);

    /**
     * Each reference holds at most one undelivered outcome; a newer outcome overwrites an older
     * one not yet delivered.
     */
    public final AtomicReference<ActionResult> startResultRef = new AtomicReference<>();
    public final AtomicReference<ActionResult> finishResultRef = new AtomicReference<>();

    @Override
    public void applyResult(ActivateListener listener) {
        if(isPlatformNotReady()) {
            logger.error("Attempt to register to deactivated model!" + getModelState());
            return;
        }

        this.listener = listener;
        if(this.listener != null) {
            // Both dispatchers run on registration even when nothing is pending, so the listener
            // may receive onStartRecovery(null) and onFinishRecovery(null).
            dispatchStartResult();
            dispatchFinishResult();
        }
    }

    public final void dispatchStartResult() {
        if(listener != null) {
            // getAndSet(null) hands each stored outcome over once; without a listener the outcome
            // stays for applyResult.
            listener.onStartRecovery(startResultRef.getAndSet(null));
        } else {
            if(startResultRef.get() != null)
                logger.info("StartRecovery result notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }

    public final void dispatchFinishResult() {
        if(listener != null) {
            listener.onFinishRecovery(finishResultRef.getAndSet(null));
        } else {
            if(finishResultRef.get() != null)
                logger.info("FinishRecovery result notification skipped due to missing listener."
                        + getModelState(), true);
        }
    }

    public ActivateListener listener;


    @Override
    public void updateValue(String recoveryId, String recoveryCode) {
        // Only the start step opens a model transaction; updateField starts the finish step
        // without one.
        startModelTransaction();
        createStartAction(recoveryId, recoveryCode).start();
    }

    @Override
    public void updateField(String recoveryId, String recoveryCode) {
        createFinishAction(getKeyApi(), recoveryId, recoveryCode).start();
    }

}
