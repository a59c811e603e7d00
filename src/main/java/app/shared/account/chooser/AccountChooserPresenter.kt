package app.shared.account.chooser

import android.view.View

import androidx.fragment.app.FragmentActivity

import app.shared.web.WebPageFlag

class AccountChooserPresenter(
    activity: FragmentActivity,
    container: View,
    val displayRules: List<String>?,
    isCheckable: Boolean) : AccountSheetController(
    activity, container,
    Oe2AccountBottomSheetDialogFragment.ChooserArgs()
        .withCheckable(isCheckable)
        .withDismissOnTap(true)
        .withHeader(true),
    null) {

    /**
     * displayRules are the hosting web page's display rule tags (WebPageFlag). The listener is
     * registered only when they lack the long disclosure; refresh is always scheduled.
     */
    init {
        if (WebPageFlag.lacksLongDisclosure(displayRules)) {
            registerListener()
        }
        scheduleRefresh()
    }

    override fun setup() {
    }

    /**
     * The label needs both the lacking disclosure and the base condition to be shown.
     */
    override fun isLabelVisible(): Boolean = WebPageFlag.lacksLongDisclosure(displayRules) && super.isLabelVisible()

}
