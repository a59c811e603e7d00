package app.cards;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.lorvavia.LorvaViaModel;

import utils.BaseLogger;

import lorvavia.impl.BalanceCallback;

import tasks.Notification2;

import text.AppLog;

/**
 * Asks the key client to pre-authorize a debit card payment of the given amount through the named
 * gateway; the answer carries the authorized amount, its currency and the authorization time.
 */
public class PreauthorizeAction extends LorvaViaModel.AsyncAction {

    private final BaseLogger logger;
    private final PreauthorizeListener listener;
    private final String gatewayName;
    private final PaymentInfo payment;
    private final String amount;

    public interface PreauthorizeListener extends LorvaViaModel.LogSink {
        String getLogPrefix();

        void onResult(PreauthorizeResult result);

        void onNotified();
    }

    public PreauthorizeAction(LorvaViaClient keyApi, String gatewayName, PaymentInfo payment, String amount,
                              PreauthorizeListener listener) {
        super("PreauthorizeAction", keyApi);
        this.gatewayName = gatewayName;
        this.payment = payment;
        this.amount = amount;
        this.listener = listener;
        logger = new BaseLogger(listener.getLogPrefix() + " IBK:");
    }

    @Override
    protected Notification2 createNotifier() {
        return new Notification2("PreauthorizeAction notify") {
            @Override
            public void run() {
                listener.onNotified();
            }
        };
    }

    @Override
    protected void performAction(final LorvaViaClient client) {
        client.preauthorizeDebitCard(AppLog.isExtLogEnabled(), gatewayName, payment.getPaymentType(),
                payment.getToken(), payment.getLabel(), payment.getMemo(), amount, new BalanceCallback() {
            @Override
            public void onSuccess(int authorizedAmount, String currencyCode, long timestampMillis) {
                logger.log("***preauthorizeDebitCard() success");
                complete(new PreauthorizeResult(authorizedAmount, currencyCode, timestampMillis));
                listener.onMessage("preauthorizeDebitCard() success; amount=" + currencyCode + ' ' + authorizedAmount);
            }

            @Override
            public void onError(KeyCallbackError error) {
                logger.err("***preauthorizeDebitCard.fail(); error=" + error.getCode() + ':' + error.getDescription());
                complete(new PreauthorizeResult(error));
            }

            // The result is stored before the notifier runs.
            private void complete(PreauthorizeResult result) {
                listener.onResult(result);
                notifyComplete();
            }
        });
    }

    public static class PreauthorizeResult extends LorvaViaModel.ActionResult {

        private final int amount;
        private final String currency;
        private final long authTime;

        PreauthorizeResult(int amount, String currency, long authTime) {
            this.amount = amount;
            this.currency = currency;
            this.authTime = authTime;
        }

        PreauthorizeResult(KeyCallbackError error) {
            super(error);
            amount = 0;
            currency = null;
            // -1 marks that no authorization took place.
            authTime = -1;
        }

        public int getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        /** When the payment was authorized (ms since the epoch). */
        public long getAuthTime() {
            return authTime;
        }

        @Override
        public String toString() {
            return "PreauthorizeResult";
        }
    }
}
