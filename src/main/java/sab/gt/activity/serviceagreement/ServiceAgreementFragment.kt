/*
 * Shows the service agreement body text with two embedded links and opens those links outside the
 * app. The view is built by inflating the layout and filling a LinkTextView with a formatted HTML
 * string. That string gets the privacy policy URL from ServiceAgreementWarningFragment and the
 * help URL from this class's companion. A link-click callback compares each clicked URL with the
 * same two values and hands a match to Client.openUrl. The fragment uses no data subscription.
 */
package sab.gt.activity.serviceagreement

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.client.Client
import app.compat.AndroidResources
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.login.LanguageManager
import app.shared.ui.component.LinkTextView

class ServiceAgreementFragment : BaseFragment<BaseSubscription>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.service_agreement_fragment, container, false)

        val detailsTextView: LinkTextView = root.findViewById(R.id.detailsText)
        // The privacy policy URL is the first format argument and the help URL is the second, so
        // swapping them would swap the two links in the rendered text.
        detailsTextView.text =
            Html.fromHtml(AndroidResources.getFormattedString(
                R.string.CN_SERVICE_AGREEMENT_BODY,
                ServiceAgreementWarningFragment.currentUrl(),
                currentUrl()),
                Html.FROM_HTML_MODE_COMPACT)
        // Known links open externally; returning true marks the click as handled
        detailsTextView.linkClickUrlCallback({ url ->
            when (url)
            {
                // Both URLs are recomputed on each click; if the language changes after rendering,
                // a clicked href no longer matches and falls through to else, returning false.
                ServiceAgreementWarningFragment.currentUrl() -> { Client.getInstance().openUrl(ServiceAgreementWarningFragment.currentUrl(), false); true }
                currentUrl() -> { Client.getInstance().openUrl(currentUrl(), false); true }
                else -> false
            }
        }, true)
        return root
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    companion object
    {
        private const val HELP_URL_CN = "https://www.trading-portal.example/cn/index.php?f=47067"
        private const val HELP_URL_EN = "https://www.trading-portal.example/en/index.php?f=47047"
        // Picks the URL from the language on every call: English or an unsupported language gives
        // HELP_URL_EN, and any other language gives HELP_URL_CN.
        fun currentUrl() = if (LanguageManager.isEnglishOrUnsupported()) {
            HELP_URL_EN
        } else { HELP_URL_CN }
    }
}
