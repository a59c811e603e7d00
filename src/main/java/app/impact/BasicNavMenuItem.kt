/*
 * Nav menu entry that wraps an ImpactMenuItem, reports its type (BASIC_IMPACT unless one is given)
 * and never has children.
 */
package app.impact

import app.activity.navmenu.NavMenuItem

open class BasicNavMenuItem @JvmOverloads constructor(
	val menuItemBasicHolder: ImpactMenuItem,
	private val itemType: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT
) : NavMenuItem {

	override fun getType(): NavMenuItem.Type = itemType

	override fun getChildren(): MutableList<Any?>? = null

	override fun getChildCount(): Int = 0

}
