/*
 * Two Gson-serialized lists of item ids: the visible ones and the available ones.
 */
package app.shared.ui.manageitems

import com.google.gson.annotations.SerializedName

data class ManageableItemConfig(
    @SerializedName("visibleItemIdList")
    val visibleItemIdList: List<String>,
    @SerializedName("availableItemIdList")
    val availableItemIdList: List<String>,
)
