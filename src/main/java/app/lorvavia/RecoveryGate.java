/*
 * Static gate that decides whether execution is blocked for recovery. checkRecoveryIfNeeded starts
 * a RecoveryCheckThread that asks the client for recovery eligibility and waits up to three
 * seconds on a lock shared with that thread. The thread's callbacks record the outcome in the
 * static recoveryChecked and recoveryPossible flags and notify the lock, and isRecoveryBlocked
 * combines those flags with whether the key API is enabled. refreshUuidState separately marks a
 * UUID change in the recovery store when no key is stored and the client reports the UUID as
 * unregistered.
 */
package app.lorvavia;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import common.AppSettings;
import common.RecoveryStore;
import common.TaggedLogger;

import lorvavia.impl.RecoveryEligibility;

import java.util.concurrent.TimeUnit;

public abstract class RecoveryGate {

    public static final TaggedLogger keyLogger = new TaggedLogger("KeyRMM");
    public static TaggedLogger getLog() { return keyLogger; };

    public static boolean enabled = true;
    public static boolean recoveryChecked = false;
    public static boolean recoveryPossible = false;
    public static boolean isRecoveryPossible() { return recoveryPossible; }


    public static void setRecoveryChecked(boolean checked) {
        recoveryChecked = checked;
    }

    public static void setRecoveryPossible(boolean possible) {
        recoveryPossible = possible;
    }

    public static boolean isRecoveryNeeded() {
        return needsRecovery();
    }


    public static boolean needsRecovery() {
        // Either a recovery request in the config or a pending recovery in storage counts; in this
        // class the result only decides whether debug lines are logged.
        return AppSettings.config().isRecoveryRequested() || getStorage().isRecoveryPending();
    }


    /**
     * Checks if Recovery Flow should be performed at this time
     *  (starts the server-side recovery eligibility check if it has not been done yet
     *   and waits for its results up to the timeout)
     *
     * @return TRUE if the eligibility check has been run by this call
     */
    public static boolean checkRecoveryIfNeeded() {

        if(needsRecovery()) {
            getLog().debug("checkRecoveryIfNeeded()");
        }

        // With the key API enabled no eligibility check is made and the method returns false.
        boolean inLocalMode = LorvaViaModel.isKeyApiEnabled();

        String debugInfo = "";
        boolean isBlock = false;

        if (!inLocalMode) {

            if (!recoveryChecked) {

                // A new lock per call is shared only with the thread started here, so callbacks of
                // an earlier check thread notify a different lock.
                final Object lock = new Object();

                RecoveryCheckThread verify = new RecoveryCheckThread(lock);
                // The thread starts before this method takes the lock, so its callback may finish
                // first; testing recoveryChecked inside the synchronized block avoids waiting the
                // full timeout for a notify that already happened.
                verify.start();

                final int timeOut = 3000; // 3 seconds

                synchronized (lock) {
                    try {
                        if (!recoveryChecked) {
                            // wait releases the lock so the callback can take it and notify; an
                            // interrupt or the timeout ends the wait the same way.
                            lock.wait(timeOut);
                        }
                    } catch (InterruptedException ignored) {
                    }

                    if (recoveryChecked) {
                        debugInfo = "checkRecoveryEligibility done quickly";
                    } else {
                        // On timeout recoveryChecked stays false; the thread still records the
                        // late answer, and a call made before then starts another check thread.
                        debugInfo = "checkRecoveryEligibility takes too much time - ignoring results for now";
                    }
                    // isBlock is true whenever a check thread was started, whether or not it
                    // answered in time.
                    isBlock = true;
                }

            } else {
                debugInfo = "recoveryChecked";
            }
        } else {

            debugInfo = "lorvaViaActivated";
        }

        getLog().info("checkRecoveryIfNeeded - " + debugInfo, true);

        return isBlock;
    }

    /**
     * Checks if current UUID has been unregistered while the key is not stored
     *  and marks the UUID change in the recovery store if so
     */
    public static void refreshUuidState() {

        // Both store flags change together, and only when no key is stored, the app counts as
        // lite-activated and the client reports the UUID as unregistered.
        if(! getStorage().isKeyStored()) {

            IPlatformAccessor platformAccessor = AppSettings.config().platformAccessor();

            boolean debugMode = LorvaViaModel.isDebugMode();

            boolean appActivatedLite =
                    LorvaViaClient.isAppActivatedLite2(debugMode, platformAccessor);

            if(appActivatedLite)
            {
                LorvaViaClient keyClient = LorvaViaModel.createKeyApi(platformAccessor);
                boolean recoveryConfirmed = keyClient.isUuidUnregistered(debugMode);

                if(recoveryConfirmed) {
                    AppSettings.config().log("detected UUID change",true);

                    getStorage().setUuidChanged(true);
                    getStorage().setUuidRegistered(false);
                }
            }

        }
    }

    /**
     * Reports - if recovery-related checks are blocking execution in current state
     *
     * @return TRUE if execution must be blocked
     */
    public static boolean isRecoveryBlocked() {
        return isBlocked(LorvaViaModel.isKeyApiEnabled());
    }

    public static boolean isBlocked(boolean lorvaViaActivated) {
        // Example: key API disabled, check done and eligible gives true; a check that timed out
        // (recoveryChecked false) or failed (recoveryPossible false) gives false.
        return !lorvaViaActivated && recoveryChecked && recoveryPossible;
    }

    public static void resetRecoveryFlags() {
        recoveryChecked = false;
        recoveryPossible = false;
    }

    public static void setRecoveryFlags() {
        recoveryChecked = true;
        recoveryPossible = true;
    }

    public static boolean hasStoredKey() { return AppSettings.storage().isKeyStored();  }
    public static RecoveryStore getStorage() { return AppSettings.storage(); }


    public static class RecoveryCheckThread extends Thread {

        public final Object lock;

        public RecoveryCheckThread(Object lock) {
            super("recovery check"); this.lock = lock;
        }

        @Override
        public void run() {

            // simulating slow recovery answer
            if(AppSettings.storage().simulateSlowRecoveryCheck()) {
                try {
                    getLog().debug("simulating SlowRecoveryCheck" );
                    // Ten seconds exceeds the caller's three-second wait, so this drives the
                    // timeout path.
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }

            LorvaViaClient apiInstance = LorvaViaModel.createDefaultKeyApi();


            if(isRecoveryNeeded()) {
                getLog().debug("checkRecoveryIfNeeded - checkRecoveryEligibility ..." );
            }

            RecoveryEligibility eligibility = new RecoveryEligibility()
            {
                @Override
                public void onFail(KeyCallbackError error) {
                    getLog().info("***checkRecoveryEligibility.fail. (" + error.getCode() +
                            ") " + error.getDescription(), true);
                    // Both flags are set under the caller's lock before notify, so the waiting
                    // caller sees them when it wakes.
                    synchronized (lock) {
                        setRecoveryChecked(true);
                        setRecoveryPossible(false);
                        lock.notify();
                    }
                }

                @Override
                public void onChecked(boolean recoveryEligible, boolean processedByStandaloneApp) {
                    getLog().info("***checkRecoveryEligibility.success() " +
                            "eligibility=" + recoveryEligible +
                            ", from Standalone=" + processedByStandaloneApp, true);

                    synchronized (lock) {
                        setRecoveryChecked(true);
                        setRecoveryPossible(recoveryEligible);
                        lock.notify();
                    }
                }
            };

            apiInstance.checkRecoveryEligibility(LorvaViaModel.isDebugMode(), eligibility);
            // If the callback has not run by the time the call returns, this logs the value
            // recoveryPossible had before the answer.
            getLog().info("checkRecoveryIfNeeded - DONE; s_recoveryPossible=" + isRecoveryPossible(), true);
        }
    }

}
