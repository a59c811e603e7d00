package app.activity.trades.unlimited

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackbarDismissCallback(private val fragment: UnlimitedTradesFragment) : BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        // A null subscription is skipped by the safe calls, and any state other than
        // IN_PROGRESS_LONG stays as it is.
        val subscription = fragment.subscription

        // Once the snackbar is gone, a long-running request is shown as a short one
        if(subscription?.requestState?.value == UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG) {
            subscription.requestState.value = UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT
        }
    }
}
