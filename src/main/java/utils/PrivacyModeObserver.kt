/*
 * Lifecycle observer that listens for a local privacy-mode broadcast only while its owner is
 * resumed, and passes the state to the given callback.
 */
package utils

import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.AppServices
import app.config.DialogFactory
import app.shared.util.PrivacyModeUtils

class PrivacyModeObserver( onPrivacyMode: (Boolean) -> Unit ) : DefaultLifecycleObserver {
    val broadcastManager: LocalBroadcastManager =
        LocalBroadcastManager.getInstance( AppServices.instance().services.applicationContext )

    internal val receiver = PrivacyModeBroadcastReceiver( onPrivacyMode )
    val filter = IntentFilter( "sab.gt.PRIVACY_MODE_ACTION" )

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver( receiver )
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        broadcastManager.registerReceiver( receiver, filter )
        // Pushes the current privacy state on each resume, because broadcasts sent while the
        // receiver was unregistered are missed.
        receiver.onPrivacyMode( PrivacyModeUtils.isPrivacyModeOn( DialogFactory.getCurrentActivity() ))
    }
}
