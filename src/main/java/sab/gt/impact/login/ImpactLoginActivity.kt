/*
 * Login activity for the Impact build. It sets up the toolbar, theme and status bar, and turns SSL
 * on unless debug settings disable it. On each resume it either defers to startup-mode handling
 * or, when there is no stored login data, resets user storage and tries an automatic login. Once a
 * login logic object exists, resume also sends any pending redirect, clears the password if needed
 * and deletes the crash log. Login errors go through the base handling first and are then passed
 * to the logic.
 */
package sab.gt.impact.login

import android.os.Bundle
import app.client.Client
import control.AllowedFeatures
import sab.gt.activity.login.BaseMainLoginActivity
import sab.gt.app.R
import shared.app.AppStartupParamsMgr
import shared.app.CrashReporter
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import app.alratix.SimulatedLoginScreen
import text.HttpError
import utils.DebugSettings

open class ImpactLoginActivity : BaseMainLoginActivity<SimulatedLoginScreen>() {

    override fun provideLoginLogic(): SimulatedLoginScreen {
        return SimulatedLoginScreen(this)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        initToolbar(R.id.impact_login_toolbar)

        // This only ever turns SSL on. When debug settings disable SSL, the stored setting is left
        // as it was.
        val isUseSslEnabled = !DebugSettings.getInstance().isSslDisabled()
        if (isUseSslEnabled) {
            AppConfig.instance.setUseSsl(isUseSslEnabled)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A handled startup mode ends the resume early, so no auto-login, redirect or password
        // clearing runs.
        if (handleStartupMode()) {
            return
        }
        if (!Client.instance().hasLoginData()) {
            UserPersistentStorage.resetInstance()
            autoLoginOnResume()
        }
        if (m_logic != null) {
            Client.instance().loginSubscription.sendPendingRedirect()
            clearPasswordIfNeeded()
            CrashReporter.deleteCrashLog()
        }
    }

    override fun getThemeId(): Int {
        return ThemeUtils.impactThemeId(this)
    }

    override fun initStatusBar() {
        val color = BaseUIUtil.getThemeColor(this, R.attr.impact_content)
        tintStatusBar(color, !ThemeUtils.isDarkMode(this))
    }

    override fun windowBackground(): Int {
        return 0
    }

    override fun setVersion(version: CharSequence?) {}

    override fun contentLayoutId() = R.layout.impact_login_activity

    override fun initUsername() {
        // Impact-only builds skip the base username setup.
        if (!AllowedFeatures.isImpactOnly()) {
            super.initUsername()
        }
    }

    /**
     * May be called off the main thread, so the error is posted with runOnUiThread. Nothing is
     * shown if no logic object exists.
     */
    fun showLoginErrorInAppStartupMode(loginError: Runnable?, httpError: HttpError?, startupMode: AppStartupParamsMgr.StartupMode) {
        runOnUiThread { m_logic?.showLoginError(loginError, httpError, startupMode) }
    }

    override fun createMaintenanceBottomSheet() = ImpactMaintenanceBottomSheetFragment.newInstance()

    override fun onLoginError(error: HttpError) {
        super.onLoginError(error)
        m_logic?.also {
            it.handleLoginReason(error)
        }
    }

    override fun applyBackgroundColorFilter(enabled: Boolean) {}
}
