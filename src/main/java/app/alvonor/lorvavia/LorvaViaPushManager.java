package app.alvonor.lorvavia;

import AlvoVik.LorvaViaClient;

import app.lorvavia.LorvaViaModel;
import app.push.PushRegistrationManager;

import common.TaggedLogger;

/**
 * Keeps the authenticator's push endpoint known to its server: once the app is activated, the
 * device registers for push and the endpoint is reported (LorvaViaModel's report, which skips an
 * unchanged endpoint unless forced).
 */
public final class LorvaViaPushManager {

    private static final TaggedLogger LOGGER = new TaggedLogger("LorvaViaPushManager");

    private LorvaViaPushManager() {
    }

    /** Registers and reports when the authenticator is activated and push is available; otherwise nothing is done. */
    public static void registerForPushIfNeeded() {
        register(false);
    }

    /** After the push token was refreshed (debug reset): registers again and reports the endpoint even when unchanged. */
    public static void resetRegistration() {
        register(true);
    }

    private static void register(final boolean forced) {
        if (!LorvaViaModel.isKeyApiEnabled()) {
            LOGGER.info("push registration skipped: not activated");
            return;
        }
        if (!PushRegistrationManager.isGooglePlayServicesAvailable()) {
            LOGGER.warn("push registration skipped: push services unavailable");
            return;
        }
        PushRegistrationManager.getInstance().register(new PushRegistrationManager.RegistrationListener() {
            @Override
            public void onSuccess(PushRegistrationManager.PushRegistrationResult result) {
                // The report is keyed by the device's authenticator id.
                String uid = LorvaViaClient.getOrCreateLorvaViaUid(LorvaViaModel.getApp().getPlatformAccessor());
                if (forced || result.isNewToken()) {
                    LorvaViaModel.executeNow(uid, LOGGER);
                } else {
                    LorvaViaModel.execute(uid, LOGGER);
                }
            }

            @Override
            public void onError(String error) {
                LOGGER.error("push registration failed: " + error);
            }
        });
    }
}
