/*
 * Carbon-offsets nav menu entry that holds an optional offset value; offsets count as missing when
 * there is no value or it is NaN.
 */
package app.impact

import cynefen.CarbonLibraryService
import app.activity.navmenu.NavMenuItem

class CyneFenMenuItem(menuItemBasicHolder: ImpactMenuItem) : BasicNavMenuItem(menuItemBasicHolder, NavMenuItem.Type.CARBON_OFFSETS) {

	var cyneFen: CarbonLibraryService.OffsetValue? = null

	val isOffsetsMissing: Boolean
		get() = cyneFen?.value?.isNaN() ?: true

}
