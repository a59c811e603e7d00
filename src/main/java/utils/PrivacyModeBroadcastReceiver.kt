/*
 * On any broadcast, ignores the intent and passes the privacy-mode state of the current activity
 * from DialogFactory to the callback given at construction.
 */
package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.config.DialogFactory
import app.shared.util.PrivacyModeUtils

internal class PrivacyModeBroadcastReceiver(val onPrivacyMode: (Boolean) -> Unit) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) =
        onPrivacyMode.invoke(PrivacyModeUtils.isPrivacyModeOn(DialogFactory.getCurrentActivity()))
}
