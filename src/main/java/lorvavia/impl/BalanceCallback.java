package lorvavia.impl;

import AlvoVik.KeyCallbackError;

/** How much the debit card can spend now. */
public interface BalanceCallback {
    void onSuccess(int availableAmount, String currencyCode, long timestampMillis);

    void onError(KeyCallbackError error);
}
