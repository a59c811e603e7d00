/*
 * Asynchronous action that asks the client for the spendable balance of a debit card and turns the
 * reply into a HowMuchCanISpendResult. performAction builds a BalanceCallback whose success and
 * error branches each build a result, hand it to the listener's onResult and then call
 * notifyComplete; the notifier later runs the listener's onNotified. Two static switches can
 * replace the real outcome: simulateError turns a success into an error result, and simulateOk
 * turns an error into a fixed success. Both switches are shared by every instance.
 */
package app.cards;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import app.lorvavia.LorvaViaModel;

import lorvavia.impl.BalanceCallback;

import common.ErrorModel;
import common.TaggedLogger;

import tasks.Notification2;

import text.AppLog;

import utils.SimulationState;

public class HowMuchCanISpendAction extends LorvaViaModel.AsyncAction {

    public static final SimulationState spendLogTag = new SimulationState("Allow HowMuchCanISpend", Boolean.TRUE);
    /**
     * Checked only in onError; when set, any error is replaced by a success of 99999 USD stamped
     * with the current time.
     */
    public static boolean simulateOk = false;//by default use the real one
    /**
     * Checked only in onSuccess; when set, the real balance is discarded and an error result built
     * from KeyCallbackError.ERROR is reported instead, with no message to the listener.
     */
    public static boolean simulateError = false;//by default use the real one

    private final TaggedLogger logger;
    private final HowMuchCanISpendListener listener;
    private final String cardId;
    /**
     * Wraps the amount string passed to the constructor; its value is sent as the request argument
     * and echoed to the listener's onMessage after a real success.
     */
    private final ErrorModel amountRequest;

    public interface HowMuchCanISpendListener extends LorvaViaModel.LogSink {
        void onResult(HowMuchCanISpendResult result);

        String getCardId();

        void onNotified();
    }

    public HowMuchCanISpendAction(LorvaViaClient keyApi, String cardId, String amount, HowMuchCanISpendListener listener) {
        super("HowMuchCanISpendAction", keyApi);
        this.cardId = cardId;
        amountRequest = new ErrorModel(amount);
        this.listener = listener;
        logger = new TaggedLogger(listener.getCardId() + " IBK:");
    }

    @Override
    protected Notification2 createNotifier() {
        return new Notification2("HowMuchCanISpendAction notify") {
            @Override
            public void run() {
                listener.onNotified();
            }
        };
    }

    @Override
    protected void performAction(final LorvaViaClient client) {

        BalanceCallback callback = new BalanceCallback() {
            @Override
            public void onSuccess(int availableAmount, String currencyCode, long timestampMillis) {
                logger.log("***checkDCBalance() success");
                if (simulateError) {
                    logger.err("simulating error Response");
                    complete(new HowMuchCanISpendResult(KeyCallbackError.ERROR));
                } else {
                    complete(new HowMuchCanISpendResult(availableAmount, currencyCode, timestampMillis));
                    listener.onMessage(amountRequest.getValue());
                }
            }

            @Override
            public void onError(KeyCallbackError error) {
                logger.err("***checkDCBalance.fail(); error=" + error.getCode() + ':' + error.getDescription());
                if (simulateOk) {
                    logger.err("simulating Ok Response");
                    complete(new HowMuchCanISpendResult(99999, "USD", System.currentTimeMillis()));
                } else {
                    complete(new HowMuchCanISpendResult(error));
                }
            }

            private void complete(HowMuchCanISpendResult result) {
                listener.onResult(result);
                notifyComplete();
            }
        };
        // The client gets the amount value, the card id, a null argument and the callback; this
        // action completes only through the callback's complete method.
        client.updateDebitCardPin(AppLog.isExtLogEnabled(), amountRequest.getValue(), cardId, null, callback);
    }

    public static class HowMuchCanISpendResult extends LorvaViaModel.ActionResult {

        private final String summary;
        private final long timestamp;

        HowMuchCanISpendResult(int availableAmount, String currencyCode, long timestampMillis) {
            timestamp = timestampMillis;
            // Example: availableAmount 1250 with currencyCode "EUR" gives the summary "EUR 1250";
            // the char ' ' is appended as a space because the left operand is already a String.
            summary = currencyCode + ' ' + availableAmount;
        }

        HowMuchCanISpendResult(KeyCallbackError error) {
            super(error);
            summary = null;
            // A null summary and a timestamp of -1 mark the error result.
            timestamp = -1;
        }

        public String getSummary() {
            return summary;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return "HowMuchCanISpendResult";
        }
    }
}
