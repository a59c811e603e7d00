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

    @Override
    public void onFailure(KeyCallbackError keyCallbackError) {
        MessageUtils.logError("reportToServer.fail() error=" + keyCallbackError);
        DebugMenu.dispatchContextMessage(finishCallback
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer,
                finishCallback
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer.outer.outer
                        .outer.activity,
                "reportToServer.fail() error=" + keyCallbackError, Toast.LENGTH_LONG);
    }

    @Override
    public void onAccountState(boolean hasAssociatedDebitCard, ArrayList arrayList, ArrayList debitCardMerchants, boolean a, boolean b,
                               AccountSummary[] accountSummaries, boolean isBlocked, CheckScanAccount[] checkScanAccounts, String lex) {
        MessageUtils.logError("reportToServer.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard);
        MessageUtils.logError(" debitCards=" + arrayList);
        MessageUtils.logError(" debitCardMerchants=" + debitCardMerchants);
        DebugMenu.dispatchContextMessage(finishCallback
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer,
                finishCallback
                        .outer.outer.outer.outer.outer
                        .outer.outer.outer.outer.outer
                        .outer.activity,
                "Recovery DONE", Toast.LENGTH_LONG);
    }
}
