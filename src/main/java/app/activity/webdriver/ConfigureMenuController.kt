/*
 * Keeps the web app's open configure menu in LiveData and lets each state decide, through its own
 * tryOpen and tryClose calls on the subscription, whether a change is recorded. Writes run on the
 * UI thread, and an observing WebDrivenFragment receives onConfigureMenu with this controller on
 * every change.
 */
package app.activity.webdriver

import androidx.lifecycle.MutableLiveData
import app.activity.base.ActivityHost
import shared.app.BaseTwsPlatform

/**Manages the open/closed state of the web app's configure menus.*/
class ConfigureMenuController(val subscription: WebDrivenSubscription) {
    private val state: MutableLiveData<WebappConfigureMenuState> = MutableLiveData(WebappConfigureMenuState.CLOSED)

    fun observe(fragment: ActivityHost) {
        fragment.fragment?.let { it as? WebDrivenFragment<*> }?.let {
            val callback = ConfigureMenuCallback(it, this)
            // Tied to the fragment's view lifecycle, so updates stop once that view is destroyed;
            // hosts whose fragment is not a WebDrivenFragment are not observed.
            state.observe(it.viewLifecycleOwner) { callback.invoke(it) }
        }
    }

    fun getState(): WebappConfigureMenuState {
        return state.value ?: WebappConfigureMenuState.CLOSED
    }

    fun isOpen(): Boolean {
        return getState() != WebappConfigureMenuState.CLOSED
    }

    fun setState(configureMenuState: WebappConfigureMenuState) {
        BaseTwsPlatform.runOnUiThread { state.value = configureMenuState }
    }

    fun close() {
        BaseTwsPlatform.runOnUiThread {
            if (getState().tryClose(subscription)) {
                state.value = WebappConfigureMenuState.CLOSED
            }
        }
    }

    fun open(newState: WebappConfigureMenuState) {
        BaseTwsPlatform.runOnUiThread {
            if (newState.tryOpen(subscription)) {
                state.value = newState
            }
        }
    }

}
