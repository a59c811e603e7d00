/*
 * Wraps the adapter's crateBitmapFragment call as a no-argument function that returns its possibly
 * null fragment.
 */
package app.activity.navmenu

import sab.gt.activity.lorvavia.debitcard.BitmapFragment

class CrateBitmapFunction(private val receiver: NavMenuItemsAdapter) :
	() -> BitmapFragment? {
	override fun invoke(): BitmapFragment? {
		return receiver.crateBitmapFragment()
	}
}
