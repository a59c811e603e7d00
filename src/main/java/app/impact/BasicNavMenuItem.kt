package app.impact

import app.activity.navmenu.NavMenuItem

/**
 * The default type lets callers build a basic item with just the holder; subclasses pass their own
 * type.
 */
open class BasicNavMenuItem @JvmOverloads constructor(
	val menuItemBasicHolder: ImpactMenuItem,
	override val type: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT
) : NavMenuItem {

	/**
	 * Leaf item: no children, so childCount is always 0.
	 */
	override val children: List<*>?
		get() = null

	override val childCount: Int = 0

}
