/*
 * Gson model for a condition key and its optional list of security type restrictions.
 */
package app.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class AvailableCondition(
    @SerializedName("c")
    val conditionKey: String,
    @SerializedName("sc")
    val secTypeRestrictionList: List<String>?
)
