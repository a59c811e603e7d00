/*
 * Shows a contract's performance details web app and keeps the quantity it uses in step with the
 * record. Each record update reaches updateFromRecordUi, which turns the position into a whole
 * number and hands it to setPeriod. setPeriod sends a change message only when the value differs
 * and the subscription is active, but always stores the value. The handshake payload carries the
 * stored value, so a reload starts with the latest one. Replies from the page are reduced to their
 * "P" object.
 */
package sab.gt.activity.contractdetails4.section

import control.MarketDataChanges
import control.Record
import org.json.JSONException
import org.json.JSONObject
import app.performance.QuantityChangeMessage
import app.performance.QuantityPayload
import portfolio.PositionUtils
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import app.shared.activity.base.BaseSubscription
import webdriver.HandshakePayload
import webdriver.RestWebAppType
import webdriver.WebAppType
import webdriver.WebDrivenCommand

class ContractDetails4PerformanceSectionFragment :
        ContractDetails4BaseWebappFragment<ContractDetails4PerformanceSectionFragment.PerformanceSubscription>() {

    class PerformanceSubscription(
            key: BaseSubscription.SubscriptionKey,
            sectionDescriptor : ContractDetails4SectionDescriptor,
            record : Record,
            fragLogic : ContractDetails4SectionFragLogic,
            forwardRender : Boolean)
        : ContractDetails4BaseWebappFragment.ContractDetails4Subscription(key, sectionDescriptor, record, fragLogic, forwardRender)
    {

        /**
         * Holds the last value given to setPeriod; it starts at 1, the same fallback the fragment
         * uses.
         */
        private var period = 1

        override fun createUrlLogic(): RestWebAppUrlLogic
        {
            return RestWebAppLoader(this, RestWebAppType.PERFORMANCE_DETAILS)
        }

        override fun shouldForwardRender(): Boolean = true

        /**
         * Pausing the subscription reloads the page.
         */
        override fun onSubscriptionPause() {
            reload()
        }

        override fun getWebDrivenHandler(): HandshakePayload {
            return QuantityPayload(record.conidEx, period)
        }

        override fun getCommandType(): WebDrivenCommand.Type = WebDrivenCommand.Type.PERF

        fun setPeriod(p: Int) {
            // Worked example: stored 1, p = 100 while active, so the message is sent and 100
            // stored; while inactive only 100 is stored, and the next handshake carries it.
            if (p != period && isActive) {
                sendToWebApp(QuantityChangeMessage.buildMessage(p))
            }
            period = p
        }

        /**
         * Returns the "P" object as text, or null when it is empty or missing; a missing "T" read
         * during extended logging also gives null.
         */
        override fun getResponseData(incomingData: JSONObject): String? {
            try {
                val data = incomingData.getJSONObject("P")
                if (logger().extLogEnabled()) {
                    val responseType = incomingData.getString("T")
                    logger().log(".preProcessReceivedData type: $responseType data: $incomingData")
                }
                if (data.length() > 0) {
                    return data.toString()
                }
            }catch (ex : JSONException){
                logger().err(".preProcessReceivedData JSON processing error: " + ex.message)
            }
            return null
        }

    }

    override fun onDestroy()
    {
        fragmentLogic().clearFragment()
        super.onDestroy()
    }

    override fun notifyRefresh(): Boolean = true

    override fun onTabRefresh() {
        val sub = subscription
        // A page loaded before may show stale data: it loads again.
        if (sub != null && sub.isWebAppReady()) {
            sub.reload()
        }
    }

    override fun onDestroyViewGuarded() {
        fragmentLogic().unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    override fun webappType(): WebAppType
    {
        return WebAppType.IServer
    }

    override fun updateFromRecordUi(record: Record, oldTable: MarketDataChanges?) {
        // The position is the page's quantity (as CD2's updateQtyForPerformanceDetails reads it);
        // without a usable one the quantity is 1.
        val v = record.position
        // Updates that arrive before the subscription exists are dropped.
        val s = subscription ?: return
        // Worked example: position "250" gives 250; a value that PositionUtils.isNonZeroValue
        // rejects gives 1; a non-integer such as "1.5" fails to parse and gives 1.
        s.setPeriod(
            if (PositionUtils.isNonZeroValue(v) )
            {
                try {
                    Integer.parseInt(v)
                } catch (e: NumberFormatException) {
                    1
                }
            }else
                1
        )
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor : ContractDetails4SectionDescriptor, record: Record, forwardRender: Boolean): PerformanceSubscription {
        return PerformanceSubscription(key, sectionDescriptor, record, fragLogic, forwardRender)
    }

    override fun loggerName() = "ContractDetails4PerformanceSectionFragment"
}
