/*
 * Wraps the AndroidX biometric prompt and a fallback dialog controller behind one authenticate()
 * call, and reports results to an AuthCallback. The constructor picks the path: if
 * isBiometricAllowed() is true and the device can authenticate with the chosen authenticator
 * flags, it builds a BiometricPrompt and PromptInfo. Otherwise it creates an AuthDialogController
 * and clears both prompt fields. The inner callback maps prompt outcomes to the callback's
 * failure, fingerprint-success or PIN-success methods. Companion functions check availability
 * without an instance, using the same flag mapping.
 */
package sab.gt.shared.auth.biometric

import app.config.AppServices
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import control.AllowedFeatures
import fingerprint.auth.AuthCallback
import fingerprint.auth.FingerprintChecks
import res.StringIds
import app.auth.token.AuthDialogController
import shared.app.Analytics
import app.shared.persistent.AppConfig
import utils.BaseLogger
import app.compat.AndroidResources

/**
 * Manager of showing and using Biometrics:  Fingerprint or Face
 */
class IbBiometricManager private constructor(context: Context, manager: FragmentManager, a: AuthCallback, use: AUTHENITATORS_TO_USE, function: (IbAuthenticationCallback) -> BiometricPrompt) {

    /**
     * After init, prompt and promptInfo are either both set or both null, and authenticate()
     * checks both.
     */
    private var prompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    // Dialog used when the system biometric prompt can't be used
    private var fallback: AuthDialogController? = null
    private val logger = BaseLogger("IbBiometricManager->")

    init {
        if (isBiometricAllowed()) {
            try {
                // For ALL this is BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL; for
                // BIOMETRY_ONLY it leaves out DEVICE_CREDENTIAL.
                val flags = getAuthenticatorFlags(use)

                // Any status other than BIOMETRIC_SUCCESS, such as none enrolled or no hardware,
                // leaves both fields null, so the fallback is used.
                if (BiometricManager.from(context).canAuthenticate(flags) == BiometricManager.BIOMETRIC_SUCCESS) {
                    // The factory passed by a secondary constructor binds the prompt to the
                    // activity or fragment and routes its events to this class's inner callback.
                    prompt = function(IbAuthenticationCallback())
                    promptInfo = createPromptInfo(flags)
                }
            } catch (e: Exception) {
                // The exception is logged and sent as a CRASH analytics event with the user name
                // as the METHOD parameter, and construction goes on to the fallback.
                logger.err("Failed to initialize Build-in BiometricManager")
                Analytics.logEvent(Analytics.Event.CRASH, e, mapOf(Analytics.Param.METHOD.id() to Analytics.formatParam(AppConfig.instance.getUname()), Analytics.Param.ERROR.id() to String.format(
                    "Biometric Library: %s", e)))
            }
        } else {
            logger.log("Biometric is not allowed", true)
        }

        // Clearing both fields stops a half-built pair from being used, for example a prompt
        // created just before createPromptInfo threw.
        if (prompt == null || promptInfo == null) {
            fallback = AuthDialogController(manager, a)
            prompt = null
            promptInfo = null
        }
    }

    @JvmOverloads
    constructor(activity: FragmentActivity, callBack: AuthCallback, authToUse: AUTHENITATORS_TO_USE = AUTHENITATORS_TO_USE.ALL) : this(
        activity, activity.supportFragmentManager, callBack, authToUse, { ibAuthenticationCallback: IbAuthenticationCallback -> BiometricPrompt(activity, ibAuthenticationCallback) })

    /**
     * requireContext() throws if the fragment is not attached, and the fallback dialog uses the
     * child fragment manager.
     */
    constructor(fragment: Fragment, callBack: AuthCallback, authToUse: AUTHENITATORS_TO_USE) : this(
        fragment.requireContext(), fragment.childFragmentManager, callBack, authToUse, { ibAuthenticationCallback: IbAuthenticationCallback -> BiometricPrompt(fragment, ibAuthenticationCallback) })

    /**
     * Kotlin runs initializers in declaration order, so this is still unassigned while init runs;
     * that is why init passes `a` directly.
     */
    private val callback = a

    /**
     * Confirmation is turned off. The flag check means BIOMETRY_ONLY (no DEVICE_CREDENTIAL bit)
     * gets a negative button, while ALL does not.
     */
    private fun createPromptInfo(i: Int): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(AndroidResources.getString(StringIds.biometricTitle))
            setSubtitle(AndroidResources.getString(StringIds.biometricSubtitle))
            setConfirmationRequired(false)
            setAllowedAuthenticators(i)
            // A negative button is not allowed together with device credentials
            if ((i and Authenticators.DEVICE_CREDENTIAL) != Authenticators.DEVICE_CREDENTIAL) {
                setNegativeButtonText(AndroidResources.getString(StringIds.biometricNegativeButton))
            }
        }.build()
    }


    /**
     * Uses the system prompt when both fields are set, otherwise the fallback dialog; with
     * neither, nothing happens.
     */
    fun authenticate() {
        try {
            if (prompt != null && promptInfo != null) {
                prompt!!.authenticate(promptInfo!!)
            } else {
                // without a biometric prompt the fingerprint/PIN dialogs take over
                fallback?.startAuthentication()
            }
        } catch (e: SecurityException) {
            // A SecurityException is reported as a failure with the expected-error flag set to
            // false.
            callback.authFailed(e.message, callback.callUid(), false)
        }
    }

    inner class IbAuthenticationCallback : BiometricPrompt.AuthenticationCallback() {
        /**
         * The third argument to authFailed is true only for lockout, user cancel and the negative
         * button, the same codes logged as expected; every other code passes false.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            when (errorCode) {
                BiometricPrompt.ERROR_LOCKOUT,
                BiometricPrompt.ERROR_USER_CANCELED,
                BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {

                    logger.log("Expected error allowed go with non-biometric protected tokens:$errString,code=$errorCode")
                }

                else -> {

                    logger.warning("Auth error:$errString,code=$errorCode")
                }}
            callback.authFailed(errString.toString(), callback.callUid(), (errorCode == BiometricPrompt.ERROR_LOCKOUT
                    || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON))
        }

        /**
         * Each rejected attempt reports a failure with the flag false, so one prompt session can
         * call authFailed more than once.
         */
        override fun onAuthenticationFailed() {
            callback.authFailed("onAuthenticationFailed", callback.callUid(), false)
            logger.err("onAuthenticationFailed")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            logger.log("Auth succeeded with ${when (result.authenticationType) {
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC
                -> "\"Biometrics\""
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL
                -> "\"Device Credentials(PIN, Pattern, etc)\""
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN
                -> "\"Unknown type\""
                else -> "Undefined auth type:${result.authenticationType}"
            }}", true)

            // Only the biometric type counts as a fingerprint success; device credential, unknown
            // and any other value go to authSucceedWithPin.
            if (result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) {
                callback.authSucceedWithFingerprint(callback.callUid())
            } else {
                callback.authSucceedWithPin(callback.callUid())
            }
        }
    }

    enum class AUTHENITATORS_TO_USE {
        ALL,
        BIOMETRY_ONLY
    }

    companion object {
        @JvmStatic
        fun isAnyAuthAvailable(): Boolean {
            // When biometrics are not allowed, this falls back to isFingerprintUsable(), while
            // isBiometryAvailable() uses isFingerprintSupported().
            return if (isBiometricAllowed())
                BiometricManager.from(AppServices.getInstance().getContext()).canAuthenticate(getAuthenticatorFlags(AUTHENITATORS_TO_USE.ALL)) == BiometricManager.BIOMETRIC_SUCCESS
                else FingerprintChecks.isFingerprintUsable()

        }

        @JvmStatic
        fun isBiometryAvailable(): Boolean {
            return if (isBiometricAllowed())
                BiometricManager.from(AppServices.getInstance().getContext()).canAuthenticate(getAuthenticatorFlags(AUTHENITATORS_TO_USE.BIOMETRY_ONLY)) == BiometricManager.BIOMETRIC_SUCCESS
                else FingerprintChecks.isFingerprintSupported()
        }


        /**
         * Turns the canAuthenticate result for the given flags into text; UNSUPPORTED and
         * STATUS_UNKNOWN both give "biometry unsupported".
         */
        fun describeStatus(i: Int): String {
            return when (BiometricManager.from(AppServices.getInstance().getContext()).canAuthenticate(i)) {
                BiometricManager.BIOMETRIC_SUCCESS -> "succeeded"
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no hardware"
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "no hw available"
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none enrolled"
                BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security update required"
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
                BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "biometry unsupported"
                else -> "unknown"
            }

        }

        @JvmStatic
        fun isBiometricAllowed(): Boolean {
            return AllowedFeatures.isBiometricSimulationEnabled()
        }

        @JvmStatic
        fun describeAllStatus(): String {
            // Checks each authenticator on its own, so one status line shows strong, weak and
            // device-credential results side by side.
            return "Biometrics status->Strong:${describeStatus(Authenticators.BIOMETRIC_STRONG)}, Weak:${describeStatus(Authenticators.BIOMETRIC_WEAK)}" +
                    ", Device credential (PIN, pattern, or password):${describeStatus(Authenticators.DEVICE_CREDENTIAL)}"
        }

        /**
         * Shared by the constructor and the availability checks, so both test exactly the same
         * flag set.
         */
        private fun getAuthenticatorFlags(use: AUTHENITATORS_TO_USE): Int {
            return if (use == AUTHENITATORS_TO_USE.ALL) Authenticators.BIOMETRIC_STRONG or Authenticators.BIOMETRIC_WEAK or
                    Authenticators.DEVICE_CREDENTIAL
            else Authenticators.BIOMETRIC_STRONG or Authenticators.BIOMETRIC_WEAK
        }
    }
}
