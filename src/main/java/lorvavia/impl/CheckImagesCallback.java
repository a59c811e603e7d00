package lorvavia.impl;

import AlvoVik.CheckTransaction;
import AlvoVik.KeyCallbackError;

/** A deposited cheque with the signature and challenge of its images. */
public interface CheckImagesCallback {
    void onSuccess(CheckTransaction keyInfo, byte[] signature, byte[] challenge);

    void onError(KeyCallbackError error);
}
