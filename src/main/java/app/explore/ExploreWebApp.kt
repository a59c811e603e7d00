/*
 * Handles the custom actions that an explore web page sends, and builds the URL that page is
 * loaded from. processUrl matches the action name against the ExploreTopDialects action names. For
 * most of them, when a host view exists, it builds an ApiMessage and sends it through Control
 * together with an ExploreJSONCommand, which is given this instance, the message's request id and
 * the dialect. The scanner-instruments action instead starts a ScannerInstrumentsAction, whose
 * onActivity override opens a scanner screen. ExploreUrlLogic adds feature flags taken from the
 * cache manager to the page URL, and the constructor registers each instance with
 * SubscriptionManager.
 */
package app.explore

import android.app.Activity
import android.content.Intent
import app.client.SubscriptionManager
import control.Control
import webapp.lens.DisclosureUrlLogic
import lookup.parsers.FiltersRequest
import org.json.JSONException
import org.json.JSONObject
import app.activity.base.BaseActivity
import app.activity.webdriver.WebDrivenHostView
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.activity.melneno.restapiwebapp.lens.LensCustomActionHandler
import sab.gt.impact.explore.ExploreTopDialects
import sab.gt.impact.search.scanner.ScannerInstrumentsActivity
import sab.gt.impact.search.scanner.ScannerFiltersSubscription
import sab.gt.impact.search.scanner.ScannerType
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.util.SelectContractIntents
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import fix.message.ApiMessage
import webdriver.WebDrivenCommand

class ExploreWebApp(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) :
    LensCustomActionHandler(key, webAppParams) {
    /**
     * The page counts as enabled only while WebDrivenHostView does not disallow SSO, and as
     * supported only when the cache manager reports the impact entitlement.
     */
    inner class ExploreUrlLogic : DisclosureUrlLogic(
        this@ExploreWebApp, this@ExploreWebApp.getWebAppParams()
    ) {
        override fun isEnabled(): Boolean {
            return !WebDrivenHostView.isSsoDisallowed()
        }

        override fun isSupported(): Boolean {
            return Control.getInstance().cacheManager.hasImpactEntitlement()
        }

        val isOptionsSupported: Boolean
            get() = Control.getInstance().cacheManager.supportsOptions()

        /**
         * Adds flags after the superclass URL: showIaAd only when the cache manager enables it,
         * showPopular and showScanner on every call, and supportsOpt only when options are
         * supported; for example, options supported but trading not allowed gives
         * supportsOpt=blocked.
         */
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val sb = super.composeURL(holder)
            if (Control.getInstance().cacheManager.isIaAdEnabled()) {
                UrlParams.appendParam(sb, "showIaAd", true)
            }
            UrlParams.appendParam(sb, "showPopular", true)
            UrlParams.appendParam(sb, "showScanner", true)

            if (isOptionsSupported) {
                UrlParams.appendStringParam(
                    sb, "supportsOpt",
                    if (Control.getInstance().cacheManager.isOptionsTradingAllowed()) "true" else "blocked"
                )
            }
            return sb
        }
    }

    /**
     * Each call builds a new ExploreUrlLogic that is bound to this instance and its current web
     * app params.
     */
    public override fun createUrlLogic(): RestWebAppUrlLogic {
        return ExploreUrlLogic()
    }

    public override fun getCommandType(): WebDrivenCommand.Type? {
        return WebDrivenCommand.Type.IMPACT_EXPLORE
    }

    /**
     * Every recognised action returns null, whether or not a request went out; only unmatched
     * action names reach super.processUrl, whose result is passed back.
     */
    public override fun processUrl(
        rawMessage: JSONObject,
        actionName: String?
    ): String? {
        // The host is read once; when it is null, no message is sent and only an error is logged.
        val host: WebDrivenHostView? = hostView()
        if (actionName == ExploreTopDialects.TOP_MARKET_MOVERS.actionName()) {
            val data: JSONObject? = rawMessage.optJSONObject("data")
            // The industry is null when the message has no data object; a missing key gives
            // optString's empty string, which IndustryDialectRequest checks with
            // CoreUtils.isNotEmpty before adding the field.
            val industry: String? = if (null == data) null else data.optString("industry")
            if (null != host) {
                val message: ApiMessage =
                    IndustryDialectRequest(industry, ExploreTopDialects.TOP_MARKET_MOVERS)
                Control.getInstance().sendMessage(
                    message, ExploreJSONCommand(
                        this, message.requestId(),
                        ExploreTopDialects.TOP_MARKET_MOVERS
                    )
                )
            } else {
                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        } else if (actionName == ExploreTopDialects.IPOS.actionName()) {
            if (null != host) {
                // IPOS takes no parameters, so a plain ApiMessage carrying only the dialect code
                // name is sent.
                val message: ApiMessage = ApiMessage(ExploreTopDialects.IPOS.codeName())
                Control.getInstance().sendMessage(
                    message, ExploreJSONCommand(
                        this, message.requestId(),
                        ExploreTopDialects.IPOS
                    )
                )
            } else {
                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        } else if (actionName == ExploreTopDialects.TOP_ESG.actionName()) {
            if (null != host) {
                val data: JSONObject? = rawMessage.optJSONObject("data")
                val industry: String? = if (null == data) null else data.optString("industry")
                val message: ApiMessage =
                    IndustryDialectRequest(industry, ExploreTopDialects.TOP_ESG)
                Control.getInstance().sendMessage(
                    message,
                    ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.TOP_ESG)
                )
            } else {
                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        } else if (actionName == ExploreTopDialects.SCANNER_FILTERS_STOCKS.actionName()) {
            if (null != host) {
                // Scanner filters are requested with a FiltersRequest built from the dialect code
                // name, not with an industry request.
                val message: ApiMessage =
                    FiltersRequest(ExploreTopDialects.SCANNER_FILTERS_STOCKS.codeName())
                val myCommand: ExploreJSONCommand = ExploreJSONCommand(
                    this, message.requestId(),
                    ExploreTopDialects.SCANNER_FILTERS_STOCKS
                )
                Control.getInstance().sendMessage(message, myCommand)
            } else {
                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        } else if (actionName == ExploreTopDialects.SCANNER_INSTRUMENTS_STOCKS.actionName()) {
            if (null != host) {
                val data: JSONObject? = rawMessage.optJSONObject("data")
                // The data object may be null here; openScanner then falls back to the generic
                // stocks scanner.
                val scannerInstrumentsAction: ScannerInstrumentsAction =
                    ScannerInstrumentsAction(data)
                scannerInstrumentsAction.startAction()
            } else {

                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        } else if (actionName == ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName()) {
            if (null != host) {
                // Like IPOS, this dialect is sent as a bare ApiMessage with no extra fields.
                val message: ApiMessage =
                    ApiMessage(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
                val myCommand: ExploreJSONCommand = ExploreJSONCommand(
                    this, message.requestId(),
                    ExploreTopDialects.MOST_ACTIVE_OPTIONS
                )
                Control.getInstance().sendMessage(message, myCommand)
            } else {
                getLogger().err(
                    ".preProcessCustomSentData() action " + actionName
                            + " was not processed due consumer is not available"
                )
            }
            return null
        }

        return super.processUrl(rawMessage, actionName)
    }

    /**
     * onActivity casts to BaseActivity<*>, so it expects that type; any other Activity makes the
     * cast throw ClassCastException.
     */
    inner class ScannerInstrumentsAction(private val scannerParams: JSONObject?) :
        ActivityStateHost.ActivityActionState() {
        override fun onActivity(activity: Activity) {
            openScanner(activity as BaseActivity<*>)
        }

        /**
         * With params, one ScannerOption is parsed from the JSON and, if parsing throws
         * JSONException, an empty option list is passed instead; the STOCKS scanner is opened with
         * both flags false, and without params the stocks scanner intent from
         * SelectContractIntents is started.
         */
        fun openScanner(activity: BaseActivity<*>) {
            if (null != scannerParams) {
                var scannerOptions: ArrayList<ScannerFiltersSubscription.ScannerOption?>
                scannerOptions = try {
                    val scannerOption: ScannerFiltersSubscription.ScannerOption? =
                        ScannerFiltersSubscription.ScannerOption(scannerParams)
                    ArrayList<ScannerFiltersSubscription.ScannerOption?>(mutableListOf(scannerOption))
                } catch (e: JSONException) {
                    ArrayList<ScannerFiltersSubscription.ScannerOption?>()
                }

                val intent: Intent = ScannerInstrumentsActivity.createIntent(
                    activity, ScannerType.STOCKS, scannerOptions, false,
                    false
                )
                activity.startActivity(intent)
            } else activity.startActivity(SelectContractIntents.stocksScannerIntent(activity))
        }
    }

    companion object {}

    /**
     * Registration runs at construction, after the superclass constructor, so each instance is
     * added to SubscriptionManager as soon as it exists.
     */
    init {
        SubscriptionManager.addSubscription(this)
    }
}
