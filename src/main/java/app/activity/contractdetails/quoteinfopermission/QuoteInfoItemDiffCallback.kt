package app.activity.contractdetails.quoteinfopermission

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are the same row when type and id match; their content is compared by equality (the items are data classes).
 */
object QuoteInfoItemDiffCallback : DiffUtil.ItemCallback<IQuoteInfoPermissionItem>() {
    override fun areItemsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
        oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: IQuoteInfoPermissionItem, newItem: IQuoteInfoPermissionItem): Boolean =
        oldItem == newItem
}
