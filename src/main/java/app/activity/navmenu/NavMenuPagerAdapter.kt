/*
 * DialogTask bound to an account summary holder. On show it refreshes the holder's buttons and
 * makes deposit and withdraw clicks call the base onShow. On hide it hides the buttons, and on
 * retry it refreshes them and rebinds the extras.
 */
package app.activity.navmenu

import android.view.View.OnClickListener

import androidx.fragment.app.FragmentManager

import app.activity.navmenu.NavMenuItemsAdapter.AccountSummaryBaseHolder

import sso.DialogTask

class NavMenuPagerAdapter(private val holder: AccountSummaryBaseHolder?, fm: FragmentManager?) :
	DialogTask(fm!!) {
	override fun onShow() {
		holder!!.refreshButtons()
		holder.getDepositButton().setOnClickListener(OnClickListener { view ->
			super@NavMenuPagerAdapter.onShow()
		})
		holder.getWithdrawButton().setOnClickListener(OnClickListener { view -> super@NavMenuPagerAdapter.onShow() })
	}

	override fun onHide() {
		holder!!.hideButtonsOf()
	}

	override fun onRetry() {
		holder!!.refreshButtons()
		holder.onBindExtras()
	}
}
