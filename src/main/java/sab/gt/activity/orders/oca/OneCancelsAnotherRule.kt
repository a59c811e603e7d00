/*
 * Gson model whose "sc" key holds an optional security-type restriction list.
 */
package sab.gt.activity.orders.oca

import com.google.gson.annotations.SerializedName

data class OneCancelsAnotherRule(
    @SerializedName(value = "sc")
    val secTypeRestrictionList: List<String>?
)
