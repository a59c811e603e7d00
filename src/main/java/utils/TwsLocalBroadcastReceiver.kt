package utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Local broadcast receiver of TwsLocalBroadcastObserver: hands each received action and its extras
 * (an empty bundle when there are none) to the callback. An intent without an action is ignored.
 */
class TwsLocalBroadcastReceiver(
    private val callback: (action: String, extras: Bundle) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        callback(action, intent.extras ?: Bundle())
    }
}
