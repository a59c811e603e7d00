package app.push;

import control.AllowedFeatures;

import gcm.GcmRegistration;
import gcm.GcmRegistrationCallback;

/**
 * Registers the device for push messages (through GcmRegistration) and answers whether push is
 * possible on this device and whether the push service's own settings may be shown.
 */
public class PushRegistrationManager {

    private static final PushRegistrationManager INSTANCE = new PushRegistrationManager();

    /** The outcome of a registration: the push id and whether it was newly issued. */
    public static class PushRegistrationResult {
        private final String registrationId;
        private final boolean newToken;

        public PushRegistrationResult(String registrationId, boolean newToken) {
            this.registrationId = registrationId;
            this.newToken = newToken;
        }

        public String getRegistrationId() {
            return registrationId;
        }

        public boolean isNewToken() {
            return newToken;
        }
    }

    public interface RegistrationListener {
        void onSuccess(PushRegistrationResult result);

        void onError(String error);
    }

    public static PushRegistrationManager getInstance() {
        return INSTANCE;
    }

    /** Google Play services are present and usable (the shared availability is refreshed). */
    public static boolean isGooglePlayServicesAvailable() {
        return GcmRegistration.checkAvailability();
    }

    /** The push service's settings and debug switches are offered in internal builds only. */
    public static boolean isRaltaRaAllowed() {
        return AllowedFeatures.isInternalBuild();
    }

    public void register(final RegistrationListener listener) {
        GcmRegistration.registerForGcmService(new GcmRegistrationCallback() {
            @Override
            public void onError(String errorMsg) {
                listener.onError(errorMsg);
            }

            @Override
            public void onRegistered(String registrationId, boolean newToken) {
                listener.onSuccess(new PushRegistrationResult(registrationId, newToken));
            }
        });
    }
}
