package app.shared.activity.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.client.Client
import login.UserCredentials
import login.UserCredentialsForDemoEmail
import res.StringIds2
import app.shared.persistent.MiscUrlStorage
import app.shared.persistent.SharedPersistentStorage
import text.CoreUtils
import utils.MessageUtils

/**
 * Demo email/password login logic.
 */
object DemoLoginLogic {

    interface UiProvider {
        /**
         * Shows the dialog with the given id and arguments.
         */
        fun showDialog(dialogId: Int, args: Bundle?): Boolean

        fun showToast(resId: Int, duration: Int)
    }

    /**
     * Starts the demo login, showing the demo email dialog when no usable email is preset.
     *
     * @param defaultEmail the preset demo email credentials, can be null
     */
    @JvmStatic
    fun startDemoLogin(defaultEmail: UserCredentialsForDemoEmail?, uiProvider: UiProvider) {
        // Outside the demo account the email flow is skipped entirely and the default demo
        // credentials are submitted without an email.
        if (!MiscUrlStorage.isDemoAccount()) {
            // Not the demo account: save the default demo credentials without an email.
            saveDemoSessionWithoutEmail()
            return
        }
        // When a usable preset email exists, that path has already logged in or shown the dialog,
        // so nothing more is done here.
        if (tryDemoLoginWithEmail(defaultEmail, uiProvider)) {
            return
        }
        // There was no usable demo email preset, so show the email dialog
        uiProvider.showDialog(104, DemoLoginPanel.createDemoEmailArgs())
    }

    /**
     * Try to log in using the demo email in case it was set. If it doesn't work then make the dialog ready for further processing by the user.
     *
     * @return `true` if the demo email option was used and `false` otherwise
     */
    @JvmStatic
    fun tryDemoLoginWithEmail(email: UserCredentialsForDemoEmail?, uiProvider: UiProvider): Boolean {
        // Returns true whenever the email path was taken, even if the login itself failed; in that
        // case the dialog is shown prefilled with the email so the user can correct it.
        if (MiscUrlStorage.isDemoAccount() && email != null && DemoLoginPanel.looksLikeEmail(email.email())) {
            if (!performDemoLogin(email, uiProvider)) {
                val dialogArgs = DemoLoginPanel.createDemoEmailArgs()
                dialogArgs.putString("sab.gt.demo.user.email", email.email())
                uiProvider.showDialog(104, dialogArgs)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Validates the credentials and saves the demo session, or shows the failure.
     */
    @JvmStatic
    fun performDemoLogin(userCredentials: UserCredentialsForDemoEmail, uiProvider: UiProvider): Boolean {
        MessageUtils.logWithFlag("Demo login started. demo=email", true)
        val failure: FailureReason?
        var validation: FailureReason? = validate(userCredentials)
        // A missing consent is the only failure retried: the stored consent for this email is
        // applied and validation runs again, so a user who consented before is not asked again.
        if (validation == FailureReason.MISSING_GDPR) {
            // GDPR consent missing: reuse the consent stored for this email, if any
            val email = userCredentials.email()
            // When no stored consent matches, this sets false rather than null, so the second
            // validation passes the consent check.
            userCredentials.setGdprAccepted(isGdprAcceptedFor(email))
            validation = validate(userCredentials)
        }
        failure = validation
        if (failure == null) {
            saveDemoSession(userCredentials)
            return true
        } else {
            showFailure(failure, uiProvider)
            return false
        }
    }

    /**
     * The logic needs to be able to handle itself whether the user has accepted the GDPR for the given email
     */
    fun isGdprAcceptedFor(email: String?): Boolean {
        val demoCredentials = SharedPersistentStorage.getInstance().demoCredentials
        if (demoCredentials != null) {
            // The stored consent is reused only when the stored email equals the given one
            // exactly; any other email, or a null stored flag, gives false.
            val cached = if (email == demoCredentials.email()) demoCredentials.gdprAccepted() else null
            if (cached != null) {
                return cached
            }
        }
        return false
    }

    /**
     * Each known failure maps to a short toast; the else branch only logs and shows nothing to the
     * user.
     */
    fun showFailure(failure: FailureReason, uiProvider: UiProvider) {
        when (failure) {
            FailureReason.INVALID_EMAIL ->
                uiProvider.showToast(StringIds2.demoInvalidEmail, Toast.LENGTH_SHORT)
            FailureReason.MISSING_PASSWORD ->
                uiProvider.showToast(StringIds2.demoMissingPassword, Toast.LENGTH_SHORT)
            FailureReason.DIFFERENT_PASSWORDS ->
                uiProvider.showToast(StringIds2.demoDifferentPasswords, Toast.LENGTH_SHORT)
            FailureReason.MISSING_GDPR ->
                uiProvider.showToast(StringIds2.demoMissingGdpr, Toast.LENGTH_SHORT)
            else ->
                MessageUtils.logError("Unexpected validation failure was tried to be shown on UI: $failure")
        }
    }


    @JvmStatic
    fun handleDialogAction(dialogId: Int, dialog: Dialog, args: Bundle?): Boolean {
        // 104 is the demo email dialog id, shared with showDialog and createDialog; restoreState
        // assumes the dialog created for that id is a DemoLoginPopupDialog.
        when (dialogId) {
            104 -> {
                (dialog as DemoLoginPopupDialog).restoreState(args)
                return true
            }
            else ->
                return false
        }
    }

    fun saveDemoSession(userCredentials: UserCredentialsForDemoEmail) {
        val defaultDemoCredentials = UserCredentials.DEMO_TWS_CREDENTIALS
        // The session always logs in with the default demo login and password; the user's email
        // credentials are attached only as extra data.
        val credentials = UserCredentials(defaultDemoCredentials.getLogin(), defaultDemoCredentials.getPasswordText(), null, false)
        credentials.setDemoEmailCredentials(userCredentials)
        // The consent flag travels with the submitted credentials, so consent can be reused by
        // isGdprAcceptedFor on a later login.
        credentials.setCachedFlag(userCredentials.gdprAccepted())
        Client.getInstance().loginManager().login(credentials)
    }

    /**
     * @see saveDemoSession
     */
    fun saveDemoSessionWithoutEmail() {
        val defaultDemoCredentials = UserCredentials.DEMO_TWS_CREDENTIALS
        val credentialsWithoutEmail = UserCredentials(defaultDemoCredentials.getLogin(), defaultDemoCredentials.getPasswordText(), null, false)
        Client.getInstance().loginManager().login(credentialsWithoutEmail)
    }

    /**
     * Validate the demo login parameters for data and GDPR correctness
     *
     * @return `null` if the data is OK, or the failure reason otherwise
     */
    fun validate(credentials: UserCredentialsForDemoEmail): FailureReason? {
        // Checks run in a fixed order and the first failure wins, e.g. a bad email is reported
        // even when the consent is also missing.
        if (!UserCredentials.isEmail(credentials.email()))
            return FailureReason.INVALID_EMAIL
        // An empty password fails only when the demo password setting is enabled.
        if (CoreUtils.isEmpty(credentials.password()) && MiscUrlStorage.isDemoPassword()) {
            return FailureReason.MISSING_PASSWORD
        }
        val confirmPassword = credentials.confirmPassword()
        // The confirmation is compared only when one was given; a null confirmation skips this
        // check.
        if (confirmPassword != null && !CoreUtils.stringsEqual(confirmPassword, credentials.password()))
            return FailureReason.DIFFERENT_PASSWORDS
        // Consent counts as given when it is non-null, so an explicit false passes validation.
        if (credentials.gdprAccepted() == null)
            return FailureReason.MISSING_GDPR
        return null
    }

    /**
     * Creates the demo login dialog for the given dialog id, or returns null for other ids.
     *
     * @param context the Android context
     * @param id the dialog id
     * @param args the arguments passed to the dialog being created
     */
    @JvmStatic
    fun createDialog(context: Context, id: Int, args: Bundle?): DemoLoginPopupDialog? {
        when (id) {
            104 ->
                return DemoLoginPopupDialog(object : DemoLoginHost {
                    override fun tryDemoLogin(email: UserCredentialsForDemoEmail, uiProvider: UiProvider): Boolean {
                        return DemoLoginLogic.performDemoLogin(email, uiProvider)
                    }

                    override fun context(): Context {
                        return context
                    }
                }, args)
            else ->
                return null
        }
    }

    enum class FailureReason {
        INVALID_EMAIL,
        DIFFERENT_PASSWORDS,
        MISSING_GDPR,
        MISSING_PASSWORD
    }
}
