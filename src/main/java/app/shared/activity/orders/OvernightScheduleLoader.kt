/*
 * Sends a request for one contract as soon as it is constructed and reports the outcome to the
 * listener on the platform thread. A typed response is stored in schedule and passed on, while a
 * plain message clears schedule and reports null. Calling load again repeats the request through
 * the same relay.
 */
package app.shared.activity.orders

import app.command.ScriptMessageRelay
import app.contract2.PositionRequest
import control.Control
import trading.activity.orders.OvernightTradingScheduleResponse
import shared.app.BaseTwsPlatform

class OvernightScheduleLoader(
    val listener: OvernightScheduleListener,
    private val conidex: String
) {
    private val callback: ScriptMessageRelay
    var schedule: OvernightTradingScheduleResponse? = null

    interface OvernightScheduleListener {
        fun onLoaded(schedule: OvernightTradingScheduleResponse?)
    }

    init {
        // The relay turns responses into OvernightTradingScheduleResponse, the target class it
        // declares; both paths update schedule before calling the listener.
        callback = ScriptMessageRelay(object : ScriptMessageRelay.Processor {
            override fun handleMessage(message: String?) {
                BaseTwsPlatform.runOnPlatformThread {
                    schedule = null
                    listener.onLoaded(schedule)
                }
            }

            override fun getTargetClass(): Class<*> {
                return OvernightTradingScheduleResponse::class.java
            }

            override fun sendResponse(response: Any?) {
                val scheduleResponse = response as OvernightTradingScheduleResponse?
                BaseTwsPlatform.runOnPlatformThread {
                    schedule = scheduleResponse
                    listener.onLoaded(schedule)
                }
            }
        })

        load()
    }

    fun load() {
        val contractRequest = PositionRequest.create(conidex)
        Control.getInstance().sendMessage(contractRequest, callback)
    }
}
