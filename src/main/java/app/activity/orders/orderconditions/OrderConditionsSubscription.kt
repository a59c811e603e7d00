/*
 * Holds the state of the order-conditions screen, along with busy, allowed, modify and
 * pending-change flags and pending text. The init block seeds it with JSON for an empty condition
 * set and with a fixed list of available condition codes.
 */
package app.activity.orders.orderconditions

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription

class OrderConditionsSubscription(
    key: BaseSubscription.SubscriptionKey
) : ActivityStateHost(key) {

    /**
     * Neither JSON string has an initializer here; both are assigned in init before use.
     */
    var orderConditionsJson: String
    var availableConditionsJson: String

    var isModifyMode: Boolean = false
    var isBusy: Boolean = false
    var isAllowed: Boolean = false

    var isPendingChanges: Boolean = false
    var pendingText: String = ""

    init {
        orderConditionsJson = Gson().toJson(
            OrderConditionsMessage(
                orderConditions = OrderConditionDetails(false, true, emptyList())
            )
        )

        // Nine condition codes are offered, each with a null second argument, and the list is
        // serialized once per instance.
        availableConditionsJson = GsonBuilder().create().toJson(
            AvailableConditionList(
                availableConditions = listOf(
                    AvailableCondition("LAST", null),
                    AvailableCondition("CHANGE_PCT", null),
                    AvailableCondition("VOL", null),
                    AvailableCondition("SS", null),
                    AvailableCondition("FR", null),
                    AvailableCondition("INST_TRADED", null),
                    AvailableCondition("DAILY_PNL", null),
                    AvailableCondition("MARGIN_C", null),
                    AvailableCondition("DATETIME", null)
                )
            )
        )
    }

    fun onActivate() {}

    fun onDeactivate() {}
}
