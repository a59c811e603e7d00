package markets

import app.activity.base.BaseActivity
import app.activity.base.NavigationRootHost
import app.activity.navmenu.NavMenuController
import app.activity.webdriver.WebappConfigureMenuState
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.quote.QuoteDetailsParser
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import account.Account
import sab.gt.impact.explore.ExploreTopDialects
import shared.app.BaseTwsPlatform
import text.CoreUtils
import utils.HeaderButtons
import utils.StringHelper
import utils.UrlParams
import webdriver.HandshakePayload
import webdriver.RestWebAppType
import webdriver.WebDrivenCommand
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject

class MarketsWebAppSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) :
    RestWebAppSubscription(key, webAppParams) {
    var lastMessage: String? = ""
    /**
     * Holds the field ids of the right buttons added so far, so the next round of header parsing
     * can remove exactly those before adding new ones.
     */
    private var pendingKeys2: MutableSet<String?> = CopyOnWriteArraySet()

    private val listener: QuoteDetailsParser = object : QuoteDetailsParser() {
        override fun setConfigPage(configPage: Boolean?) {
            // Menu state is UI state, so the update is handed to the UI thread.
            BaseTwsPlatform.runOnUiThread({ updateMenuState(this@MarketsWebAppSubscription, configPage) })
        }

        override fun onNoRightFields() {
            HeaderButtons.remove(this@MarketsWebAppSubscription, this@MarketsWebAppSubscription.pendingKeys2)
            this@MarketsWebAppSubscription.pendingKeys2.clear()
        }

        // Only the COD_CONFIG_DONE field becomes a button and gets tracked; any other field id is
        // ignored.
        override fun onRightField(fieldId: String?, tab: String?, action: String?) {
            if ("COD_CONFIG_DONE" == fieldId) {
                HeaderButtons.add(this@MarketsWebAppSubscription, tab, fieldId)
                this@MarketsWebAppSubscription.pendingKeys2.add(fieldId)
            }
        }

        // A new set of right fields is starting, so the buttons from the previous round are
        // removed and their keys forgotten.
        override fun onRightStart() {
            HeaderButtons.remove(this@MarketsWebAppSubscription, this@MarketsWebAppSubscription.pendingKeys2)
            this@MarketsWebAppSubscription.pendingKeys2.clear()
        }

        override fun setTitle(title: String?) {
            this@MarketsWebAppSubscription.lastMessage = title
        }
    }

    /** The actions this page sends besides the common ones (no base hook: the page's own list). */
    fun supportedActions(): MutableList<String> {
        return actionNames.toMutableList()
    }

    /** While paused the server replies are not taken (the web-driven base's pause; RestWebAppSubscription keeps the page). */
    override fun onSubscriptionPause() {
        releaseWebDriven(false)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RestLogic()
    }

    override fun getWebDrivenHandler(): HandshakePayload {
        val version: String = webAppVersion()
        return object : HandshakePayload(version, null) {
            override fun fillPayload(payload: JSONObject) {
                // The markets web app needs no extra handshake data.
            }
        }
    }

    override fun getCommandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.TWS_WIDGETS
    }

    /**
     * The page asks to leave ("close" action). Hosts that are not a NavigationRootHost are not
     * closed here at all. A navigation root falls back to the nav menu's back handling instead of
     * closing.
     */
    override fun handleExitAction(json: JSONObject): String? {
        val activity = activity()
        if (activity is NavigationRootHost) {
            if (activity.isNavigationRoot()) {
                NavMenuController.handleBackFallback(activity, (activity as BaseActivity<*>).navigationDrawer())
            } else {
                return super.handleExitAction(json)
            }
        }
        return null
    }

    override fun loggerName(): String {
        return "MarketsWebAppSubscription"
    }

    /**
     * Returning null means the message was consumed here. A "native_header" message is parsed
     * later through postAction and never reaches the superclass.
     */
    override fun processUrl(rawMessage: JSONObject, url: String?): String? {
        if (handleUrlLocally(url)) return null
        if (CoreUtils.stringsEqual("native_header", url)) {
            postToUiThread({ this@MarketsWebAppSubscription.listener.parseResponse(rawMessage) })
            return null
        }
        return super.processUrl(rawMessage, url)
    }

    /**
     * A server reply on its way to the page: only the "P" object goes, as a string. If "P" is
     * missing or is not an object, the error is logged and nothing is sent.
     */
    override fun preProcessReceivedData(jsonObject: JSONObject): String? {
        try {
            val res = jsonObject.getJSONObject("P")
            // Secure parameters are masked before the full message is written to the extended log.
            if (logger().extLogEnabled()) logger().log(
                ".preProcessReceivedData: " + StringHelper.replaceEncrypted(
                    jsonObject.toString(),
                    UrlParams.secureParams()
                )
            )
            return res.toString()
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData" + e.message)
            return null
        }
    }

    /**
     * The markets app is not tied to an account, so both account parameters are empty and no
     * account selector or account data is requested. (The loader has no hooks for these flags: they
     * are the page's own values.)
     */
    private inner class RestLogic() :
        RestWebAppLoader(this@MarketsWebAppSubscription, RestWebAppType.MARKETS) {
        fun accountTypeParam(account: Account): String {
            return ""
        }

        fun allowsNavigation(): Boolean {
            return true
        }

        fun accountIdParam(account: Account): String {
            return ""
        }

        fun showsCloseButton(): Boolean {
            return false
        }

        fun showsAccountSelector(): Boolean {
            return false
        }

        fun needsAccountData(): Boolean {
            return false
        }
    }

    companion object {
        val actionNames: List<String> = listOf(
            "get_crypto_watchlist",
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
            ExploreTopDialects.IPOS.actionName(),
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
            ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )

        /**
         * A null configPage is treated like false and closes the configure menu.
         */
        private fun updateMenuState(subscription: MarketsWebAppSubscription, configPage: Boolean?) {
            subscription.configureMenu().setState(
                if (configPage == true) WebappConfigureMenuState.MARKETS_GENERAL
                else WebappConfigureMenuState.CLOSED
            )
        }
    }
}
