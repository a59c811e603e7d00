/*
 * Shows a bottom sheet that offers to enroll in the key app instead of skipping. An outside caller
 * keeps a Runnable in the sheet through the companion functions. Enroll, skip and a cancel (back
 * press or a tap outside) all run that Runnable before the sheet closes. Enroll first chooses one
 * of four start paths. On resume, the sheet closes itself once SMS authentication is no longer
 * required, and that path does not run the task.
 */
package sab.gt.activity.lorvavia

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import app.compat.AndroidResources
import control.AllowedFeatures
import app.lorvavia.LorvaViaModel
import app.lorvavia.RecoveryGate
import sso.AssoAuthenticator

import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import sab.gt.activity.lorvavia.enableuser.IxneDexActivity
import sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import sab.gt.app.R
import shared.app.BaseClient
import app.shared.persistent.AppConfig
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.NotificationIcons

class SMSToLorvaViaBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * This field is set only by the companion functions, never by the constructor. It is not saved
     * with the fragment, so a recreated sheet holds null here, and cancel does nothing, until
     * isDisplaying or showIfNeeded runs again.
     */
    private var m_cancelTask: Runnable? = null

    private fun cancel() {
        m_cancelTask?.run()
    }

    /**
     * Both flags are read before the branches. The checks are made in this order: session feature,
     * recovery UUID, blocked, plain enable. For example, with the session feature off and both a
     * UUID and a block present, the UUID recovery screen starts, because that branch comes first.
     */
    private fun enrollLorvaVia() {
        val iouuidtoggle = AppConfig.instance.hasRecoveryUuid()
        val isLorvaViaBlocked = RecoveryGate.isBlocked(false)
        if (AllowedFeatures.isSessionFeatureAllowed(LorvaViaModel.getApp().getPlatformAccessor())) {
            AssoAuthenticator.openSocketSso()
        } else if (iouuidtoggle) {
            startActivity(LorvaViaUuidRecoveryActivity.createStartIntent(activity, true))
        } else if (isLorvaViaBlocked) {
            startActivity(IxneDexActivity.createStartIntent(activity, true))
        } else {
            startActivity(Intent(activity, LorvaViaEnableUserActivity::class.java))
        }
    }

    /**
     * Cancelling runs the task, but the dismiss() in onResume does not reach this method, so a
     * sheet closed that way never runs it.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancel()
    }

    override fun onResume() {
        super.onResume()

        val client = BaseClient.getInstance()
        // The sheet stays open only while an SMS-to-key switch is pending (the second factor still
        // goes by SMS); returning to it after that state clears closes it at once.
        if (!client.isSmsAuthRequired()) {
            dismiss()
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sms_to_lorvavia, null)

        // The ?. means a layout without this button just gets no listener. The title and icon
        // lookups below assume their views exist.
        view.findViewById<Button>(R.id.enroll)?.setOnClickListener {
            enrollLorvaVia()
            // The next screen is started before the task runs and the sheet closes.
            cancel()
            dismiss()
        }

        view.findViewById<Button>(R.id.skip)?.setOnClickListener {
            cancel()
            dismiss()
        }
        
        val title = view.findViewById<TextView>(R.id.title)
        // Both placeholders are escaped, so they reach the resource helper as literal text.
        title.text = AndroidResources.getStringWithArgs(R.string.SMS_TO_LORVAVIA_MAIN, "\${companyNameShort}", "\${keyApp}")

        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(NotificationIcons.getIconForState())

        return view
    }

    companion object {

        private const val TAG = "SMS_TO_LORVAVIA_BOTTOM_SHEET"

        @JvmStatic
        fun isDisplaying(fragmentManager: FragmentManager, task: Runnable): Boolean {
            // This never shows a sheet. When a sheet is already present, it replaces that sheet's
            // task with the new one and returns true.
            val sheet = fragmentManager.findFragmentByTag(TAG) ?: return false
            (sheet as SMSToLorvaViaBottomSheet).m_cancelTask = task
            return true
        }

        @JvmStatic
        fun showIfNeeded(fragmentManager: FragmentManager, task: Runnable) {
            // An existing sheet with this tag is reused instead of showing a second copy. A new
            // sheet receives its task right after show(), before its views have been created.
            val sheet = fragmentManager.findFragmentByTag(TAG) ?: SMSToLorvaViaBottomSheet().also { it.show(fragmentManager, TAG) }
            (sheet as SMSToLorvaViaBottomSheet).m_cancelTask = task
        }
    }
}
