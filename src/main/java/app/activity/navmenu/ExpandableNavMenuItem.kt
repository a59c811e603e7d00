package app.activity.navmenu

import android.content.Context

import app.tablemodel.BaseListItem

import columns.keyed.KeyedItem

/**
 * Expansion and selectability both read the selected state, so selecting this item is what expands
 * it.
 */
class ExpandableNavMenuItem(context: Context, private val itemKey: String, selectedIndex: Boolean) : BaseListItem(), KeyedItem {
	private var item: NavMenuItemDescriptor? = null
	override val key: String?
		get() {
			return itemKey
		}
	override val isSelectable: Boolean
		get() {
			return isSelectedState()
		}

	fun getTitle(): String? {
		if (item == null) return null
		return item!!.getTitle()
	}

	fun getId(): String {
		return itemKey
	}

	/**
	 * Returns the descriptor's icon resource, not a count; null when the key has no entry in the
	 * item map.
	 */
	fun getBadgeCount(): Int? {
		if (item == null) return null
		return item!!.getIconRes()
	}

	fun isExpanded(): Boolean {
		return isSelectedState()
	}

	override fun setExpandable(value: Boolean) {
		// Ignored for this item
	}

	init {
		setInitialSelected(selectedIndex)
		// A key missing from the map leaves item null, and getTitle and getBadgeCount then return
		// null.
		item = NavMenuMapProvider.getItemMap(context)[itemKey]
	}
}
