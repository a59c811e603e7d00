/*
 * Shows one indicator view while a trades request is in progress, short or long, and hides it for
 * every other request state; the state comes from LiveData observed for the owner's lifecycle.
 */
package app.activity.trades.unlimited

import android.view.View
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

internal class LoadingIndicator(
    container: View,
    @IdRes indicatorViewId: Int,
) {
    /**
     * requireViewById throws if the id is missing from the container, so a wrong id fails when the
     * object is constructed rather than on the first state change.
     */
    private val indicatorView = container.requireViewById<View>(indicatorViewId)

    fun observe(
        lifecycleOwner: LifecycleOwner,
        liveDataToObserve: LiveData<UnlimitedTradesSubscription.RequestState>
    ) {
        liveDataToObserve.observe(lifecycleOwner, ::onChanged)
    }

    private fun onChanged(state: UnlimitedTradesSubscription.RequestState) {
        when (state) {
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT,
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG -> {

                indicatorView.visibility = View.VISIBLE
            }

            else -> {
                indicatorView.visibility = View.GONE
            }
        }
    }
}
