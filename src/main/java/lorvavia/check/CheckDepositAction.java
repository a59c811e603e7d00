package lorvavia.check;

import app.lorvavia.LorvaViaModel;

import common.AppSettings;
import common.ErrorModel;
import common.TaggedLogger;

import lorvavia.impl.ActivateCallback;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import tasks.NamedRunnable;

/**
 * The Model action supporting the Deposit Check.
 */
public class CheckDepositAction extends LorvaViaModel.ModelAction {

    public final TaggedLogger logger;
    public final DepositCheckListener listener;
    public final ErrorModel account;
    public final String currency;
    public final double amount;
    public final byte[] challenge;
    public final byte[] response;

    /**
     * Initiates this instance of {@link CheckDepositAction}.
     *
     * @param client    a link to actual implementation of Client
     * @param account   initial set of data
     * @param currency  initial set of data
     * @param amount    initial set of data
     * @param challenge initial set of data
     * @param response  initial set of data
     * @param bound     LorvaViaModel itself
     * @param listener  checkAction instance (used in notifier)
     */
    public CheckDepositAction(LorvaViaClient client,
                       ErrorModel account,
                       String currency,
                       double amount,
                       byte[] challenge,
                       byte[] response,
                       LorvaViaModel bound,
                       DepositCheckListener listener) {

        super("LorvaViaCheckDepositAction", client, bound);

        // listener must not be null, since its name is read here for the log tag.
        this.logger = new TaggedLogger(listener.getName() + " IBK:");
        this.listener = listener;
        this.account = account;
        this.currency = currency;
        this.amount = amount;
        this.challenge = challenge;
        this.response = response;
    }

    /**
     * Creates a new instance of {@link NamedRunnable} that notifies the listener.
     */
    @Override
    public final NamedRunnable createNotifier() {
        return new NamedRunnable("LorvaViaCheckDepositAction notify") {
            @Override
            public void run() {
                listener.onComplete();
            }
        };
    }

    /**
     * Performs the Deposit Check Action
     *
     * @param client {@link LorvaViaClient} on which the call is performed
     */
    @Override
    public void performAction(LorvaViaClient client) {
        logger.log("***" + "LorvaViaCheckDepositAction" + " started***", true);

        boolean logInfo = AppSettings.getInstance().extLogEnabled();

        // Both branches call finish, so the listener gets a result before notifyComplete runs.
        ActivateCallback callback = new ActivateCallback() {
            @Override
            public void onSuccess() {
                logger.log("***" + "LorvaViaCheckDepositAction" + " success***", true);
                // The result is stored before onMessage, so message handlers already see the
                // outcome.
                finish(new LorvaViaModel.ActionResult());
                // account must not be null on success, since its id is reported here; the error
                // path does not read it.
                listener.onMessage(account.getAccountId());
            }

            @Override
            public void onError(KeyCallbackError error) {
                logger.error("***LorvaViaCheckDepositAction failed*** error: " + error);
                finish(new LorvaViaModel.ActionResult(error));
            }
        };

        // account is dereferenced here too, so a null account fails before the request is sent.
        client.startQrActivationWithKeys(logInfo, account.getAccountId(), currency, amount, challenge, response, callback);
    }

    /**
     * Finishes the flow. Save the specified {@link LorvaViaModel.ActionResult}.
     *
     * @param actionResult the rising result
     */
    public final void finish(LorvaViaModel.ActionResult actionResult) {

        listener.setResult(actionResult);
        notifyComplete();
    }

    public interface DepositCheckListener extends LorvaViaModel.LogSink {
        void onComplete();

        String getName();

        void setResult(LorvaViaModel.ActionResult actionResult);
    }
}
