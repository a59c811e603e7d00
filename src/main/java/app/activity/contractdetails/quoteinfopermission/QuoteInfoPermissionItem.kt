/*
 * Holds immutable display data for one quote info permission row and always reports
 * QUOTE_INFO_PERMISSION as its item type.
 */
package app.activity.contractdetails.quoteinfopermission

import androidx.annotation.AttrRes

data class QuoteInfoPermissionItem(
    override val id: String,
    val serverIconId: String?,
    val badgeServerIconId: String?,
    val iconResId: Int?,
    val title: CharSequence?,
    @AttrRes val titleColorAttr: Int,
    val description: CharSequence?,
    val faqTag: String?,
    val isClickable: Boolean,
    val tooltip: String? = null,
) : IQuoteInfoPermissionItem {
    override val itemType: IQuoteInfoPermissionItem.ItemType get() = IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION
}
