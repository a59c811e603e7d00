/*
 * Last callback of the account-recovery chain. It receives either the server's account state or an
 * error, logs it, and shows "Recovery DONE" or the error as a long message. Both paths report
 * through the debug menu and activity held by the CheckEligibilityTask that began the recovery.
 * That task is reached by walking back through the chain of callback objects, each of which holds
 * its predecessor.
 */
package app.activity.base;

import android.widget.Toast;

import java.util.ArrayList;

import AlvoVik.AccountSummary;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.AccountCallback;
import lorvavia.impl.CheckScanAccount;

import utils.MessageUtils;

public class ReportToServerCallback implements AccountCallback {
    public final FinishRecoveryCallback finishCallback;

    public ReportToServerCallback(final FinishRecoveryCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    /** The eligibility check that started the recovery (reached as FinishRecoveryCallback reaches it). */
    private CheckEligibilityTask checkTask() {
        // Every link is read again on each call, and a null anywhere along the walk makes the call
        // throw NullPointerException.
        return finishCallback.runnable.task.smsPinPrompt.smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask;
    }

    @Override
    public void onFailure(KeyCallbackError keyCallbackError) {
        MessageUtils.logError("reportToServer.fail() error=" + keyCallbackError);
        // checkTask() runs twice here: once for the debug menu and once for the activity.
        DebugMenu.dispatchContextMessage(checkTask().recoverAction.debugMenu, checkTask().activity,
                "reportToServer.fail() error=" + keyCallbackError, Toast.LENGTH_LONG);
    }

    @Override
    public void onAccountState(boolean hasAssociatedDebitCard, ArrayList arrayList, ArrayList debitCardMerchants, boolean a, boolean b,
                               AccountSummary[] accountSummaries, boolean isBlocked, CheckScanAccount[] checkScanAccounts, String lex) {
        // Only the debit-card flag and the two card lists are logged; the other arguments are not
        // used.
        MessageUtils.logError("reportToServer.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard);
        MessageUtils.logError(" debitCards=" + arrayList);
        MessageUtils.logError(" debitCardMerchants=" + debitCardMerchants);
        DebugMenu.dispatchContextMessage(checkTask().recoverAction.debugMenu, checkTask().activity,
                "Recovery DONE", Toast.LENGTH_LONG);
    }
}
