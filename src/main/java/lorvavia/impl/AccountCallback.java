package lorvavia.impl;

import AlvoVik.AccountSummary;
import AlvoVik.KeyCallbackError;

import java.util.ArrayList;

/** The account state the server reports after the device reported to it. */
public interface AccountCallback {
    void onAccountState(boolean isOperationSuccessful, ArrayList errorList, ArrayList futureErrorList,
                        boolean didUserHaveE2AStatus, boolean isHasOcaAccount, AccountSummary[] accountSummaryList,
                        boolean isOcaAccountExists, CheckScanAccount[] scanAccountList, String errorCode);

    void onFailure(KeyCallbackError error);
}
