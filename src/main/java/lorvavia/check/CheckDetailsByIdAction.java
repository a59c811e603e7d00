package lorvavia.check;

import app.key.KeyErrorInfo;

import app.directdebit.TransactionRequestManager;
import app.lorvavia.LorvaViaModel;

import common.ErrorModel;
import common.TaggedLogger;

import lorvavia.impl.CheckImagesCallback;

import AlvoVik.CheckTransaction;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import tasks.NamedRunnable;

import text.AppLog;

/**
 * The Model action getting the information of a check transaction by transactionId
 */
public class CheckDetailsByIdAction extends LorvaViaModel.ModelAction {

    public final TaggedLogger logger;
    public final CheckDetailsListener listener;
    public final ErrorModel keyHolder;
    public final long instrumentId;

    /**
     * Initiates this instance of {@link CheckDetailsByIdAction}.
     *
     * @param client        a link to actual implementation of Client
     * @param instrumentId  initial set of data
     * @param keyHolder     initial set of data
     * @param bound         LorvaViaModel itself
     * @param listener      checkAction instance (used in notifier)
     */
    public CheckDetailsByIdAction(LorvaViaClient client,
                           long instrumentId,
                           ErrorModel keyHolder,
                           LorvaViaModel bound,
                           CheckDetailsListener listener) {

        super("LorvaViaCheckDetailsByIdGetterAction", client, bound);
        // listener must not be null, since its name builds the log tag.
        this.logger = new TaggedLogger(listener.getName() + " IBK:");
        this.listener = listener;
        this.instrumentId = instrumentId;
        this.keyHolder = keyHolder;

    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("LorvaViaCheckDetailsByIdGetterAction notify") {
            @Override
            public void run() {
                listener.onComplete();
            }
        };
    }

    @Override
    public void performAction(LorvaViaClient client) {

        logger.log("***LorvaViaCheckDetailsByIdGetterAction is started " + (keyHolder == null ? "without" : "with"), true);

        CheckImagesCallback callback = new CheckImagesCallback() {
            @Override
            public void onSuccess(CheckTransaction keyInfo,
                                  byte[] signature, byte[] challenge) {

                // The result is stored before logging and before the account message is sent.
                finish(new CheckDetailsResult(keyInfo, signature, challenge));
                logger.log("***LorvaViaCheckDetailsByIdGetterAction is succeeded " + (keyHolder == null ? "without" : "with"), true);

                // A message goes out only when an account holder was given.
                if (keyHolder != null) {
                    listener.onMessage(keyHolder.getAccountId());
                }
            }

            @Override
            public void onError(KeyCallbackError error) {
                finish(new CheckDetailsResult(error));
                logger.log("***LorvaViaCheckDetailsByIdGetterAction is failed " + (keyHolder == null ? "without" : "with"), true);
            }
        };

        boolean logInfo = AppLog.isExtLogEnabled();
        // Without a holder, only the id is sent; with a holder, its account id goes along too.
        if (keyHolder == null) {
            client.sendLongCallback(logInfo,instrumentId,callback);
        } else {
            client.sendIdRequest(logInfo, keyHolder.getAccountId(), instrumentId, callback);
        }
    }

    /**
     * Finishes the flow. Save the specified {@link CheckDetailsResult}.
     *
     * @param result the rising result
     */
    public final void finish(CheckDetailsResult result) {
        listener.setResult(result);
        notifyComplete();
    }

    public interface CheckDetailsListener extends LorvaViaModel.LogSink {

        String getName();

        /**
         * Called when the action has completed.
         */
        void onComplete();

        /**
         * Sets the result of the details request.
         *
         * @param result {@link CheckDetailsResult}
         */
        void setResult(CheckDetailsResult result);
    }

    /**
     * Holds either the success data or an error. On error, all three fields are null.
     */
    public static class CheckDetailsResult extends TransactionRequestManager.SessionErrorCallback {
        public final CheckTransaction keyInfo;
        public final byte[] signature;
        public final byte[] challenge;

        public CheckDetailsResult(CheckTransaction keyInfo, byte[] signature, byte[] challenge) {
            this.keyInfo = keyInfo;
            this.signature = signature;
            this.challenge = challenge;
        }

        public CheckDetailsResult(KeyCallbackError error) {
            super(error);
            keyInfo = null;
            this.signature = null;
            this.challenge = null;
        }

        public byte[] getChallenge() {
            return challenge;
        }

        public byte[] getSignature() {
            return signature;
        }

        public CheckTransaction getKeyInfo() {
            return keyInfo;
        }

        /** The check of the reply (its images are the two byte arrays: front, then back). */
        public CheckTransaction getCheck() {
            return keyInfo;
        }

        public byte[] getFrontImage() {
            return signature;
        }

        public byte[] getBackImage() {
            return challenge;
        }

    }
}
