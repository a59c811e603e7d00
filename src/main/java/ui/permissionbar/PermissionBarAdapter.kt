/*
 * Shows permission-bar items as icon cells in a RecyclerView. Lists passed to the adapter are
 * diffed with PermissionBarItemDiff: cells match on id and are redrawn when any field differs.
 * Each cell takes its icon from a local drawable resource first and falls back to a server icon id
 * looked up through IconRegistry.
 */
package ui.permissionbar

import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import sab.gt.app.R
import app.shared.columnchooser.IconRegistry
import utils.inflate

/**
 * RecyclerView Adapter for QuoteInfoPermissionBar.
 */
class PermissionBarAdapter : ListAdapter<QuoteInfoPermissionBarItem, RecyclerView.ViewHolder>(PermissionBarItemDiff) {
    
    inner class PermissionCellHolder(parent: ViewGroup) : 
        RecyclerView.ViewHolder(parent.inflate(R.layout.quote_info_permission_bar_cell)) {
        
        private val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
        
        fun bind(item: QuoteInfoPermissionBarItem) {
            // A local resource id wins even when a server id is also set. When neither is set the
            // drawable is null, which clears any icon left from a recycled cell.
            val iconDrawable = when {
                item.iconResId != null -> AppCompatResources.getDrawable(itemView.context, item.iconResId)
                item.serverIconId != null -> IconRegistry.getDrawable(itemView.context, item.serverIconId)
                else -> null
            }
            icon.setImageDrawable(iconDrawable)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionCellHolder {
        return PermissionCellHolder(parent)
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        (holder as PermissionCellHolder).bind(item)
    }
}

/** Cells are the same cell when their ids match; content is compared by equality (a data class). */
object PermissionBarItemDiff : DiffUtil.ItemCallback<QuoteInfoPermissionBarItem>() {
    override fun areItemsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: QuoteInfoPermissionBarItem, newItem: QuoteInfoPermissionBarItem): Boolean =
        oldItem == newItem
}
