/*
 * Holds the check-deposit state: scan accounts loaded from stored data, signature and challenge
 * bytes, check images, and the results of two server actions. depositCheck runs a
 * CheckDepositAction whose result waits in depositResultRef until it is pushed to the listener.
 * startPolling sends delayed handler messages, and each message runs a CheckGetResultAction. When
 * that action completes, pollDepositResult either schedules the next poll or, once resultRef holds
 * an outcome, delivers it and ends polling. Results that arrive while no listener is set stay
 * stored until setListener hands them over.
 */
package lorvavia.check;

import android.os.Handler;
import android.os.Message;

import app.compat.AndroidResources;
import app.directdebit.DirectDebitAccount;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;

import common.ErrorModel;
import common.TaggedLogger;

import lorvavia.impl.CheckScanAccount;
import lorvavia.impl.PlatformPreferences;

import app.alvonor.lorvavia.LorvaViaLabel;
import app.key.KeyLabel;

import AlvoVik.CheckScanHandler;

import AlvoVik.AccountSummary;
import AlvoVik.LorvaViaClient;

import res.StringIds;

import text.AppLog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The model supporting QR states from Deposit check switch.
 * <p>
 * Built-in Actions:
 * - {@link CheckDepositAction},
 * - {@link CheckGetResultAction}.
 */
public class LorvaViaCheckModel extends LorvaViaModel {

    /**
     * registerId's return value is the name getModelName reports.
     */
    public static final String modelName = registerId("CHECK");
    private static final int ACTIVATION_INFO_POLLING_MSG = 1;
    private static final int DEFAULT_INFO_POLLING_DELAY = 3000; // msec between polls
    private static final int INITIAL_INFO_POLLING_DELAY = 1000; // msec between early polls
    private static final int INITIAL_INFO_POLLING_PERIODS = 8; // number of early polling periods
    /**
     * Filled lazily by loadAccounts, and still null after loading when no scan accounts are
     * stored.
     */
    public DirectDebitAccount[] accounts;
    public final Handler handler = new ModelHandler();
    public ModelListener listener;
    /**
     * True only when every loaded account is enabled; also true when none are stored.
     */
    public boolean allActive;
    /**
     * Guards against a second polling loop; cleared when an outcome is delivered, when a poll
     * cannot start, or on cancel.
     */
    public boolean polling;
    public int retriesLeft;
    /**
     * Holds the deposit ActionResult until notifyDepositCheckResult takes it with getAndSet(null),
     * so it is delivered at most once.
     */
    public final AtomicReference depositResultRef;
    /**
     * Holds the polling outcome; a non-null value is what stops pollDepositResult from
     * rescheduling.
     */
    public final AtomicReference resultRef;
    public byte[] signature;
    public byte[] challenge;
    /** Compressed images of the check, kept while the screen is recreated. */
    public byte[] frontImage;
    public byte[] backImage;

    /** Checks an entered deposit amount: NaN (no amount), zero and negative amounts are invalid. */
    public interface AmountValidator {
        KeyLabel validate(double amount);
    }

    public LorvaViaCheckModel(ModelRegistry registry, String modelId) {
        super(registry, modelId);
        // Starts true so isAllActive reports true before any account is known.
        allActive = true;
        depositResultRef = new AtomicReference();
        resultRef = new AtomicReference();
    }

    /**
     * Deposits a check (LorvaViaCheckController.onPinResult): the PIN holder, the account id, the amount and the
     * compressed front and back images, in the order the deposit action hands them to the server call.
     */
    public boolean depositCheck(ErrorModel pin, String accountId,
                                double amount, byte[] front, byte[] back){
        startModelTransaction();

        // Returns false when setModelRunning does not start the action (another one is running).
        return setModelRunning(new CheckDepositAction(getKeyApi(), pin, accountId, amount, front, back, this, new CheckDepositAction.DepositCheckListener() {
            @Override
            public String getName(){
                return getModelName();
            }

            @Override
            public void onMessage(String message) {
                // CheckDepositAction sends the account id here on success.
                executeOnSelf(message, false);
            }

            @Override
            public void onComplete(){
                // Runs from the action's notifier after finish, so the result set just before is
                // already stored.
                notifyDepositCheckTask(LorvaViaCheckModel.this);
            }

            @Override
            public void setResult(ActionResult actionResult){
                // CheckDepositAction.finish calls setResult before notifyComplete, so this store
                // happens before onComplete reads it.
                getDepositResultRef(LorvaViaCheckModel.this).set(actionResult);
            }

        }));
    }

    public DirectDebitAccount[] getAccounts() {
        // When no accounts are stored, loadAccounts leaves the field null, so each call repeats
        // the lookup.
        if (accounts == null)
            loadAccounts();
        return accounts;
    }

    public byte[] getChallenge(){ return challenge; }

    public byte[] getSignature(){ return signature; }

    public boolean isDepositSupported(){
        return LorvaViaClient.canUseQrCode(getAccessor());
    }

    public void startPolling(){
        // Starts only on a started model with no loop running; otherwise it just logs.
        if (!getModelState().isStarted()) {
            logger.error("getDepositResult() is called on a not started model.");
        } else if (polling) {
            logger.error("getDepositResult() is already running.");
        } else {
            polling = true;
            retriesLeft = INITIAL_INFO_POLLING_PERIODS;
            // The first poll runs after 1000 ms; later delays are chosen in pollDepositResult.
            handler.sendEmptyMessageDelayed(ACTIVATION_INFO_POLLING_MSG, INITIAL_INFO_POLLING_DELAY);
        }
    }

    public final void requestDepositResult(){
        if(isPlatformReady()){
            // setModelRunning returns false when the action did not start; polling is then cleared
            // and the loop ends with no outcome.
            if(!setModelRunning(new CheckGetResultAction(getKeyApi(), LorvaViaCheckModel.this, new CheckGetResultAction.GetResultListener() {
                @Override
                public String getName(){
                    return getModelName();
                }

                @Override
                public void onComplete(){
                    // Each finished result action reports here, which either reschedules the next
                    // poll or delivers the stored outcome.
                    pollDepositResultTask(LorvaViaCheckModel.this);
                }

                @Override
                public void setResult(CheckGetResultAction.GetResultOutcome result){
                    onGetResultTask(LorvaViaCheckModel.this, result);
                }

            }))){
                logger.error("LorvaViaCheckModel.getDepositResultInternal() is not stared, " + "so another Action is running in" +
                        " the Model, but is impossible.  Something is not ok.");
                polling = false;
            }

        }else{
            logger.info("LorvaViaCheckModel.getDepositResultInternal() is called, but Model is already deactivated.");
            // A model that is no longer ready ends the loop without scheduling another poll.
            polling = false;
        }
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    /**
     * Starts a {@link CheckGetResultAction} on each {@link #ACTIVATION_INFO_POLLING_MSG} message.
     */
    public class ModelHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTIVATION_INFO_POLLING_MSG:
                    // Each polling message starts one result request. The no-argument Handler runs
                    // on the Looper of the thread that built the model.
                    requestDepositResultTask(LorvaViaCheckModel.this);
                    break;

                default:
                    getLogger(LorvaViaCheckModel.this).error("Unknown Message.what ( == " + msg.what + ") arrived " +
                            "to the handler in LorvaViaCheckModel.");
                    break;
            }
        }
    }

    /**
     * These static pass-throughs let the anonymous listeners and ModelHandler reach the model's
     * members.
     */
    public static AtomicReference getDepositResultRef(LorvaViaCheckModel model) {
        return model.depositResultRef;
    }

    public static void requestDepositResultTask(LorvaViaCheckModel model){
        model.requestDepositResult();
    }

    public static void notifyDepositCheckTask(LorvaViaCheckModel model){
        model.notifyDepositCheckResult();
    }

    public static void pollDepositResultTask(LorvaViaCheckModel model){
        model.pollDepositResult();
    }

    public static void onGetResultTask(LorvaViaCheckModel model, CheckGetResultAction.GetResultOutcome result){
        model.setDepositResult(result);
    }

    public static TaggedLogger getLogger(LorvaViaCheckModel model) {
        return model.logger;
    }

    @Override
    public void cancelPendingCallback() {
        // Drops any queued poll so no new request starts from the handler.
        handler.removeMessages(ACTIVATION_INFO_POLLING_MSG);
        polling = false;

        // drop the stored activation data
        signature = null;
        // Only the activation bytes are cleared; the front and back images are kept.
        challenge = null;

        super.cancelPendingCallback();
    }


    public byte[] getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(byte[] frontImage) {
        this.frontImage = frontImage;
    }

    public byte[] getBackImage() {
        return backImage;
    }

    public void setBackImage(byte[] backImage) {
        this.backImage = backImage;
    }

    public AmountValidator getAmountValidator() {
        // For example, NaN, infinite values, 0 and -5 give INVALID, while 12.5 gives NONE.
        return amount -> !Double.isNaN(amount) && !Double.isInfinite(amount) && amount > 0
                ? LorvaViaLabel.NONE : LorvaViaLabel.INVALID;
    }

    /** The disclaimer was reviewed on this device (CheckScanHandler.disclaimerReviewed sets the flag). */
    public boolean isDisclaimerAccepted() {
        PlatformPreferences storage = new PlatformPreferences();
        storage.setAccessor(getAccessor());
        // True only when the stored text equals "true"; a missing value compares as unequal and
        // gives false.
        return Boolean.TRUE.toString().equals(storage.getString("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED"));
    }

    public boolean reviewDisclaimer() {
        return CheckScanHandler.disclaimerReviewed(getAccessor());
    }

    public String getDisclaimer() {
        return getStatusMessage();
    }

    /** After the upload: polls for the scan result. */
    public void startGetResult() {
        startPolling();
    }

    public String getStatusMessage() {
        // Prefers stored disclaimer HTML and falls back to the bundled DEPOSIT_DISCLAIMER text
        // when none is stored.
        String result = LorvaViaClient.getStoredDisclaimerHtml(isDebugMode(), getAccessor());
        if (result == null) {
            result = AndroidResources.getString(StringIds.DEPOSIT_DISCLAIMER);
        }
        return result;
    }

    public final void loadAccounts() {
        boolean logInfo = AppLog.isExtLogEnabled();
        CheckScanAccount[] xcaps = LorvaViaClient.getStoredCheckScanAccounts(logInfo, getAccessor());
        if (xcaps != null) {
            accounts = new DirectDebitAccount[xcaps.length];
            // Reset before the AND loop, so an empty stored array leaves it true.
            allActive = true;
            for (int i = 0; i < accounts.length; i++) {
                CheckScanAccount xcap= xcaps[i];
                // A single disabled account makes allActive false.
                allActive &= xcap.enabled;
                AccountSummary account =
                    new AccountSummary(null, xcap.accountId, null, false,
                                       false, xcap.enabled, xcap.days, Integer.MAX_VALUE,null, null);

                accounts[i] = new DirectDebitAccount(account);
            }
        } else {
            accounts = null;
            // No stored accounts counts as all active.
            allActive = true;
        }
    }

    public boolean isAllActive() {
        if (accounts == null)
            loadAccounts();
        return allActive;
    }

    public final void notifyDepositCheckResult(){
        if(listener != null){
            // getAndSet(null) hands the result over and clears it, so a repeated call passes null
            // to the listener.
            listener.onDepositCheckResult((ActionResult)
                       depositResultRef.getAndSet(null));
        }else{
            // With no listener, the result stays stored and setListener delivers it later.
            if(depositResultRef.get() != null){
                logger.warn("notifyDepositCheckResult skipped due to missing listener" + getModelState());
            }
        }
    }

    public final void pollDepositResult(){
        if(resultRef.get() == null){
            // Post-decrement from 8 gives eight 1000 ms reschedules (values 8 down to 1), then
            // 3000 ms for every later poll.
            int delayMsec = (retriesLeft-- > 0)?INITIAL_INFO_POLLING_DELAY:DEFAULT_INFO_POLLING_DELAY;
            handler.sendEmptyMessageDelayed(ACTIVATION_INFO_POLLING_MSG, delayMsec);
        }else{
            // With no listener, the outcome stays in resultRef for setListener, and polling still
            // ends.
            if(listener != null){
                listener.onGetResult(
                  (CheckGetResultAction.GetResultOutcome)       resultRef.getAndSet(null));
            }
            polling = false;
        }
    }

    public void setListener(ModelListener listener){
        this.listener = listener;
        if(listener != null){
            // A newly attached listener first receives any stored deposit result.
            notifyDepositCheckResult();
            // Called even when nothing is stored, in which case the listener receives null.
            listener.onGetResult((CheckGetResultAction.GetResultOutcome)
                                         resultRef.getAndSet(null));
        }
    }

    /**
     * Setter.
     */
    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public final void setDepositResult(CheckGetResultAction.GetResultOutcome result){
        // A new outcome replaces any undelivered one, and the earlier outcome is discarded after
        // logging.
        CheckGetResultAction.GetResultOutcome prev = (CheckGetResultAction.GetResultOutcome) this.resultRef.getAndSet(result);
        if (prev != null) {
            logger.error("LorvaViaCheckGetResultAction called setResult(...) while result was not null" +
                    " in the model. It should not happen. Maybe getDepositResult() has been called multiple times. Please investigate.");
        }
    }

    /**
     * The listener to notify about events in the Model.
     */
    public interface ModelListener {

        void onDepositCheckResult(ActionResult actionResult);

        void onGetResult(CheckGetResultAction.GetResultOutcome outcome);
    }
}
