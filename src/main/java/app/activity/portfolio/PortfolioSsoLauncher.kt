/*
 * Starts an SSO browser action for a chosen account. When the allocation holder is loaded,
 * startSsoAction shows an account chooser on the UI thread; otherwise it goes straight to
 * launchSsoTask with the current account id. The chooser reports its pick to
 * AccountSelectionCallback, which calls launchSsoTask. The task then opens the browser with the
 * account id and theme added as parameters.
 */
package app.activity.portfolio

import account.Account
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import control.Control
import app.shared.account.AllocationCallbacks
import app.shared.account.ExpandableAllocationDisplayMode
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import ssoserver.SsoAction
import sso.AssoAuthenticator
import sso.DialogTask
import utils.BackPressAction

object PortfolioSsoLauncher {
    fun showAccountChooser(activity: FragmentActivity, action: SsoAction, targetClass: Class<*>?) {
        // The chooser opens with the current account as primary, in the order-placement chooser
        // mode, at the bottom, with no default selection.
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(
            activity.supportFragmentManager,
            Oe2AccountBottomSheetDialogFragment.ChooserArgs()
                .withPrimary(BackPressAction.ofNullable(Control.getInstance().getCurrentAccount()))
                .withBottom(true)
                .withMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                .withDefaultSelected(false),
            AccountSelectionCallback(activity, action, targetClass)
        )
    }

    /**
     * When the allocation holder is loaded the user picks an account from the chooser;
     * otherwise the current account is used directly, and its id may be null if there is no
     * current account.
     */
    fun startSsoAction(activity: FragmentActivity, action: SsoAction, targetClass: Class<*>?) {
        if (Control.getInstance().getAllocationHolder().isLoaded()) {
            BaseUIUtil.runOnUiOrPlatform {
                showAccountChooser(activity, action, targetClass)
            }
        } else {
            launchSsoTask(activity, action, Control.getInstance().getCurrentAccount()?.getAccountId(), targetClass)
        }
    }

    fun launchSsoTask(activity: FragmentActivity, action: SsoAction, accountId: String?, targetClass: Class<*>?) {
        SsoActionTask(activity.supportFragmentManager, action, targetClass, accountId, activity).start()
    }

    class SsoActionTask(
        fragmentManager: FragmentManager,
        private val action: SsoAction,
        private val targetClass: Class<*>?,
        private val accountId: String?,
        private val activity: FragmentActivity
    ) : DialogTask(fragmentManager) {
        /**
         * This works on action.copy() rather than on the passed action. It sends the same account
         * id under both accountId and account, and that id may be null.
         */
        override fun execute() {
            AssoAuthenticator.openSsoBrowser(
                activity,
                action.copy()
                    .setTargetClass(targetClass)
                    .addParams(mapOf(
                        "accountId" to accountId,
                        "account" to accountId,
                        "theme" to ThemeUtils.getThemeName(activity)
                    ))
            )
        }
    }

    class AccountSelectionCallback(
        private val activity: FragmentActivity,
        private val action: SsoAction,
        private val targetClass: Class<*>?
    ) : AllocationCallbacks {
        override fun refresh() {}

        /**
         * A null account launches nothing; any non-null pick starts the task with that account's
         * id.
         */
        override fun setAccount(account: Account?) {
            account?.let {
                launchSsoTask(activity, action, it.getAccountId(), targetClass)
            }
        }

        /**
         * Returns the display names of the allocation holder's accounts, in the holder's order.
         */
        override fun getItems(): List<String> {
            return Control.getInstance().getAllocationHolder().accounts.map { it.getDisplayName() }.toMutableList()
        }
    }
}
