package lorvavia.check;

import app.lorvavia.LorvaViaModel;

import common.AppSettings;
import common.TaggedLogger;

import lorvavia.impl.FlowResultCallback;
import lorvavia.impl.ResultEntry;

import AlvoVik.CheckTransaction;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import tasks.NamedRunnable;

/**
 * The Model action getting the result of a Deposit check.
 */
public class CheckGetResultAction extends LorvaViaModel.ModelAction {

    public final TaggedLogger logger;
    public final GetResultListener detailsAction;

    /**
     * Initiates this instance of {@link CheckGetResultAction}.
     *
     * @param client        a link to actual implementation of Client
     * @param bound         LorvaViaModel itself
     * @param detailsAction checkAction instance (used in notifier)
     */
    public CheckGetResultAction(LorvaViaClient client, LorvaViaModel bound, GetResultListener detailsAction) {
        super("LorvaViaCheckGetResultAction", client, bound);
        this.logger = new TaggedLogger(detailsAction.getName() + " IBK:");
        this.detailsAction = detailsAction;

    }

    /**
     * Creates a new instance of {@link NamedRunnable} that notifies the listener.
     */
    @Override
    public final NamedRunnable createNotifier() {
        return new NamedRunnable("LorvaViaCheckGetResultAction notify") {
            @Override
            public void run() {
                detailsAction.onComplete();
            }
        };
    }

    /**
     * Requests the result of the Deposit Check
     *
     * @param client {@link LorvaViaClient} on which the call is performed
     */
    @Override
    public void performAction(LorvaViaClient client) {
        logger.log("***" + "LorvaViaCheckGetResultAction" + " started***", true);

        boolean logInfo = AppSettings.getInstance().extLogEnabled();

        // Any of the callbacks may end the action. onSuccess, onError and onEntries store an
        // outcome before notifying; onComplete notifies without one.
        FlowResultCallback callback = new FlowResultCallback() {
            @Override
            public void onSuccess(CheckTransaction keyInfo) {
                finish(new GetResultOutcome(keyInfo));
            }

            @Override
            public void onError(KeyCallbackError error) {
                finish(new GetResultOutcome(error));
            }


            @Override
            public void onEntries(ResultEntry[] entries) {
                finish(new GetResultOutcome(entries));
            }

            @Override
            public void onComplete() {
                notifyComplete();
            }
        };

        client.processQrResult(logInfo, callback);
    }

    /**
     * Finishes the flow. Save the specified {@link GetResultOutcome}.
     *
     * @param result the rising result
     */
    public final void finish(GetResultOutcome result) {

        detailsAction.setResult(result);
        notifyComplete();
    }

    public interface GetResultListener {
        String getName();

        void onComplete();

        void setResult(GetResultOutcome result);
    }

    /**
     * Exactly one of deposit, entries or error is set, depending on the constructor used.
     */
    public static class GetResultOutcome extends LorvaViaModel.ActionResult {
        public final DepositDetails deposit;
        public final ResultEntry[] entries;


        public GetResultOutcome(CheckTransaction info) {
            // Built with a null debit account, so the deposit has no account attached.
            this.deposit = new DepositDetails(info, null);
            this.entries = null;
        }

        public GetResultOutcome(ResultEntry[] entries) {
            this.deposit = null;
            this.entries = entries;
        }

        public GetResultOutcome(KeyCallbackError error) {
            super(error);
            this.deposit = null;
            this.entries = null;
        }

        public DepositDetails getDeposit() {
            return deposit;
        }

        /**
         * Returns null when there are no entries; otherwise one name per entry, in the same order.
         */
        public String[] getNames() {
            String[] result = null;
            if (entries != null) {
                result = new String[entries.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = entries[i].name;
                }
            }
            return result;
        }
    }
}
