/*
 * Drives the simulated-trading variant of the login screen on top of BaseLoginLogic. At
 * construction it shows the watermark and applies any startup-mode changes to hints and labels. It
 * then finds the username and password input layouts and attaches a username watcher, and custom
 * startups also hide the reset-password link. When no tokens are held, credential submission is
 * gated on the username check. Startup-mode errors are shown on whichever input layout the mode
 * selects.
 */
package app.alratix

import android.text.Editable
import android.text.Html
import android.view.View
import android.widget.TextView
import app.auth.token.AuthResultHandler
import app.compat.AndroidResources
import com.google.android.material.textfield.TextInputLayout
import control.LoginError
import control.LoginTelemetryBase
import sab.gt.app.R
import app.shared.activity.login.BaseLoginLogic
import app.shared.activity.login.LoginScreen
import shared.app.AppStartupParamsMgr
import app.shared.persistent.AppConfig as AppSettings
import app.shared.ui.SimpleTextWatcher
import app.shared.util.BaseUIUtil
import text.CoreUtils
import text.HttpError

open class SimulatedLoginScreen(provider: LoginScreen) :
    BaseLoginLogic(provider, R.string.IMPACT_SIMULATED_LOGIN, R.color.btn_negative_impactbase) {

    /**
     * Both layouts stay null until the init block looks them up. Every use below checks for null,
     * so a layout missing from the screen silently drops its error text.
     */
    private var usernameLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    init {
        // This runs in init. onChooserChange is final here, so no subclass override can run before
        // this subclass has finished initialising. (The views themselves are looked up by the base
        // constructor.)
        onChooserChange()
        applyStartupMode()
        usernameLayout =
            provider.findViewById<TextInputLayout?>(R.id.edit_username_input_layout)
        passwordLayout =
            provider.findViewById<TextInputLayout?>(R.id.edit_password_input_layout)
        // The watcher runs on every edit. It clears the username layout's error whenever
        // isInvalidEmail returns true for the current text and sets INVALID_ENTRY otherwise.
        usernameField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                if (isInvalidEmail(s)) {
                    val tempUsernameLayout = usernameLayout
                    if (tempUsernameLayout != null) {
                        tempUsernameLayout.error = null
                    }
                } else {
                    val tempUsernameLayout = usernameLayout
                    if (tempUsernameLayout != null) {
                        tempUsernameLayout.error = AndroidResources.getString(R.string.INVALID_ENTRY)
                    }
                }
            }
        })
        // Custom startups hide the reset-password request link.
        if (AppStartupParamsMgr.instance().isCustomStartup()) {
            resetPasswordView.visibility = View.GONE
        }
    }

    override fun onLoginClicked(loginButton: View) {
        // The telemetry post time is marked before handing off to the host, so the mark precedes
        // all work done by onPaidLoginClick.
        LoginTelemetryBase.getInstance().markPostTime()
        host.onPaidLoginClick(null)
    }

    fun onChooserChange() {
        val textView = headerView.findViewById(R.id.watermark_text) as TextView?
        textView!!.setText(R.string.SIMULATED_TRADING_WATERMARK)
        textView.setVisibility(View.VISIBLE)
    }

    override fun submitCredentials(callback: AuthResultHandler, remember: Boolean) {
        // The username is checked only when the token list is null or empty. If isInvalidEmail is
        // false for the trimmed text, the callback is cancelled and the base submission never
        // runs. With one or more tokens the check is skipped and the base always runs.
        if (callback.tokenList == null || callback.tokenList.size == 0) {
            if (!isInvalidEmail(usernameField.text.trim())) {
                callback.onCancel()
                return
            }
        }
        super.submitCredentials(callback, remember)
    }

    fun handleLoginReason(reason: HttpError) {
        if (LoginError.isPaperInvalid(reason)) {
            // A paper-invalid error records logon state 1 (the next login request is built from
            // the fields again by submitCredentials).
            AppSettings.instance.setPaperTradingLogonState(1)
        }
    }

    fun applyStartupMode() {
        val startupMode = AppStartupParamsMgr.startupMode()
        // Without a startup mode, or with one that does not customise the login screen, nothing
        // below runs and the views keep their default visibility.
        if (startupMode == null || !startupMode.customizeLoginScreen()) return

        val loginHint = host.findViewById<TextView?>(R.id.login_hint)
        if (loginHint != null) {
            val hint = startupMode.loginHint()
            // Each hint is shown or hidden according to CoreUtils.isNotBlank of its text.
            BaseUIUtil.setVisibleOrGone(loginHint, CoreUtils.isNotBlank(hint))
            loginHint.setText(hint)
        }
        val loginHint2 = host.findViewById<TextView?>(R.id.login_hint2)
        if (loginHint2 != null) {
            val hint2 = startupMode.loginHint2()
            BaseUIUtil.setVisibleOrGone(loginHint2, CoreUtils.isNotBlank(hint2))
            loginHint2.setText(hint2)
        }

        // Label and description visibility follow the mode's flags directly, unlike the hints
        // above, which follow whether their text is blank.
        BaseUIUtil.setVisibleOrGone(host.findViewById(R.id.login_label), startupMode.showLoginLabel())
        BaseUIUtil.setVisibleOrGone(host.findViewById(R.id.login_description), startupMode.showLoginDescription())
    }

    fun showLoginError(
        mRunnable: Runnable?,
        reason: HttpError?,
        startupMode: AppStartupParamsMgr.StartupMode
    ) {
        // A reason that userNameRelatedError accepts goes to the username layout, and any other
        // reason goes to the password layout.
        val inputLayout = if (startupMode.userNameRelatedError(reason)) usernameLayout else passwordLayout
        // The message is parsed as HTML. If the chosen layout is null the message is dropped, but
        // the runnable below still runs.
        inputLayout?.setError(Html.fromHtml(startupMode.loginErrorMsg(reason)))
        mRunnable?.run()
    }
}
