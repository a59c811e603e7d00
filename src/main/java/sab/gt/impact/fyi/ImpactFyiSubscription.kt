/*
 * Decides how an FYI disclaimer request is shown. A row click expands that row through the
 * adapter. Any other origin opens the disclaimer text in a bottom sheet on the hosting
 * notification activity.
 */
package sab.gt.impact.fyi

import app.shared.activity.base.BaseSubscription
import app.shared.fyi.BaseFyiTableModelAdapter
import sab.gt.activity.fyi.FyiSubscription
import utils.LogUtil

class ImpactFyiSubscription(key: BaseSubscription.SubscriptionKey) :
    FyiSubscription(key) {

    override fun requestDisclaimer(
        adapter: BaseFyiTableModelAdapter,
        disclaimerText: String,
        origin: BaseFyiTableModelAdapter.Origin,
        tableRowId: String?
    ) {
        if (origin == BaseFyiTableModelAdapter.Origin.ROW_CLICK) {
            adapter.onExpandRequested(origin, tableRowId)
        }
        else {
            // The nullable cast lets a missing activity reach the logged error instead of
            // throwing.
            val activity = activity() as ImpactNotificationActivity?
            if (activity != null) {
                // The dialog is shown with an empty tag.
                ImpactDisclaimerBottomSheetDialog.newInstance(disclaimerText).show(activity.supportFragmentManager, "")
            } else {
                LogUtil.error("Disclaimer cannot be displayed due to missing activity.")
            }
        }
    }
}
