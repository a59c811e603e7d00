package lorvavia.impl;

import AlvoVik.KeyCallbackError;
import text.AppLog;

/**
 * Whether the user may recover the authenticator on this device. The client calls onChecked /
 * onFail; implementers override those or onEligibilityResult / onEligibilityFail.
 */
public interface RecoveryEligibility {
    default void onChecked(boolean recoveryEligible, boolean processedByStandaloneApp) {
        onEligibilityResult(recoveryEligible, processedByStandaloneApp);
    }

    default void onFail(KeyCallbackError error) {
        onEligibilityFail(error);
    }

    default void onEligibilityResult(boolean eligible, boolean fromStandAlone) {
        AppLog.logWithFlag("recovery eligibility: " + eligible + " (standalone " + fromStandAlone + ")", true);
    }

    default void onEligibilityFail(KeyCallbackError error) {
        AppLog.error("recovery eligibility check failed: " + error);
    }
}
