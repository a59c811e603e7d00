package lorvavia.impl;

import AlvoVik.AccountSummary;
import AlvoVik.KeyCallbackError;

/** The accounts with pending direct debit requests. */
public interface IntCallback {
    void onAccounts(AccountSummary[] accounts);

    void onError(KeyCallbackError error);
}
