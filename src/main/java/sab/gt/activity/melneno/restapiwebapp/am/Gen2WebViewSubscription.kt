/*
 * Loads a web app either straight away or, when its params carry an SSO action, only after an SSO
 * request returns the URL to use. In SSO mode, onInitialize starts loadSsoLink at once if there is
 * no connection token. Otherwise it waits for a connection-restored broadcast first. The SSO
 * result comes back through onSsoUrlReceived and is posted to applySsoUrl, which finally runs the
 * base initialization. processUrl turns a few named web app commands into app navigation: sign-up,
 * login, email verification login, paper trading and home. The active flag, cleared by the email
 * verification login, makes isActive false.
 */
package sab.gt.activity.melneno.restapiwebapp.am

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.client.Client
import app.config.AppServices
import control.AllowedFeatures
import control.Control
import control.ConnectionErrorReason
import control.LogoffReason
import org.json.JSONException
import org.json.JSONObject
import app.activity.base.BaseActivity
import app.activity.base.CollapseController
import sab.gt.activity.main.RootContainerActivity
import app.activity.webdriver.ActivityHost as WebAppSubscription
import app.activity.webdriver.WebDrivenFragment
import app.activity.webdriver.WebDrivenFragmentActivity
import sab.gt.activity.melneno.restapiwebapp.InitDataUrlLogic
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.app.TwsApp
import sab.gt.impact.welcome.ImpactWelcomeActivity
import app.shared.activity.base.ActivityEventHandler
import app.shared.activity.base.BaseSubscription
import shared.app.AppStartupParamsMgr
import shared.app.AppStartupParamsMgr.StartupMode
import shared.app.BaseTwsPlatform
import shared.app.LogoutHelper
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import ssoserver.SsoAction
import sso.AssoAuthenticator
import utils.DebugSettings
import utils.UrlParams

/**
 * Subscription for Gen2 web app url.
 *
 */
open class Gen2WebViewSubscription(key: BaseSubscription.SubscriptionKey, initData: WebAppParams?) :
    RestWebAppSubscription(key, initData) {

    /**
     * Cleared once the email verification login was opened
     */
    private var active = true

    /**
     * WebApp SSO configuration. If this configuration is present. WebApp URL must be retrieved by
     * means of sso call
     */
    private val ssoConfig: SsoAction? = webAppParams?.ssoAction

    override fun loggerName(): String {
        return "Gen2WebViewSubscription"
    }

    /**
     * Error codes 100 and 200 are only logged and reported as not handled by returning false.
     * Every other code goes to the base handler.
     */
    override fun handleError(errorCode: Int, errorMsg: String?): Boolean {
        return if (errorCode == 100 || errorCode == 200) {
            logger.warning(".errorHandle. Message is ignored: $errorMsg")
            false
        } else {
            super.handleError(errorCode, errorMsg)
        }
    }

    // No base hook reads this or shouldSkipLogin (RestWebAppSubscription has none); kept as this
    // subscription's own access rule.
    val isAccessAllowed: Boolean
        get() {
            // With an SSO action, access needs a current activity host and full platform features.
            // Without one, the debug setting alone decides.
            return if (ssoConfig != null) { // SSO mode
                activityHost() != null && AllowedFeatures.isFullPlatformEnabled()
            } else {
                DebugSettings.getInstance().isEnabled()
            }
        }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        // Only a CQE SSO type selects CqeUrlLogic. Every other type, and null params, fall through
        // to InitDataUrlLogic.
        return if (webAppParams?.ssoType == RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE) {
            CqeUrlLogic(webAppParams, this)
        } else {
            InitDataUrlLogic(webAppParams, this)
        }
    }


    /**
     * Requests the SSO link and loads the web app with it
     */
    private fun loadSsoLink(activity: Context) {
        val config = ssoConfig
        if (config != null) {
            // The listener gets the WebAppParams holding the SSO URL, or null when none was
            // received.
            AssoAuthenticator.openInternalSsoWithListener(activity,
                config
            ) { url: WebAppParams? -> onSsoUrlReceived(url) }
        }
    }

    private fun onSsoUrlReceived(url: WebAppParams?) {
        if (url != null) {
            // The URL is not applied inside the listener but posted to the UI thread. A null
            // result is only logged, so the web app is never initialized for that request.
            postToUiThread { applySsoUrl(url) }
        } else {
            logger.err(".getSSOLinkAndLoad error occurred. URL was not got")
        }
    }

    private fun applySsoUrl(url: WebAppParams) {
        // Only the base URL is copied from the SSO result into this subscription's own params.
        // After that, the same base initialization runs that the non-SSO path calls directly.
        webAppParams?.setBaseUrl(url.baseUrl)
        super.onInitialize()
    }

    override fun onInitialize() {
        // In SSO mode, super.onInitialize is not called here; it is deferred until applySsoUrl
        // receives the SSO URL.
        if (ssoConfig != null) { // SSO mode
            // If we came here after standard login we still have token
            // we should wait until previous connection
            // is restored and only then continue
            val activityHost = activityHost()
            val activity = activityHost?.activityIfSafe
            if (activity != null) {
                // A non-null token means an earlier connection is still in place. In that case the
                // SSO request waits until the connection-restored broadcast arrives.
                if (Client.getInstance().connectionManager.token == null) {
                    loadSsoLink(activity)
                } else {
                    val applicationContext = TwsApp.getInstance().applicationContext
                    val localManager = LocalBroadcastManager.getInstance(applicationContext)
                    val iServerBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            // Unregistering inside onReceive makes the receiver fire once: only
                            // the first matching broadcast starts the SSO request. It uses the
                            // activity captured when onInitialize ran.
                            localManager.unregisterReceiver(this)
                            loadSsoLink(activity)
                        }
                    }
                    localManager.registerReceiver(
                        iServerBroadcastReceiver,
                        IntentFilter("sab.gt.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION")
                    )
                }
            } else {
                // With no safe activity, no SSO request is made and this initialization does not
                // go on.
                logger.err(".onInitialize SSO Link mode. No UI present")
            }
        } else { // Non SSO mode
            super.onInitialize()
        }
    }

    fun shouldSkipLogin(): Boolean {
        // True only when there is no SSO action and debug settings are enabled. This is the same
        // condition that grants isAccessAllowed in non-SSO mode.
        return ssoConfig == null && DebugSettings.getInstance().isEnabled()
    }

    @Throws(JSONException::class)
    override fun processUrl(rawMessage: JSONObject, url: String?): String? {
        // Local handling is checked before any command and returns null. The helpers in this class
        // also return null, so only null or unmatched URLs reach the base processUrl.
        if (handleUrlLocally(url)) return null
        if (url != null) {
            when (url) {
                "open_signup" -> {
                    openSignUp()
                    return null
                }
                "open_login_email_verify" -> {
                    return openEmailVerificationLogin(rawMessage)
                }
                "open_login" -> {
                    return openLoginScreen()
                }
                "open_paper" -> {
                    return openPaperTrading()
                }
                "open_home" -> {
                    return goHome()
                }
            }
        }
        return super.processUrl(rawMessage, url)
    }

    /**
     * URL logic for CQE web apps. It adds the CQE login service to the URL.
     */
    internal class CqeUrlLogic(
        initData: WebAppParams,
        webappSubscription: WebAppSubscription,
    ) :
        RestWebAppUrlLogic(initData, webappSubscription) {
        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            // Whatever URL the base composes gets the parameter SERVICE=CQE.LOGIN added through
            // UrlParams.addParam.
            val urlBuilder = super.composeURL(holder)
            UrlParams.addParam(urlBuilder, "SERVICE", "CQE.LOGIN")
            return urlBuilder
        }

        // The flags below have no hook in RestWebAppUrlLogic; they only describe this logic.

        fun getLogicName(): String? {
            return "CQEUrlLogic"
        }

        val isCacheEnabled: Boolean
            get() = false

        fun isRetryEnabled(): Boolean {
            return false
        }

        fun isSeamlessAllowed(): Boolean {
            return false
        }

        fun supportsRefresh(): Boolean {
            return false
        }

        val isNavigationLocked: Boolean
            get() = false

        fun isTokenRefreshNeeded(): Boolean {
            return false
        }

        /**
         * This is the only member here that overrides the base. It returns the same type that
         * createUrlLogic tests for.
         */
        override fun ssoType(): RestWebAppSsoParamsMgr.SSOTypeForWebApps {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
        }

        fun useSystemBrowser(): Boolean {
            return true
        }

        fun keepsSession(): Boolean {
            return true
        }

        fun isLoginRequired(): Boolean {
            return false
        }

        val isDemoAllowed: Boolean
            get() = false

        val isShowingHeader: Boolean
            get() = true
    }

    protected open fun openLoginScreen(): String? {
        // The connection counters are marked inactive before a silent logout made at the web app's
        // request. Nothing is returned to the page.
        Client.getInstance().connectionManager.counters.isActive = false
        LogoutHelper.logout(
            LogoffReason.WEBAPP_REQUESTED,
            true,
            ConnectionErrorReason.SILENT
        )
        return null
    }

    protected open fun openEmailVerificationLogin(urlObj: JSONObject?): String? {
        // Once cleared, active is never set back in this class, so isActive stays false even if
        // the startup mode check below fails.
        active = false
        Client.getInstance().connectionManager.counters.isActive = false
        val mode = AppStartupParamsMgr.getStartupMode()
        if (mode == StartupMode.EMAIL_VERIFICATION) {
            val activityHost = activityHost()
            val activity = activityHost?.activityIfSafe
            // The activity is finished and logout is run only when the host is a
            // WebDrivenFragmentActivity. The logout state comes from the startup mode itself.
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.finishWebAppActivity()
                LogoutHelper.logout(
                    mode.logoutState(),
                    true,
                    ConnectionErrorReason.SILENT
                )
            }
        } else {
            logger.err(".openLiveTradingLoginScreen failed. Client is not Email verification mode")
        }
        return null
    }

    private fun goHome(): String? {
        val activityHost = activityHost()
        val fragment = activityHost?.fragment as WebDrivenFragment<*>
        // The fragment first tries to handle back itself. Only when it does not consume the press
        // is the app sent to the root container.
        if (!fragment.onBackPressed()) { // Go to Root container and to home screen
            val activityHost = activityHost()
            val activity = activityHost?.activityIfSafe
            if (activity != null) {
                activity.runOnUiThread { openRootFromWebApp(activity) }
            }
        }
        return null
    }

    protected fun openPaperTrading(): String? {
        // Counters are set active on every path, including when paper trading is already active.
        Client.getInstance().connectionManager.counters.isActive = true
        // In email verification mode, a back press leaves the web app. Otherwise the paper trading
        // login is shown only when paper trading is not yet active.
        if (AppStartupParamsMgr.isStartupMode(StartupMode.EMAIL_VERIFICATION)) {
            val activityHost = activityHost()
            val activity = activityHost?.activityIfSafe
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.onBackPressed()
            }
        } else if (!Control.getInstance().subscriptionStore.isPaperTradingActive) {
            val activityHost = activityHost()
            val activity = activityHost?.activityIfSafe
            if (activity != null) {
                activity.runOnUiThread { showPaperTradingLogin() }
            }
        } else {
            logger.warning("openPaperTradingLoginScreen client is already in paper trading mode")
        }
        return null
    }

    private fun openSignUp() {
        logger.log("openSignUp", true)
        // The user is logged out with the email-verify startup reason first. The sign-up screen is
        // then opened through the platform runner.
        LogoutHelper.logout(
            LogoffReason.EMAIL_VERIFY_STARTUP_MODE,
            false,
            ConnectionErrorReason.SILENT
        )
        BaseTwsPlatform.runOnPlatform { openSignUpActivity() }
    }
    private fun openSignUpActivity() {
        // Returns without action when there is no activity. Otherwise it collapses back to the
        // home activity, and WelcomeRouteCallback opens the welcome screen once that activity is
        // reached.
        val activity = activity() as BaseActivity<*>? ?: return
        CollapseController.getInstance().collapseToWithCallback(activity,
            AppServices.getInstance().homeActivity, WelcomeRouteCallback())
    }

    /**
     * Opens the welcome screen once the home activity is on top.
     */
    internal class WelcomeRouteCallback : ActivityEventHandler {
        override fun onActivityStateChanged(topActivity: Activity, value: Boolean) {
            // Only a true state value starts the welcome activity.
            if (value) {
                ImpactWelcomeActivity.startActivity(topActivity, true)
            }
        }

        override fun isActivityReady(topActivity: Activity): Boolean {
            // Ready only when the top activity's class is exactly the home activity class;
            // subclasses do not match.
            return topActivity.javaClass == AppServices.getInstance().homeActivity
        }
    }

    override fun isActive(): Boolean {
        // Both this subscription's own flag and the base state must be true.
        return active && super.isActive()
    }

    companion object {
        /**
         * Closes the web app activity and opens the root container
         */
        private fun openRootFromWebApp(activity: Activity) {
            // A WebDrivenFragmentActivity closes through finishWebAppActivity; any other activity
            // is simply finished.
            if (activity is WebDrivenFragmentActivity<*>) {
                activity.finishWebAppActivity()
            } else {
                activity.finish()
            }
            // The root container starts with the configured root fragment and the open_in_root
            // flag set to true.
            val intent = Intent(activity, RootContainerActivity::class.java)
            intent.putExtra("sab.gt.root.fragment", AppServices.getInstance().rootFragment)
            intent.putExtra("open_in_root", true)
            activity.startActivity(intent)
        }

        private fun showPaperTradingLogin() {
            // Reached on the UI thread from openPaperTrading, only when paper trading is not yet
            // active.
            Client.getInstance().showLoginDialog(true, true, null)
        }
    }
}
