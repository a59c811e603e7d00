/*
 * A confirmation dialog built on MessageDialog: the first supplied callback runs okCallBack and
 * then removes the dialog registered under dialogId, while the second only removes it.
 */
package dialog2

import android.app.Activity
import app.compat.AndroidResources
import app.dialogs.MessageDialog
import res.LayoutIds
import res.StringIds2

class ConfirmDialog(
    activity: Activity,
    dialogId: Int,
    okCallBack: Runnable,
) : MessageDialog(
    activity,
    AndroidResources.getString(StringIds2.E0),
    null,
    StringIds2.C2,
    StringIds2.uc,
    Int.MAX_VALUE,
    Runnable { runAndDismiss(okCallBack, activity, dialogId) },
    Runnable { dismissDialog(activity, dialogId) },
    null,
) {

    companion object {

        /**
         * okCallBack runs before removeDialog, so if the callback throws, the dialog is not
         * removed.
         */
        private fun runAndDismiss(okCallBack: Runnable, activity: Activity, dialogId: Int) {
            okCallBack.run()
            activity.removeDialog(dialogId)
        }

        private fun dismissDialog(activity: Activity, dialogId: Int) {
            activity.removeDialog(dialogId)
        }

    }

    override fun getLayoutId(): Int = LayoutIds.s0
}
