/*
 * Ties an option-wizard web page to live record data. onInitialize starts the inner loader and
 * registers a command whose server replies pass through preProcessReceivedData. Prompt messages
 * are consumed there to update strategy, symbol and recordId, and any other payload goes on to the
 * page. Strategy and symbol reach the page both as URL parameters and in the handshake payload,
 * but only when both are non-empty. Resume subscribes uiListener to the record for recordId so its
 * updates reach the host activity, and pause detaches it along with any pendingListener the loader
 * attached after error code 300.
 */
package app.tortarex

import control.Control
import control.ControlProvider
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import org.json.JSONException
import org.json.JSONObject
import app.records.RecordHolder
import app.records.RecordListener
import app.activity.base.ActivityHost
import app.activity.webdriver.CexMessage
import app.activity.webdriver.WebAppSubscription
import app.activity.webdriver.WebDrivenSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import sab.gt.impact.options.wizard.TortaRexWebAppActivity
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import text.CoreUtils
import utils.MessageUtils
import utils.UrlParams
import webdriver.HandshakePayload
import webdriver.RestWebAppType
import webdriver.WebDrivenCommand
import webdriver.WebCommandHandler
import fix.message.ActionContext

class TortaRexSubscription(key: BaseSubscription.SubscriptionKey) : WebDrivenSubscription(key) {
    private var webAppLogic: RestWebAppUrlLogic? = null
    private var currentCommand: WebDrivenCommand? = null
    /**
     * Contract id whose record is followed; set by setRecordId or by a prompt's conid, looked up
     * on resume and sent in the handshake.
     */
    private var recordId: String? = null
    private var strategy: String? = null
    private var symbol: String? = null
    /**
     * Record that uiListener is subscribed to. Pause unsubscribes but keeps the reference, so it
     * stays non-null after any resume that found a record.
     */
    private var actualRecord: Record? = null
    /**
     * Routes updates of the three display fields to updateRecordUi; this one instance must be
     * passed to both subscribe and unsubscribe so each pair matches.
     */
    private val uiListener: ControlProvider = RecordHolder(
        RecordListener { updateRecordUi(it) },
        IntFlags(MarketDataField.DISPLAY_PRIMARY, MarketDataField.DISPLAY_SECONDARY, MarketDataField.DISPLAY_TERTIARY)
    )
    /**
     * Listener set after error code 300 to open the option chain; it is cleared on pause.
     */
    private var pendingListener: ControlProvider? = null

    fun setRecordId(recordId: String?) {
        this.recordId = recordId
    }

    fun setStrategy(strategy: String?) {
        this.strategy = strategy
    }

    fun setSymbol(symbol: String?) {
        this.symbol = symbol
    }

    fun getSubscriptionName(): String? {
        return null
    }

    /**
     * Always returns null, so a prompt is never forwarded to the page; a prompt without a data
     * object is only logged.
     */
    private fun handlePrompt(message: JSONObject): String? {
        try {
            applyPromptData(message.getJSONObject("data"))
        } catch (e: JSONException) {
            logger().log(e.message, true)
        }
        return null
    }

    /**
     * The page's prompt carries the wizard's current choice in the handshake's keys: the strategy
     * (STY), the symbol (SMB), and the contract (conid) whose record the screen follows. While a
     * record is followed (resumed), the screen moves to the new one at once; otherwise on resume.
     */
    private fun applyPromptData(data: JSONObject) {
        data.optString("STY").takeIf { it.isNotEmpty() }?.let { strategy = it }
        data.optString("SMB").takeIf { it.isNotEmpty() }?.let { symbol = it }
        val conid = data.optString("conid")
        // A repeated conid is ignored, so the subscription is not torn down and rebuilt for the
        // same contract.
        if (conid.isNotEmpty() && conid != recordId) {
            recordId = conid
            val followed = actualRecord
            if (followed != null) {
                followed.unsubscribe(uiListener)
                // If no record exists for the conid, actualRecord becomes null and nothing is
                // subscribed until a later resume finds one.
                actualRecord = Control.getInstance().getRecordByConid(conid)
                actualRecord?.subscribe(uiListener)
            }
        }
    }

    override fun onInitialize() {
        // Any earlier loader is destroyed first so only one web app feeds this subscription.
        if (webAppLogic != null) {
            webAppLogic!!.destroy()
        }
        val tortaRex = TortaRexRestWebApp(this)
        tortaRex.loadUrl()
        webAppLogic = tortaRex

        // The server's replies come through this command and go to the page (the host fragment
        // sends the handshake once the page is loaded).
        val command = WebDrivenCommand(
            object : WebCommandHandler {
                override fun handleText(message: String?) {
                    sendToWebApp(message)
                }

                override fun handleJson(data: JSONObject, context: ActionContext?) {
                    preProcessReceivedData(data)?.let { sendToWebApp(it) }
                }
            },
            sourceUrl(),
            getCommandType().type()
        )

        Control.getInstance().setCommand(command)
        currentCommand = command
    }

    override fun getWebDrivenHandler(): HandshakePayload {
        return object : CexMessage(webAppVersion(), null, recordId) {

            override fun fillPayload(payload: JSONObject) {
                super.fillPayload(payload)

                // OW is added only when both strategy and symbol are non-empty; its STY and SMB
                // keys match the ones applyPromptData reads back from prompts.
                if (CoreUtils.isNotEmpty(strategy) && CoreUtils.isNotEmpty(symbol)) {
                    payload.put(
                        "OW",
                        JSONObject()
                            .put("STY", strategy)
                            .put("SMB", symbol)
                    )
                }
            }
        }
    }

    override fun onFragmentResumed(fragment: ActivityHost) {
        super.onFragmentResumed(fragment)
        if (recordId != null) {
            // The lookup is redone on each resume, so a recordId set through setRecordId while
            // paused takes effect here.
            actualRecord = Control.getInstance().getRecordByConid(recordId)
            if (actualRecord != null) {
                actualRecord!!.subscribe(uiListener)
            }
        }
    }

    override fun onFragmentPaused(fragment: ActivityHost) {
        super.onFragmentPaused(fragment)
        if (actualRecord != null) {
            actualRecord!!.unsubscribe(uiListener)
        }
        // The pending listener can only be detached when actualRecord is known, but it is dropped
        // either way so a later error 300 starts afresh.
        if (pendingListener != null) {
            if (actualRecord != null) {
                actualRecord!!.unsubscribe(pendingListener!!)
            }
            pendingListener = null
        }
    }

    override fun preProcessReceivedData(message: JSONObject): String? {
        try {
            // The server message must wrap its content in a P object; a missing P or action
            // throws, is logged, and yields null so nothing is sent.
            val payload = message.getJSONObject("P")
            if (CoreUtils.stringsEqual(payload.getString("action"), "prompt")) {
                return handlePrompt(payload)
            }
            // Any other action is forwarded as the inner P object alone, without the outer
            // wrapper.
            return payload.toString()
        } catch (e: JSONException) {
            MessageUtils.logWithFlag(e.message, true)
        }
        return null
    }

    override fun getCommandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.OPTION_WIZARD
    }

    override fun survivalLevel(): BaseSubscription.SurvivalLevel {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
    }

    fun updateRecordUi(
        record: Record
    ) {
        // With no activity nothing happens; an activity of another type makes the cast throw.
        val host = activity() as TortaRexWebAppActivity?
        host?.updateFromRecordUi(record)
    }

    inner class TortaRexRestWebApp(webappSubscription: WebAppSubscription) :
        RestWebAppLoader(webappSubscription, RestWebAppType.OPTION_WIZARD) {

        override fun applyInitData(initData: WebAppParams): WebAppParams {
            val updatedInitData = super.applyInitData(initData)
            val baseUrl = updatedInitData.baseUrl
            // Guarantees a hash route: a base URL such as base/app becomes base/app#/, while one
            // already containing #/ is left as it is.
            if (!baseUrl!!.contains("#/")) {
                updatedInitData.setBaseUrl("$baseUrl#/")
            }
            return updatedInitData
        }

        override fun handleErrorOnUiThread(i: Int, message: String?) {
            super.handleErrorOnUiThread(i, message)
            // Only error code 300 arms the option-chain listener; other errors get just the
            // superclass handling.
            if (i == 300) {
                val handler = RecordListener {
                    openOptionChainForRecord(it)
                }

                // The host activity must be an TortaRexWebAppActivity here; otherwise the cast
                // throws.
                pendingListener?.let { actualRecord?.unsubscribe(it) }
                pendingListener = RecordHolder(
                    handler,
                    (this@TortaRexSubscription.activity() as TortaRexWebAppActivity)!!.optionChainFlags()
                )

                // If no record is followed yet, the listener is kept but not subscribed, and pause
                // clears it.
                val tempRecord = actualRecord
                if (tempRecord != null) {
                    tempRecord!!.subscribe(pendingListener!!)
                }
            }
        }

        private fun openOptionChainForRecord(record: Record) {
            val host = this@TortaRexSubscription.activity() as TortaRexWebAppActivity?
            host?.openOptionChainActivityDueToMissingLink(record)
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            // Strategy and symbol become legSecType and symbol URL parameters under the same
            // both-non-empty rule as the handshake's OW object.
            val stringBuilder = super.composeUrl(holder)

            if (CoreUtils.isNotEmpty(strategy) && CoreUtils.isNotEmpty(symbol)) {
                UrlParams.appendParam(stringBuilder, "legSecType", strategy)
                UrlParams.appendParam(stringBuilder, "symbol", symbol)
            }

            return stringBuilder
        }

    }

    companion object
}
