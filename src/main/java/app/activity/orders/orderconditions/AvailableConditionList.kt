package app.activity.orders.orderconditions

/**
 * Gson model of the condition types the server offers for an order (the order rules' available-conditions JSON).
 */
data class AvailableConditionList(
    val availableConditions: List<AvailableCondition>?
)
