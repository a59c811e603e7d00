/*
 * Asynchronous action that asks the client to lock or unlock a debit card and reports the outcome.
 * performAction sends the password, card id and lock flag. Both the success callback and the error
 * callback build a DisableEnableCardResult, pass it to the listener's onResult and then call
 * notifyComplete. The notifier from createNotifier later runs the listener's onNotified, which is
 * where the owner delivers the stored result.
 */
package app.cards;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import app.lorvavia.LorvaViaModel;

import lorvavia.impl.ActionCallback;

import common.ErrorModel;

import tasks.Notification2;

import text.AppLog;

import utils.BaseLogger;

public class DisableEnableCardAction extends LorvaViaModel.AsyncAction {

    private final BaseLogger logger;
    private final DisableEnableCardListener listener;
    private final boolean lock;
    /**
     * Holds the password; it is read back with getValue only when the request is sent.
     */
    private final ErrorModel lockRequest = new ErrorModel();
    private final String cardId;

    interface DisableEnableCardListener extends LorvaViaModel.LogSink {
        void onResult(DisableEnableCardResult result);

        String getNotifyText();

        void onNotified();
    }

    DisableEnableCardAction(LorvaViaClient keyApi, String cardId, String password, boolean lock, DisableEnableCardListener listener) {
        super("DisableEnableCardAction", keyApi);
        this.lock = lock;
        this.cardId = cardId;
        lockRequest.setValue(password);
        this.listener = listener;
        // The logger prefix comes from the listener, so the listener must be non-null and answer
        // getNotifyText during construction.
        logger = new BaseLogger(listener.getNotifyText() + " IBK:");
    }

    @Override
    protected Notification2 createNotifier() {
        return new Notification2("DisableEnableCardAction notify") {
            @Override
            public void run() {
                listener.onNotified();
            }
        };
    }

    @Override
    protected void performAction(final LorvaViaClient client) {
        client.debitCardLockOrUnlock(AppLog.isExtLogEnabled(), lockRequest.getValue(), cardId, lock, new ActionCallback() {
            @Override
            public void onSuccess(boolean status) {
                logger.log("***debitCardLockOrUnlock() success; result=" + status);
                complete(new DisableEnableCardResult(cardId, lock));
                // The success message is sent after complete, so the result is already stored when
                // the message is logged.
                listener.onMessage("debitCardLockOrUnlock() success; lock=" + lock);
            }

            @Override
            public void onError(KeyCallbackError error) {
                logger.err("***debitCardLockOrUnlock.fail(); error=" + error.getCode() + ':' + error.getDescription());
                complete(new DisableEnableCardResult(error));
            }

            // Stores the result through the listener before notifyComplete, so the result is
            // already in place when the notification follows.
            private void complete(DisableEnableCardResult result) {
                listener.onResult(result);
                notifyComplete();
            }

        });
    }

    public static class DisableEnableCardResult extends LorvaViaModel.ActionResult {

        private final boolean locked;
        private final String cardId;

        DisableEnableCardResult(String cardId, boolean locked) {
            this.cardId = cardId;
            this.locked = locked;
        }

        /**
         * Failure result: carries the error through the superclass, with a null card id and locked
         * set to false.
         */
        DisableEnableCardResult(KeyCallbackError error) {
            super(error);
            cardId = null;
            locked = false;
        }

        public boolean isLocked() {
            return locked;
        }

    }

}
