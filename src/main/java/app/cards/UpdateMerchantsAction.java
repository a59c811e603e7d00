package app.cards;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.lorvavia.LorvaViaModel;

import utils.BaseLogger;

import lorvavia.impl.ActionCallback;

import tasks.Notification2;

import text.AppLog;

/**
 * Asks the key client to fetch the debit card merchants again; an approved update has replaced the
 * stored list (LorvaViaClient.getStoredDebitCardMerchants reads it).
 */
public class UpdateMerchantsAction extends LorvaViaModel.AsyncAction {

    private final BaseLogger logger;
    private final UpdateMerchantsListener listener;
    private UpdateMerchantsResult result;

    public interface UpdateMerchantsListener {
        void onResult(UpdateMerchantsResult result);
    }

    public UpdateMerchantsAction(LorvaViaClient keyApi, String modelName, UpdateMerchantsListener listener) {
        super("UpdateMerchantsAction", keyApi);
        this.listener = listener;
        logger = new BaseLogger(modelName + " IBK:");
    }

    /** createNotifier runs in the base constructor: the notifier reads the result only when it runs. */
    @Override
    protected Notification2 createNotifier() {
        return new Notification2("UpdateMerchantsAction notify") {
            @Override
            public void run() {
                listener.onResult(result);
            }
        };
    }

    @Override
    protected void performAction(final LorvaViaClient client) {
        client.updateDebitCardMerchants(AppLog.isExtLogEnabled(), new ActionCallback() {
            @Override
            public void onSuccess(boolean approved) {
                logger.log("***updateDebitCardMerchants() success; approved=" + approved);
                complete(new UpdateMerchantsResult(approved));
            }

            @Override
            public void onError(KeyCallbackError error) {
                logger.err("***updateDebitCardMerchants.fail(); error=" + error.getCode() + ':' + error.getDescription());
                complete(new UpdateMerchantsResult(error));
            }
        });
    }

    private void complete(UpdateMerchantsResult result) {
        this.result = result;
        notifyComplete();
    }

    public static class UpdateMerchantsResult extends LorvaViaModel.ActionResult {

        private final boolean approved;

        UpdateMerchantsResult(boolean approved) {
            this.approved = approved;
        }

        UpdateMerchantsResult(KeyCallbackError error) {
            super(error);
            approved = false;
        }

        /** Whether the server approved the update (the stored merchant list is then new). */
        public boolean getApproved() {
            return approved;
        }

        @Override
        public String toString() {
            return "UpdateMerchantsResult";
        }
    }
}
