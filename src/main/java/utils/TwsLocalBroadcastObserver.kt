/*
 * Sends and receives broadcasts inside the app. The companion helpers wrap an action and an
 * optional extras bundle into an Intent and send it. Each instance registers a receiver for the
 * listed actions from onStart until onStop, and passes the action and extras of each matching
 * broadcast to the callback.
 */
package utils

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.AppServices

class TwsLocalBroadcastObserver(
    listenableActions: List<String>,
    callback: (action: String, extras: Bundle) -> Unit
) : DefaultLifecycleObserver {

    companion object {
        @JvmStatic
        fun sendAction( action: String ) = sendActionWithParams( action )

        /**
         * When no params are given, the intent carries an empty extras bundle.
         */
        fun sendActionWithParams( action: String, params: Bundle = bundleOf() ) {
            val intent = Intent( action ).putExtras( params )
            LocalBroadcastManager.getInstance( AppServices.instance().services )
                .sendBroadcast( intent )
        }

        @JvmStatic
        fun broadcast( action: String, params: Bundle ) = sendActionWithParams( action, params )

        /** Same as [sendAction] (the login subscription's name). */
        @JvmStatic
        fun send( action: String ) = sendActionWithParams( action )

    }

    /**
     * An empty action list yields a filter that matches nothing.
     */
    val filter = IntentFilter().apply {
        listenableActions.forEach { addAction( it ) }
    }

    val broadcastManager: LocalBroadcastManager =
        LocalBroadcastManager.getInstance( AppServices.instance().services.applicationContext )

    val receiver = TwsLocalBroadcastReceiver( callback )

    override fun onStart(owner: LifecycleOwner) {
        super.onResume(owner)
        // The receiver is registered only from start to stop, so broadcasts sent while the owner
        // is stopped are not delivered.
        broadcastManager.registerReceiver( receiver, filter )
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onPause(owner)
        broadcastManager.unregisterReceiver( receiver )
    }
}
