package fingerprint.auth;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import text.Logger;

/**
 * Base class for fingerprint authentication, contains all the checks
 *
 */
public abstract class FingerprintChecks {

    /**
     * Static state shared by every instance; init must run before any check or constructor, since
     * all of them read logger or application.
     */
    public static Logger logger;

    public static Application application;

    public final AuthCallback callback;
    public final FingerprintManagerWrapper sensor;
    public final FragmentManager fragmentManager;

    public static void init(@NonNull final Logger log, @NonNull final Application app) {
        logger = log;
        application = app;
    }

    /**
     * True only when the hardware is detected, the USE_FINGERPRINT permission is granted and at
     * least one fingerprint is enrolled.
     */
    public static boolean isFingerprintAvailable() {
        final var fmw = FingerprintManagerWrapper.from(application);
        return hasFingerprintHardware()
                && canUseFingerprint(application, fmw);
    }

    /** A sensor with an enrolled finger the app may use (the given context's view of it). */
    public static boolean isFingerprintAvailable(@NonNull final Context context) {
        final var fmw = FingerprintManagerWrapper.from(context);
        return isHardwareDetected(context, fmw) && canUseFingerprint(context, fmw);
    }

    /** Fingerprint login can be used now: a sensor with an enrolled finger. */
    public static boolean isFingerprintUsable() {
        return isFingerprintAvailable();
    }

    /** The device has a fingerprint sensor (whether or not a finger is enrolled). */
    public static boolean isFingerprintSupported() {
        return hasFingerprintHardware();
    }

    public static boolean hasEnrolledFingerprint(@NonNull Context context, @NonNull FingerprintManagerWrapper fmw) {
        return hasNativeEnrolledFingerprint(context, fmw);
    }

    public static boolean hasFingerprintHardware() {
        final var fmw = FingerprintManagerWrapper.from(application);
        return isHardwareDetected(application, fmw);
    }

    public static boolean hasFingerprintPermission(@NonNull final Context context) {
        return ContextCompat.checkSelfPermission(context,
            Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isDeviceCredentialAvailable() {
        final var keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure keyguard there is no PIN, pattern or password to confirm, so the device
        // credential path is unavailable.
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        } else {
            // Both title and description are placeholders; the intent is built only to test
            // whether a confirm screen exists and is never shown here.
            final var i = keyguardManager.createConfirmDeviceCredentialIntent("dummy", "dummy");
            if (i == null) {
                logger.error("createConfirmDeviceCredentialIntent",
                    "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");
            }
            // A non-null intent still counts only if some activity can resolve it.
            return i != null && i.resolveActivity(application.getPackageManager()) != null;
        }
    }

    public static boolean isAnyAuthAvailable() {
        return isFingerprintAvailable() || isDeviceCredentialAvailable();
    }

    /**
     * Check if device has support for fingerprints
     *
     * @param context Activity or Service Context
     * @return state of hardware
     */
    public static boolean isHardwareDetected(@NonNull Context context, @NonNull FingerprintManagerWrapper fmw) {
        return isNativeHardwareDetected(context, fmw);
    }

    /**
     * Check if the device has been enrolled
     *
     * @param context Activity or Service Context
     * @return State of enrolled fingerprint
     */
    public static boolean canUseFingerprint(@NonNull Context context, @NonNull FingerprintManagerWrapper fmw) {
        return hasNativeEnrolledFingerprint(context, fmw);
    }

    /**
     * Check fingerprint hardware state
     *
     * @param context Activity or Service Context
     * @return Hardware State
     */
    public static boolean isNativeHardwareDetected(@NonNull Context context, @NonNull FingerprintManagerWrapper fmw) {
        // Any exception from the permission check or the sensor is logged and treated as "no
        // hardware", so callers never see it.
        try {
            return hasFingerprintPermission(context)
                    && fmw.isHardwareDetected();
        } catch (Exception e) {
            logger.warn("isNativeHardwareDetected", "isNativeHardwareDetected error: " + e);
            return false;
        }
    }

    /**
     * Check Finerprints enrolled status
     *
     * @param context Activity or Service Context
     * @return Fingerprint State
     */
    public static boolean hasNativeEnrolledFingerprint(@NonNull Context context, @NonNull FingerprintManagerWrapper fmw) {
        // Same policy as the hardware check: a failure reads as "nothing enrolled" rather than
        // propagating.
        try {
            return hasFingerprintPermission(context)
                    && fmw.hasEnrolledFingerprints();
        } catch (Exception e) {
            logger.warn("hasNativeEnrolledFingerprint", "hasNativeEnrolledFingerprint error: " + e);
            return false;
        }

    }

    /**
     * Create new FingerprintAuthUtils
     *
     * @param fm       The FragmentManager used to show the authentication UI
     * @param callback The callback for a successful auth
     */
    public FingerprintChecks(@NonNull final FragmentManager fm,
                             @NonNull final AuthCallback callback) {
        this.fragmentManager = fm;
        this.callback = callback;
        // Built from the static application, so init must already have run or this reads a null
        // application.
        sensor = FingerprintManagerWrapper.from(application);
    }

    /**
     * @return Whether the device has enrolled fingerprints or not
     */
    public final boolean hasEnrolledFingerprint() {
        return canUseFingerprint(application, sensor);
    }

    /**
     * Start the Fingerprint Authentication
     */
    public abstract void startFingerprint();

    /**
     * Start showing the default PIN/Pattern unlock screen
     */
    public abstract void startPin();

    /**
     * @return {@link String} Key Name reported with a failed authentication
     */
    @NonNull
    public abstract String getKeyName();

    /**
     * Begin the Authentication Flow
     */
    public void startAuthentication() {
        logger.info("FingerprintAuthManager.startAuthentication()");
        // With neither fingerprint nor device credential usable, the flow fails at once with
        // onBackPressed set to true.
        if (!isAnyAuthAvailable()) {
            callback.authFailed(getKeyName(), callback.callUid(), true);
        } else {
            // Falls back to PIN/pattern whenever fingerprints exist in hardware but none are
            // enrolled, or the hardware is missing.
            if (!isHardwareDetected(application, sensor) || !hasEnrolledFingerprint()) {
                startPin();
            } else {
                startFingerprint();
            }
        }
    }

    public AuthCallback getCallback() {
        return callback;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

}
