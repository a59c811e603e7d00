package utils

import control.Control
import shared.app.BaseClient

/**
 * StartupRouter routes to the view that matches the user's state.
 */
abstract class StartupRouter {
    /** Verified user action. */
    abstract fun onVerifiedUser()

    /** Logged out user action. */
    abstract fun onLoggedOut()

    /** Pending approval user action. */
    abstract fun onPendingApproval()

    /** Action for a user whose subscription store is not complete (no account type flags received yet). */
    abstract fun onIncomplete()

    /** Route to the view that matches the login state and the subscription store. */
    fun route() {
        // Order matters: an incomplete subscription store takes priority over verification. A
        // logged-in user with a complete store who is not verified goes to pending approval.
        if (BaseClient.getInstance().isLoggedIn()) {
            val control = Control.getInstance()
            val subscriptionStore = control.subscriptionStore
            if (subscriptionStore.isEmpty()) {
                onIncomplete()
            } else if (control.cacheManager.isUserVerified()) {
                onVerifiedUser()
            } else {
                onPendingApproval()
            }
        } else {
            onLoggedOut()
        }
    }
}
