package lorvavia.impl;

import AlvoVik.DirectDebitRequest;
import AlvoVik.KeyCallbackError;

/** One direct debit request fetched by its id. */
public interface LongCallback {
    void onRequest(DirectDebitRequest request);

    void onError(KeyCallbackError error);
}
