package lorvavia.impl;

import AlvoVik.CheckTransaction;
import AlvoVik.KeyCallbackError;


/** The results of cheque deposits: one transaction, a list of entries, then the end. */
public interface FlowResultCallback {
    void onSuccess(CheckTransaction keyInfo);

    void onEntries(ResultEntry[] entries);

    void onComplete();

    void onError(KeyCallbackError error);
}
