package lorvavia.impl;

import AlvoVik.CheckTransaction;

/**
 * Result of the cheque scan details request: the scanned check, "still pending", or the scan
 * errors the server listed (errors of the call itself through onError).
 */
public interface CheckScanDetailsCallback extends AllowedFeatures {

    void onCheckDetails(CheckTransaction check);

    void onPending();

    void onCheckScanErrors(CheckScanError[] errors);
}
