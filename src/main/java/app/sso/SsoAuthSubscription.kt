/*
 * Runs a single-sign-on step for a web-app fragment container and delivers the resulting
 * WebAppParams to it. Start and host attachment call checkAccessAndAuth, which creates a new
 * SsoAuthStep only when none is pending. A non-core action in read-only cache mode asks the
 * container for write access instead. The step picks one of two authenticators from authInProgress
 * and stores the result; when a container exists it starts itself, and its onActivityAvailable
 * pushes the params to the container. restart and resetAuthState clear pendingAuth to force a new
 * sign-on. refreshPending makes the next attach start the existing step again.
 */
package app.sso

import android.app.Activity
import app.activity.base.ActivityHost
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams
import control.Control
import java.util.concurrent.atomic.AtomicBoolean
import sso.AssoAuthenticator
import ssoserver.SsoAction

abstract class SsoAuthSubscription constructor(
        protected val ssoAction: SsoAction,
        key: BaseSubscription.SubscriptionKey)
    : ActivityStateHost(key) {

    /**
     * resetAuthState sets it to whether the user is logged out; startAuth consumes it with
     * getAndSet(false).
     */
    private var authInProgress = AtomicBoolean(false)
    /**
     * Set by markRefreshPending and consumed on the next host attach.
     */
    private var refreshPending = AtomicBoolean(false)
    private var pendingAuth: SsoAuthStep? = null

    protected open val container: Gen2WebViewFragmentContainer<*>?
        get() = fragment as Gen2WebViewFragmentContainer<*>?

    private val hasNoPendingAuth: Boolean
        get() = pendingAuth == null

    /** True while logged in with an auth step that holds its result. */
    val isSessionValid: Boolean
        get() = Control.instance().isLoggedIn && pendingAuth?.hasResult() == true

    /** Drops the current auth step and authenticates again (the container does it after a dropped session). */
    fun restart() {
        pendingAuth = null
        checkAccessAndAuth()
    }

    protected fun markRefreshPending() {
        refreshPending.set(true)
    }

    protected fun updateContainerData(params: WebAppParams?) {
        if (params != null) {
            container?.updateDataHolder(params)
        }
    }

    /**
     * Does nothing while any step exists, even one without a result, so repeated starts and
     * attaches never launch a second sign-on.
     */
    protected fun checkAccessAndAuth() {
        if (hasNoPendingAuth) {
            if (!ssoAction.isCoreAction && Control.instance().cacheManager.isReadOnly()) {
                authInProgress.set(false)
                container?.onRwAccessRequired()
            } else {
                startSsoAuth()
            }
        }
    }

    protected fun startSsoAuth() {
        pendingAuth = SsoAuthStep()
        pendingAuth?.startAuth()
    }

    /**
     * Clears the step. When logged out it sets authInProgress and authenticates at once; otherwise
     * the next start or attach does it.
     */
    protected fun resetAuthState() {
        pendingAuth = null
        val isLoggedOut = !Control.instance().isLoggedIn
        authInProgress.set(isLoggedOut)
        if (isLoggedOut) {
            checkAccessAndAuth()
        }
    }

    override fun onHostFragmentAttached(fragment: ActivityHost) {
        super.onHostFragmentAttached(fragment)
        val authRes = pendingAuth
        // A missing step, or one still without a result, triggers authentication; a pending
        // refresh is handled independently below.
        if (authRes == null || !authRes.hasResult()) {
            checkAccessAndAuth()
        }
        if (refreshPending.getAndSet(false)) {
            pendingAuth?.start()
        }
    }

    override fun onStart() {
        checkAccessAndAuth()
    }

    override fun onStop() {
    }

    private inner class SsoAuthStep : ActivityActionState() {
        private var ssoResult: WebAppParams? = null

        fun hasResult(): Boolean = ssoResult != null

        /**
         * Calls showProgressDialog(false) on ssoAction.copy() and returns that for both
         * authenticator calls.
         */
        private fun createProgressDialog(): SsoAction {
            return ssoAction.copy().showProgressDialog(false)
        }

        override fun onActivityAvailable(activity: Activity) {
            updateContainerData(ssoResult)
        }

        fun startAuth() {
            // A true flag selects openSsoWithListener and resets the flag. Otherwise the internal
            // variant runs, which needs the container's activity.
            if (authInProgress.getAndSet(false)) {
                AssoAuthenticator.openSsoWithListener(createProgressDialog()) { params ->
                    storeResult(params)
                }
            } else {
                val activeFragment = container
                val fragmentActivity = activeFragment?.activityIfSafe
                if (fragmentActivity != null) {
                    AssoAuthenticator.openInternalSsoWithListener(fragmentActivity, createProgressDialog()) {
                        storeResult(it)
                    }
                } else {
                    logger().err(".performSsoAuth can't start auth. Context missed")
                    // Dropping the step lets the next checkAccessAndAuth try again.
                    pendingAuth = null
                }
            }
        }

        /**
         * A null params leaves hasResult false. start() runs only while a container is bound.
         */
        fun storeResult(params: WebAppParams?) {
            ssoResult = params
            if (container != null) {
                start()
            }
        }
    }

}
