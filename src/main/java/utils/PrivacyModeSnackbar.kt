package utils

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.BaseTransientBottomBar.BaseCallback
import com.google.android.material.snackbar.Snackbar
import app.compat.AndroidResources
import res.StringIds
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.util.PrivacyModeUtils

/**
 * The duration passed here replaces the indefinite length given to Snackbar.make. The message is
 * resolved once, when the instance is built.
 */
class PrivacyModeSnackbar(
    private val durationMs: Int = 4000,
    private val message: String = AndroidResources.getString(StringIds.privacy_mode_snackbar_message),
) {

    /**
     * Tries to show a privacy mode notification in the given context.
     *
     * Saves the snackbar-shown-state into the activity's intent, so that repeated calls in continuous flows do not
     * interfere with each other.
     *
     * @param activity The calling activity
     * @param container The container for this snackbar, requires the CoordinatorLayout for swipe-to-dismiss to work
     *
     * @return true if the notification was displayed, false otherwise
     */
    fun showForActivity(activity: Activity, container: View?): Boolean {
        return showForActivityWithCallback(activity, container, null)
    }

    /**
     * Tries to show a privacy mode notification in the given context, using a callback onto the snackbar.
     *
     * Saves the snackbar-shown-state into the activities intent, so that repeated calls in continuous flows do not
     * interfere with each other.
     *
     * @param activity The calling activity
     * @param container The container for this snackbar
     * @param callback The callback to be called onto the snackbar
     *
     * @return true if the notification was displayed, false otherwise
     */
    fun showForActivityWithCallback(activity: Activity, container: View?, callback: BaseCallback<Snackbar>? = null): Boolean {
        // If the snackbar was already shown, do nothing
        val bundle = activity.intent.extras
        // The flag lives in the activity's intent extras. Once it is set, every later call for
        // that activity returns false. If there are no extras, the snackbar counts as not yet
        // shown.
        if (bundle?.getBoolean("sab.gt.app.privacyModeSnackbarShown", false) == true)
            return false

        // If privacy mode is off, do nothing
        if (!PrivacyModeUtils.isPrivacyModeOn(activity))
            return false

        // The shown-flag is written only after a real display. A call that shows nothing (no
        // container, not enforced, muted) leaves later calls free to try again.
        val result = showSnackbar(container, callback)

        if (result) {
            activity.intent.putExtra("sab.gt.app.privacyModeSnackbarShown", true)
        }

        return result
    }

    /**
     * Tries to show a privacy mode notification in the given context.
     *
     * Saves the snackbar-shown-state into the given fragments arguments, so that repeated calls in continuous flows do
     * not interfere with each other.
     *
     * @param fragment The calling fragment
     * @param container The container for this snackbar
     *
     * @return true if the notification was displayed, false otherwise
     */
    fun showForFragment(fragment: Fragment, container: View?): Boolean {
        return showForFragmentWithCallback(fragment, container, null)
    }

    /**
     * Tries to show a privacy mode notification in the given context, using a callback onto the snackbar.
     *
     * Saves the snackbar-shown-state into the given fragments arguments, so that repeated calls in continuous flows do
     * not interfere with each other.
     *
     * @param fragment The calling fragment
     * @param container The container for this snackbar
     * @param callback The callback to be called onto the snackbar
     *
     * @return true if the notification was displayed, false otherwise
     */
    fun showForFragmentWithCallback(fragment: Fragment, container: View?, callback: BaseCallback<Snackbar>?): Boolean {
        // A fragment with no host activity has no context for the privacy-mode check, so nothing
        // is shown.
        val context = fragment.activity ?: return false

        // If the snackbar was already shown, do nothing
        val bundle: Bundle? = fragment.arguments
        if (bundle?.getBoolean("sab.gt.app.privacyModeSnackbarShown", false) == true)
            return false

        // If privacy mode is off, do nothing
        if (!PrivacyModeUtils.isPrivacyModeOn(context))
            return false

        val result = showSnackbar(container, callback)

        if (result) {
            // Fragments without arguments get a new bundle holding just the flag. An existing
            // bundle is changed in place, so its other arguments are kept.
            val newBundle = bundle ?: bundleOf("sab.gt.app.privacyModeSnackbarShown" to true)
            if (bundle == null)
                fragment.arguments = newBundle
            else
                bundle.putBoolean("sab.gt.app.privacyModeSnackbarShown", true)
        }

        return result
    }

    @SuppressLint("RestrictedApi")
    fun showSnackbar(container: View?, callback: BaseCallback<Snackbar>?): Boolean {
        if (container == null)
            return false

        // With no storage instance the mute state can't be read, so nothing is shown.
        val persistentStorage = UserPersistentStorage.getInstance() ?: return false

        // Both gates must pass: the app config enforces privacy mode, and the user has not muted
        // the snackbar.
        if (!AppConfig.instance.shouldEnforcePrivacyMode() || persistentStorage.isPrivacyModeSnackbarMuted)
            return false

        // With the default, the snackbar stays up for 4000 ms despite LENGTH_INDEFINITE.
        Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE)
            .setDuration(durationMs)
            .setAction(AndroidResources.getString(StringIds.privacy_mode_snackbar_action)) { disablePrivacyMode(container, it) }
            .addCallback(callback)
            .show()

        return true
    }

    companion object Factory {
        /** The factory as Java callers reach it: PrivacyModeSnackbar.factory.create(screenName). */
        @JvmField
        val factory: Factory = this

        /** Same as [createForScreen]. */
        fun create(screenName: String): PrivacyModeSnackbar = createForScreen(screenName)

        /**
         * The action only sets the persistent mute flag and shows a toast. After that,
         * showSnackbar returns false for every instance.
         */
        fun disablePrivacyMode(container: View, actionView: View) {
            val persistentStorage = UserPersistentStorage.getInstance() ?: return
            persistentStorage.isPrivacyModeSnackbarMuted = true
            Toast.makeText(container.context, AndroidResources.getString(StringIds.privacy_mode_snackbar_muted), Toast.LENGTH_SHORT).show()
        }

        /**
         * Builds an instance with the default 4000 ms duration and a message formatted with the
         * screen name.
         */
        fun createForScreen(screenName: String): PrivacyModeSnackbar {
            val message = AndroidResources.getFormattedString(StringIds.privacy_mode_snackbar_screen_message, screenName)
            return PrivacyModeSnackbar(message = message)
        }
    }
}
