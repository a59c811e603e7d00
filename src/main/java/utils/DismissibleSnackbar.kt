package utils

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.compat.AndroidResources
import res.StringIds

/**
 * [Snackbar] which, once dismissed, is not shown again for [durationMillis].
 * Behind the scenes, this relies on a [Snackbar] callback which, when the [Snackbar] is dismissed,
 * stores the dismiss time inside the fragment's [arguments].
 *
 * @param id: The ID under which the dismiss time and shown state are stored in [arguments].
 * @param fragment: The fragment whose arguments hold the dismiss state.
 * @param contextView: The view the [Snackbar] is made from.
 * @param message: The message to be displayed in the Snackbar
 * @param snackbarDuration: The duration passed to the [Snackbar].
 * @param durationMillis: The delay in showing the snackbar after it's been dismissed.
 * */
class DismissibleSnackbar(
    val id: String,
    fragment: Fragment,
    contextView: View,
    message: CharSequence,
    snackbarDuration: Int,
    val durationMillis: Int
) {

    companion object {
        private const val DISMISS_TIME_MILLIS_KEY = "DISMISS_TIME_MILLIS_"
        private const val DISMISSED_KEY = "DISMISSED_"
    }

    /**
     * State is kept in the fragment's arguments so it outlives recreation of the fragment.
     */
    val arguments = fragment.ensureArguments()

    fun Fragment.ensureArguments(): Bundle = arguments ?: bundleOf().apply {
        this@ensureArguments.arguments = this  // Fill in any issues where the fragment arguments may be null
    }

    /**
     * Keys carry the id so several snackbars can share one arguments bundle.
     */
    private val dismissTimeKey = DISMISS_TIME_MILLIS_KEY + id
    private val dismissedKey = DISMISSED_KEY + id

    val snackbar = Snackbar
        .make( contextView, message, Snackbar.LENGTH_INDEFINITE )
        .setDuration( snackbarDuration )

    val callback = object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)
            // Every dismissal is recorded, whether by timeout, swipe or the action, which starts
            // the suppression window.
            arguments.putLong( dismissTimeKey, System.currentTimeMillis())  // Takes note of when snack's dismissed
            // This clears the showing flag so later checks fall through to the time window.
            arguments.putBoolean( dismissedKey, false )
        }
    }

    /**
     * Resetting here means a new instance never treats the snackbar as already showing, even after
     * recreation.
     */
    init {
        arguments.putBoolean( dismissedKey, false )
    }

    fun showIfNotDismissed() {
        // The dismissed flag is really a showing flag, so this check stops a second show while one
        // is on screen.
        if ( arguments.getBoolean( dismissedKey, false )) { return }
        val dismissTime = arguments.getLong( dismissTimeKey, -1 )
        if ( dismissTime != -1L ) {
            val currentTime = System.currentTimeMillis()
            // Example: dismissed at 1000 with durationMillis 5000 stays hidden until the clock
            // passes 6000.
            if ( dismissTime + durationMillis > currentTime ) {
                return
            }
        }
        showSnackbar()
    }

    fun showSnackbar() {
        // The flag is set before showing so a repeat call made in the meantime returns early.
        arguments.putBoolean( dismissedKey, true )
        snackbar.show()
        snackbar.addCallback( callback )
        snackbar.setAction( AndroidResources.getString( StringIds.dismissAction )) { snackbar.dismiss() }
        snackbar.show()
    }
}
