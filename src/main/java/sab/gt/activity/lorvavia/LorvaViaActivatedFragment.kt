/*
 * Builds the confirmation screen shown once a key has been activated, on top of the alert-fragment
 * base class. The ID getters at the end tell that base class which views in this layout hold the
 * title, text, icon and buttons. createFragment puts the title, text, image and button labels in
 * the arguments bundle. onCreateViewGuarded inflates the layout and adds two extras: a help button
 * that depends on the build type, and a notifications panel that depends on the API level and on
 * whether notifications are enabled.
 */
package sab.gt.activity.lorvavia

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat

import app.client.Client
import app.compat.AndroidResources
import app.config.AppServices
import control.Control

import sab.gt.app.R
import sab.gt.app.TwsApp
import app.shared.util.PermissionsManager

class LorvaViaActivatedFragment : LorvaViaAlertFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.lorvavia_activated_fragment, container, false)

        val learnMoreButton = view.findViewById<View>(R.id.learn_more) as Button
        // Mobile builds hide the help button and give it no listener. Other builds open the FAQ
        // page through the client.
        if (Control.isMobileBuild()) {
            learnMoreButton.visibility = View.GONE
        } else {
            learnMoreButton.visibility = View.VISIBLE
            learnMoreButton.setOnClickListener { Client.instance().openUrl(LORVAVIA_FAQ_LINK, true) }
        }

        val requestNotif = view.findViewById<View>(R.id.notification_request)
        // From API 33, notifications need a runtime permission, so PermissionsManager is asked to
        // request it and the panel in the layout stays hidden. On older versions there is no
        // runtime permission, so the panel shows only while notifications are turned off for the
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionsManager.requestNotificationPermissions(requireActivity())
            requestNotif.visibility = View.GONE
        } else if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            val tv = requestNotif.findViewById<TextView>(R.id.contentTextView)
            requestNotif.visibility = View.VISIBLE
            // The backslash keeps the placeholder as literal text instead of a Kotlin string
            // template, so the resource helper receives it unchanged.
            tv.text = Html.fromHtml(AndroidResources.getStringWithArgs(R.string.PLEASE_ALLOW_NOTIFICATIONS, "\${mobileTws}"))
            requestNotif.findViewById<Button>(R.id.open_notif_settings).setOnClickListener {
                // A click can arrive after the fragment has detached. Returning here avoids
                // building the intent with a null package name.
                if (activity == null)
                    return@setOnClickListener

                // The package name is set under both the older extra key and the provider key,
                // together with the uid, so the notification settings screen for this app can be
                // opened on different Android versions.
                val intent = Intent()
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                intent.putExtra("app_package", activity?.packageName)
                intent.putExtra("app_uid", activity?.applicationInfo?.uid)
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity?.packageName)
                startActivity(intent)
            }
        } else {
            requestNotif.visibility = View.GONE
        }

        return view
    }

    companion object {

        private const val LORVAVIA_FAQ_LINK = "https://www.broker.example/faq?id=35788356"

        @JvmStatic
        fun createFragment(whichSso: Int, xyz: String?): LorvaViaActivatedFragment {
            val fragment = LorvaViaActivatedFragment()
            // The bundle takes the activated-content string as the text, a success image built
            // from the application instance, and CONTINUE as the only button label. The other
            // slots are filled with 0, null or false.
            val bundle = createFragmentBundle(
                whichSso, 0, xyz, false, AndroidResources.getString(R.string.ACTIVATED_CONTENT_1),
                null, successImage(TwsApp.getInstance()), 0, R.string.CONTINUE, 0)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getTitleTvId(): Int = R.id.titleTextView
    override fun getContentTvId(): Int = R.id.contentTextView
    override fun getNoteTvId(): Int = R.id.noteTextView
    override fun getAlertIvId(): Int = R.id.alert_icon
    override fun getPositiveBtnId(): Int = R.id.positiveButton
    override fun getNegativeBtnId(): Int = R.id.negativeButton
}
