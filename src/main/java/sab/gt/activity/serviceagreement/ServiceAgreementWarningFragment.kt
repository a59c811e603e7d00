/*
 * Shows the agreement warning that must be answered before the app continues, with two links and
 * accept and decline buttons. The text embeds a placeholder token as the agreement link's href and
 * the language-dependent privacy URL. The click callback opens ServiceAgreementActivity for the
 * token and the browser for the privacy URL. OK stores acceptance in AppConfig, starts the splash
 * intent and finishes the activity, while Cancel ends the process. currentUrl is also called by
 * ServiceAgreementFragment to build its own body text.
 */
package sab.gt.activity.serviceagreement

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.client.Client
import app.compat.AndroidResources
import app.startup2.AutoLoginHelper
import app.activity.base.BaseFragment
import sab.gt.activity.launcher.LauncherActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.login.LanguageManager
import app.shared.persistent.AppConfig
import app.shared.ui.component.LinkTextView
import kotlin.system.exitProcess

class ServiceAgreementWarningFragment : BaseFragment<BaseSubscription>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.service_agreement_warning_fragment, container, false)

        val detailsTextView: LinkTextView = root.findViewById(R.id.detailsText)
        // Using the placeholder as an href means clicking it reaches the callback below, which
        // opens a screen instead of loading a web address.
        detailsTextView.text =
            Html.fromHtml(AndroidResources.getFormattedString(
                R.string.CN_SERVICE_AGREEMENT_WARNING,
                SERVICE_AGREEMENT_URL_PLACEHOLDER,
                currentUrl()),
                Html.FROM_HTML_MODE_COMPACT)
        detailsTextView.linkClickUrlCallback({ url ->
            when (url) {
                currentUrl() -> {
                    Client.getInstance().openUrl(currentUrl(), false)
                    true
                }
                // The placeholder link opens the full service agreement screen
                SERVICE_AGREEMENT_URL_PLACEHOLDER -> {
                    // The intent goes through AutoLoginHelper.addDemoLoginExtra before starting;
                    // if the fragment is detached, activity is null and no screen is started.
                    val intent = Intent(activity, ServiceAgreementActivity::class.java).also {
                        AutoLoginHelper.addDemoLoginExtra(activity, it)
                    }
                    activity?.startActivity(intent)
                    true
                }
                else -> false
            }
        }, true)
        root.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // Acceptance is written before the splash intent starts and this activity finishes.
            AppConfig.instance.setServiceAgreementAccepted(true)
            startActivity(LauncherActivity.getSplashActivityIntent(requireActivity()))
            requireActivity().finish()
        }
        // Declining the agreement terminates the app
        root.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            requireActivity().finish()
            // exitProcess(10) runs only if killProcess has not already ended the process.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
        return root
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    companion object
    {
        // This is not a web address; it is a token matched only by the click callback.
        private const val SERVICE_AGREEMENT_URL_PLACEHOLDER = "SERVICE_AGREEMENT"
        private const val PRIVACY_POLICY_URL_EN = "https://www.trading-portal.example/en/accounts/legalDocuments/privacy.php"
        private const val PRIVACY_POLICY_URL_CN = "https://www.trading-portal.example/cn/index.php?f=4085"
        fun currentUrl() = if (LanguageManager.isEnglishOrUnsupported()) {
            PRIVACY_POLICY_URL_EN
        } else { PRIVACY_POLICY_URL_CN }
    }
}
