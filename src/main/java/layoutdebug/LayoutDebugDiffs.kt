package layoutdebug

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import sab.gt.activity.layoutmanager.debug.ILayoutManagerDebugCell
import sab.gt.activity.layoutmanager.debug.ILayoutManagerDebugHeaderCell
import sab.gt.activity.layoutmanager.debug.ILayoutManagerDebugItem

// The layout manager debug lists: an item is the same item when its type and id match; its
// content is compared by equality (the test rows and cells are data classes).

object LayoutDebugItemDiff {
    @JvmField
    val callback = object : DiffUtil.ItemCallback<ILayoutManagerDebugItem>() {
        override fun areItemsTheSame(oldItem: ILayoutManagerDebugItem, newItem: ILayoutManagerDebugItem): Boolean =
            oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: ILayoutManagerDebugItem, newItem: ILayoutManagerDebugItem): Boolean =
            oldItem == newItem
    }
}

object LayoutDebugHeaderDiff {
    @JvmField
    val callback = object : DiffUtil.ItemCallback<ILayoutManagerDebugHeaderCell>() {
        override fun areItemsTheSame(oldItem: ILayoutManagerDebugHeaderCell, newItem: ILayoutManagerDebugHeaderCell): Boolean =
            oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: ILayoutManagerDebugHeaderCell, newItem: ILayoutManagerDebugHeaderCell): Boolean =
            oldItem == newItem
    }
}

object LayoutDebugCellDiff {
    @JvmField
    val callback = object : DiffUtil.ItemCallback<ILayoutManagerDebugCell>() {
        override fun areItemsTheSame(oldItem: ILayoutManagerDebugCell, newItem: ILayoutManagerDebugCell): Boolean =
            oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: ILayoutManagerDebugCell, newItem: ILayoutManagerDebugCell): Boolean =
            oldItem == newItem
    }
}
