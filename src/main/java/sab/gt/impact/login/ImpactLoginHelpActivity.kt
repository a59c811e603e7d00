/*
 * Full-screen help screen shown when the partner's own app must be opened or installed first. The
 * caller may pass an intent for that app. If it is present, the open-app fragment is shown; if
 * absent, the download-app fragment is shown. The intent is kept across recreation in a nested
 * bundle. The fragment's three buttons launch that intent or open the store page, start the
 * deep-link login (blocked with a dialog for the Australia region when the app is missing), or
 * start a demo login. On resume, if authentication has started, the login activity is opened.
 */
package sab.gt.impact.login

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.Toast
import app.client.Client
import app.compat.AndroidResources
import control.AllowedFeatures
import app.activity.base.BaseActivity
import sab.gt.activity.image.BaseStartupActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.login.DemoLoginLogic
import shared.app.BaseClient
import sab.gt.shared.auth.token.AuthRegion
import app.shared.util.AppInstallUtils
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.MessageUtils

class ImpactLoginHelpActivity : BaseActivity<BaseSubscription>(), DemoLoginLogic.UiProvider {

    companion object {
        /**
         * Extra key used for the launch intent and, wrapped in its own Bundle, for saved state.
         */
        private const val HSBC_MAIN_APP_INTENT = "HSBC_main_app_intent"

        @JvmStatic
        fun startActivity(context: Context, intentOfHsbcMainApp: Intent?) {
            val intent = Intent(context, ImpactLoginHelpActivity::class.java)
            intent.putExtra(HSBC_MAIN_APP_INTENT, intentOfHsbcMainApp)
            context.startActivity(intent)
        }
    }

    /**
     * Intent for the external app. Null means the screen offers a download instead of opening the
     * app.
     */
    private var hsbcMainAppIntent: Intent? = null

    override fun getThemeId(): Int {
        return if (AllowedFeatures.isImpactOnly()) R.style.Theme_ImpactBase_Light_HSBC_Login else super.getThemeId()
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun onCreateDialog(id: Int, fragmentArgs: Bundle?): Dialog? {
        // DemoLoginLogic gets the first chance to create the dialog. The base class handles only
        // the ids for which it returns null.
        return DemoLoginLogic.createDialog(activity, id, fragmentArgs) ?: super.onCreateDialog(id, fragmentArgs)
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, fragmentArgs: Bundle?) {
        super.onPrepareDialog(id, dialog, fragmentArgs)
        DemoLoginLogic.handleDialogAction(id, dialog, fragmentArgs)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility = 0x000100
        window.statusBarColor = Color.TRANSPARENT
        setFeatureFullscreen()
        setContentView(R.layout.single_fragment)

        val fragmentManager = supportFragmentManager
        val fragment: ImpactLoginHelpFragment
        // On first creation the fragment is chosen and added. On recreation the fragment manager
        // has already restored it, so it is looked up instead of being added a second time.
        if (savedInstanceState == null) {
            hsbcMainAppIntent = intent.getParcelableExtra(HSBC_MAIN_APP_INTENT)
            fragment = if (hsbcMainAppIntent != null) {
                HsbcOpenAppHelpFragment()
            } else {
                HsbcDownloadAppHelpFragment()
            }
            fragmentManager.beginTransaction().add(R.id.fragment_holder, fragment).commit()
        } else {
            // The typed getParcelable is used from Android 13 (TIRAMISU) up. Older versions need
            // the deprecated untyped call.
            hsbcMainAppIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getBundle(HSBC_MAIN_APP_INTENT)?.getParcelable(HSBC_MAIN_APP_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getBundle(HSBC_MAIN_APP_INTENT)?.getParcelable(HSBC_MAIN_APP_INTENT)
            }
            // The cast relies on the restored fragment in fragment_holder being one of the help
            // fragments added above.
            fragment = fragmentManager.findFragmentById(R.id.fragment_holder) as ImpactLoginHelpFragment
        }
        // The background follows the variant: the plain background for download and the alternate
        // one when an app intent exists.
        setWindowBackground(if (hsbcMainAppIntent == null) R.drawable.impact_login_help_bg else R.drawable.impact_login_help_bg_scratch)
        // The listener is a plain field on the fragment and does not survive recreation, so it is
        // set again on every onCreate.
        fragment.listener = object : ImpactLoginHelpFragment.Listener {
            override fun onPrimaryAction() {
                if (hsbcMainAppIntent != null) {
                    startActivity(hsbcMainAppIntent)
                } else {
                    // Without an app intent, the primary button opens the store page for the
                    // package chosen by packageName().
                    val marketUrl = BaseUIUtil.composeAppOpenOnMarketUrl(packageName())
                    BaseClient.getInstance().loginWithFlag(marketUrl, false)
                }
            }

            override fun onSecondaryAction() {
                // Web login is not available for the Australia region when the HSBC app isn't installed
                if (!AppInstallUtils.isAppInstalled() && AuthRegion.getDefault() == AuthRegion.australia) {
                    MessageUtils.logWarning("Login has been blocked for the Australia region:  HSBC MBX isn't installed(MOBILEPLAT-28521)")

                    val commonPart = AndroidResources.getString(R.string.HSBC_AUSTRALIA_WEB_LOGIN_IS_NOT_AVAILABLE)
                    val text = SpannableString("$commonPart\n${AndroidResources.getString(R.string.HSBC_WE_WILL_KEEP_YOU_UPDATED)}")
                    text.setSpan(StyleSpan(Typeface.BOLD), 0, commonPart.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text.setSpan(RelativeSizeSpan(1.2f), 0, commonPart.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    BaseUIUtil.newAlertDialogBuilder(context)
                            .setMessage(text)
                            .setPositiveButton(AndroidResources.getString(R.string.DISMISS_LABEL), null)
                            .create().show()
                    return
                }
                // Otherwise a deep-link login URL is requested and passed to loginWithFlag with
                // false, unlike ImpactHsbcLoginLogic, which opens it as a view intent.
                val client = Client.instance()
                client.loginSubscription.startIbrokerDhLogin { url ->
                    MessageUtils.logWithFlag("ImpactLoginHelpActivity->Start deeplink:$url", true)
                    client.loginWithFlag(url, false)
                }
            }

            override fun onTertiaryAction() {
                DemoLoginLogic.startDemoLogin(null, this@ImpactLoginHelpActivity)
            }
        }
    }

    public override fun onResumeGuarded() {
        super.onResumeGuarded()
        // If authentication has started by the time this screen resumes, the login activity is
        // started.
        if (BaseStartupActivity.zenithAuthStarted()) {
            BaseStartupActivity.startLoginActivity(this, true)
        }
    }

    public override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // The intent is saved only when present. A restore without the bundle leaves the field
        // null, which selects the download background and store-page action.
        if (hsbcMainAppIntent != null) {
            val hsbcMainAppIntentBundle = Bundle()
            hsbcMainAppIntentBundle.putParcelable(HSBC_MAIN_APP_INTENT, hsbcMainAppIntent)
            outState?.putBundle(HSBC_MAIN_APP_INTENT, hsbcMainAppIntentBundle)
        }
    }

    /**
     * The store package depends on the build and the region. Impact-only builds pick by default
     * region, with Australia getting its own package. Every other build uses one fixed package.
     */
    fun packageName(): String {
        if (AllowedFeatures.isImpactOnly()) {
            val region = AuthRegion.getDefault()
            return if (CoreUtils.areEqual(region, AuthRegion.australia)) "au.com.hsbc.hsbcaustralia" else "ae.hsbc.hsbcuae"
        }
        return "com.ibkr.impact.app"
    }

    override fun showToast(resId: Int, duration: Int) {
        Toast.makeText(activity, resId, duration).show()
    }
}
