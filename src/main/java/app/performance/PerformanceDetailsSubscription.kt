/*
 * Backs the performance-details web page and relays traffic between the server and the page. On
 * initialize it registers a PERF WebDrivenCommand with Control, unwraps the "P" object of each
 * JSON reply and sends it to the page. On release it unregisters that same command instance. Exit
 * requests that carry both an exit flag and a confirm open a back dialog once per initialization,
 * and other exit requests go to the base class. The handshake payload and the URL carry the conid
 * string, the current quantity and the canLeave setting. Later quantity changes are pushed to the
 * page once it is ready.
 */
package app.performance

import android.app.Activity
import android.os.Bundle
import confirmdialog.ConfirmDialogInfo
import control.Control
import org.json.JSONException
import org.json.JSONObject
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr
import utils.UrlParams
import webdriver.HandshakePayload
import webdriver.RestWebAppType
import webdriver.WebDrivenCommand
import webdriver.WebCommandHandler
import fix.message.ActionContext

class PerformanceDetailsSubscription(
    key: BaseSubscription.SubscriptionKey,
    webAppInitData: WebAppParams?,
    val conidExStr: String,
    private val canLeave: Boolean
) : RestWebAppSubscription(key, webAppInitData) {
    private var quantity: Int = 1
    private var command: WebDrivenCommand? = null
    // Set once the back dialog is shown, so a repeated exit request does not open a second one.
    private val dialogShown = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Always returns null. The page's "data" object is serialized into the dialog bundle.
     * compareAndSet lets only the first qualifying request open a dialog. If no activity is
     * available, the flag stays false, so a later request can still show the dialog.
     */
    override fun handleExitAction(jsonUrl: JSONObject?): String? {
        val aimData: JSONObject = jsonUrl!!.getJSONObject("data")
        if (aimData.optBoolean("exit") && ConfirmDialogInfo.hasConfirm(
                aimData
            )
        ) {
            val activity: Activity? = activity()
            if (activity != null && dialogShown.compareAndSet(false, true)) {
                val dialogArgs: Bundle = Bundle()
                dialogArgs.putString("WEB_APP_BACK_ACTION_JSON", aimData.toString())
                // The activity is captured now, and the dialog itself is opened on the UI thread.
                runOnUi { showBackDialog(activity, dialogArgs) }
            }
        } else {
            super.handleExitAction(jsonUrl)
        }
        return null
    }

    override fun onInitialize() {
        super.onInitialize()
        // Clearing the flag here lets each new initialization show the back dialog again.
        dialogShown.set(false)
        // Server replies reach the page through this command (the base URL logic loads the page).
        val command = WebDrivenCommand(object : WebCommandHandler {
            override fun handleText(message: String?) {
                sendToWebApp(message)
            }

            override fun handleJson(data: JSONObject?, context: ActionContext?) {
                // A reply whose "P" is missing or empty yields null, so nothing is sent to the
                // page.
                val message = if (data != null) getResponseData(data) else null
                if (message != null) {
                    sendToWebApp(message)
                }
            }
        }, sourceUrl(), WebDrivenCommand.Type.PERF.type())
        // The command is kept so releaseWebDriven can unset the same instance it registered.
        Control.getInstance().setCommand(command)
        this.command = command
    }

    override fun releaseWebDriven(releaseHost: Boolean) {
        command?.let { Control.getInstance().unsetCommand(it) }
        command = null
        super.releaseWebDriven(releaseHost)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return PerformanceUrlLogic()
    }

    /**
     * The payload is built from conidExStr and the quantity at the time of the call; quantity
     * changes made afterwards reach the page through setQuantity. With canLeave set, VIEW=SLIDEUP
     * is written into the "PRF" object only if the payload already has one.
     */
    override fun getWebDrivenHandler(): HandshakePayload? {
        return object : QuantityPayload(conidExStr, quantity) {
            override fun fillPayload(payload: JSONObject) {
                super.fillPayload(payload)
                if (canLeave) {
                    val prf: JSONObject? = payload.optJSONObject("PRF")
                    if (prf != null) {
                        prf.put("VIEW", "SLIDEUP")
                    }
                }
            }
        }
    }

    override fun getCommandType(): WebDrivenCommand.Type? {
        return WebDrivenCommand.Type.PERF
    }

    override fun loggerName(): String? {
        return "PerformanceDetailsWebappSubscription"
    }

    /**
     * For {"T":"x","P":{"a":1}} this returns {"a":1}, and for {"P":{}} it returns null. A missing
     * "P" throws JSONException, which is logged, and the method returns null. When extended
     * logging is on, a missing "T" also ends in null, even if "P" is not empty.
     */
    override fun getResponseData(incomingData: JSONObject): String? {
        try {
            val dataJson: JSONObject = incomingData.getJSONObject("P")
            if (logger().extLogEnabled()) {
                val msgType: String = incomingData.getString("T")
                logger().log(".preProcessReceivedData type: $msgType data: $incomingData")
            }
            if (dataJson.length() > 0) {
                return dataJson.toString()
            }
        } catch (e: JSONException) {
            logger().err(".preProcessReceivedData JSON processing error: " + e.message)
        }
        return null
    }

    /**
     * Going from 1 to 3 sends the quantity_change message with quantity 3, but only if the page is
     * ready. Setting an unchanged value sends nothing. A value set before the page is ready is
     * still stored and is used by the next handshake payload.
     */
    fun setQuantity(quantity: Int) {
        if (quantity != this.quantity) {
            this.quantity = quantity
            if (webAppReady.get()) {
                sendToWebApp(QuantityChangeMessage.Companion.buildMessage(quantity))
            }
        }
    }

    inner class PerformanceUrlLogic constructor() :
        RestWebAppLoader(this@PerformanceDetailsSubscription, RestWebAppType.PERFORMANCE_DETAILS) {
        /**
         * Only when canLeave is set does the base URL gain the canLeave flag.
         */
        @Throws(RestWebAppUrlLogic.URLComposeException::class) override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val url: StringBuilder = super.composeURL(holder)
            if (canLeave) {
                UrlParams.appendFlag(url, "canLeave", true)
            }
            return url
        }
    }

    companion object {
        fun showBackDialog(
            activity: Activity, dialogArgs: Bundle
        ) {
            activity.showDialog(196, dialogArgs)
        }
    }
}
