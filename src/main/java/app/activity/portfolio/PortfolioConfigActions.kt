/*
 * Wires the portfolio page-configuration buttons to money-movement and position actions.
 * setupButtons binds four buttons, and each click goes through runWithActivity, which runs the
 * action only while the fragment still has an activity. A private helper then opens a bottom
 * sheet, starts a flow, or shows a long toast when the account lacks the needed right. Most
 * helpers dismiss the configuration dialog themselves after acting.
 */
package app.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import api.LinkType
import app.compat.AndroidResources
import links.LinksDescriptor
import app.activity.base.BaseActivity
import sab.gt.activity.closeallpositions.CloseAllPositionsActivity
import sab.gt.activity.deposit.DepositBottomSheetFragment
import app.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import sab.gt.shared.activity.configmenu.PageConfigContext
import app.shared.util.ResultCallback
import sso.AssoAuthenticator
import ui.links.LinkButtons
import utils.FinancialAccessChecks

class PortfolioConfigActions(private val fragment: BasePortfolioFragment<*>) : PageConfigContext.ConfigButtonBinder {
    override fun setupButtons(root: View, menuProvider: ConfigMenuProvider) {
        LinkButtons.bindLinkButtonById(root, R.id.depositButton, LinksDescriptor.TRANSFER_FUNDS_DEPOSIT) {
            runWithActivity { activity -> openDepositSheet(menuProvider, activity) }
        }
        // Unlike the deposit button, this dismiss sits outside runWithActivity, so the dialog
        // closes even when the fragment has no activity and nothing else happens.
        LinkButtons.bindLinkButtonById(root, R.id.withdrawButton, LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL) {
            runWithActivity { activity -> startWithdraw(activity) }
            menuProvider.dismissPageConfigurationDialog()
        }
        root.findViewById<View>(R.id.closePositionsButton)?.setOnClickListener {
            runWithActivity { activity -> closeAllPositions(menuProvider, activity) }
        }
        root.findViewById<View>(R.id.convertButton)?.setOnClickListener {
            runWithActivity { activity -> openConvertSheet(menuProvider, activity) }
        }
    }

    private fun openDepositSheet(menu: ConfigMenuProvider, activity: Activity) {
        DepositBottomSheetFragment.depositOrShowDialog(activity)
        menu.dismissPageConfigurationDialog()
    }

    /**
     * Withdrawal needs the outbound financial right. Without it, a long toast names the withdraw
     * feature as unavailable, and the click handler still dismisses the dialog.
     */
    private fun startWithdraw(activity: Activity) {
        if (FinancialAccessChecks.hasOutboundFinancialRight()) {
            AssoAuthenticator.requestUrlViaLinks(activity, LinkType.accountWithdraw)
        } else {
            Toast.makeText(activity, AndroidResources.getFormattedString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, AndroidResources.getString(R.string.WITHDRAW)), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * There are three outcomes. No active session gives the unavailable toast, and an active
     * non-admin session gives the select-account warning. Only an active admin session starts
     * CloseAllPositionsActivity, which requires the hosting activity to be a BaseActivity. The
     * dialog is dismissed in every case.
     */
    private fun closeAllPositions(menu: ConfigMenuProvider, activity: Activity) {
        if (FinancialAccessChecks.isSessionActive()) {
            if (FinancialAccessChecks.isAdminAccount()) CloseAllPositionsActivity.startActivity(activity as BaseActivity<*>)
            else Toast.makeText(activity, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, AndroidResources.getFormattedString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, AndroidResources.getString(R.string.CLOSE_POSITIONS)), Toast.LENGTH_LONG).show()
        }
        menu.dismissPageConfigurationDialog()
    }

    private fun openConvertSheet(menu: ConfigMenuProvider, activity: Activity) {
        ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
            fragment.childFragmentManager,
            activity,
            "clspcsh"
        )
        menu.dismissPageConfigurationDialog()
    }

    /**
     * Fragment.getActivity() is null once the fragment is detached, and in that case the action is
     * skipped without any message.
     */
    fun runWithActivity(action: ResultCallback<Activity>) {
        fragment.getActivity()?.let { action.onResult(it) }
    }
}
