/*
 * Menu section node with a fixed type and an optional descriptor, plus mutable lists of children,
 * extra descriptors and hidden items.
 */
package app.activity.navmenu

import java.util.ArrayList

open class NavMenuSection(type: NavMenuItem.Type, item: NavMenuItemDescriptor?) : NavMenuItem {
	private val subItems: MutableList<NavMenuItem> = ArrayList()
	val extras: MutableList<NavMenuItemDescriptor> = ArrayList()
	private val TYPE: NavMenuItem.Type = type
	private val ITEM: NavMenuItemDescriptor? = item
	open val hiddenItems: MutableList<NavMenuItem> = ArrayList()

	override fun getType(): NavMenuItem.Type = TYPE

	/**
	 * Returns the live list, so anything a caller adds here is counted by getChildCount.
	 */
	override fun getChildren(): MutableList<NavMenuItem> = subItems

	open val descriptor: NavMenuItemDescriptor?
		get() {
			return ITEM
		}
	override fun getChildCount(): Int = subItems.size
}
