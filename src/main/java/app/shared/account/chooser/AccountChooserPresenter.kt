package app.shared.account.chooser

import account.Account

import android.view.View

import androidx.fragment.app.FragmentActivity

import app.shared.web.WebPageFlag

class AccountChooserPresenter(
    activity: FragmentActivity,
    container: View,
    val accounts: List<Account>,
    isCheckable: Boolean) : AccountSheetController(
    activity, container,
    Oe2AccountBottomSheetDialogFragment.ChooserArgs()
        .withCheckable(isCheckable)
        .withDismissOnTap(true)
        .withHeader(true),
    null) {

    /**
     * The listener is registered only when the accounts lack the long disclosure; refresh is
     * always scheduled.
     */
    init {
        if (WebPageFlag.lacksLongDisclosure(accounts)) {
            registerListener()
        }
        scheduleRefresh()
    }

    override fun setup() {
    }

    /**
     * The label needs both the lacking disclosure and the base condition to be shown.
     */
    override fun isLabelVisible(): Boolean = WebPageFlag.lacksLongDisclosure(accounts) && super.isLabelVisible()

}
