/*
 * Edit-list row keyed by a nav-menu item key. Its checked, selectable and expanded states all
 * mirror the base item's selected flag. Title and badgeCount are read from the descriptor found
 * for that key.
 */
package app.activity.navmenu

import android.content.Context

import app.tablemodel.BaseListItem

import columns.keyed.KeyedItem

class ExpandableNavMenuItem(context: Context, val itemKey: String, selectedIndex: Boolean) : BaseListItem(), KeyedItem {
	private var item: NavMenuItemDescriptor? = null
	override fun getKey(): String = itemKey

	/** The edit list's check box is the selected (expanded) state. */
	override fun setChecked(checked: Boolean) = setSelected(checked)

	override fun isChecked(): Boolean = isSelected()

	val isSelectable: Boolean
		get() {
			return isSelected()
		}

	val title: String?
		get() = item?.title

	fun getId(): String {
		return itemKey
	}

	val badgeCount: Int?
		get() = item?.iconRes

	val isExpanded: Boolean
		get() = isSelected()

	fun setExpandable(value: Boolean) {
		// Ignored for this item
	}

	init {
		setSelected(selectedIndex)
		// If the map has no entry for itemKey, item stays null, so title and badgeCount then
		// return null.
		item = NavMenuMapProvider.getMenuItems(context)[itemKey]
	}
}
