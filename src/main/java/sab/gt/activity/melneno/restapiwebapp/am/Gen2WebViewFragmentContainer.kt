package sab.gt.activity.melneno.restapiwebapp.am

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.activity.base.BaseFragment
import app.shared.web.WebAppParams
import app.sso.SsoAuthSubscription
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Container which holds Gen2WebViewFragment which is responsible for Gen2 web apps rendering.
 *
 */
abstract class Gen2WebViewFragmentContainer<T> : BaseFragment<T>() where T : SsoAuthSubscription {

    /**
     * The underlying web view fragment that renders the actual web app content.
     */
    private var m_fragment: Gen2WebViewFragment? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Keeps this container across configuration changes, so m_fragment and the subscription
        // live on instead of being rebuilt with the activity.
        retainInstance = true
        getOrCreateSubscription()
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        subscription?.release()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // The restart needs both a dropped-session flag and an invalid session. A null
        // subscription counts as valid, so no restart happens and the flag stays set for a later
        // resume.
        if (s_sessionDropped.get()
            && subscription?.isSessionValid?.not() ?: false
        ) {
            restartSso()
            // The flag is cleared only after a restart, so a drop seen before any subscription
            // exists is still handled on the next resume.
            s_sessionDropped.set(false)
        }
    }

    /**
     * Restarts SSO of the subscription
     */
    fun restartSso() {
        subscription?.restart()
    }

    /**
     * Returns fragment that renders web app.
     *
     * @param args parameters bundle
     * @return fragment instance to render
     */
    open fun createFragment(args: Bundle): Gen2WebViewFragment {
        val frg = Gen2WebViewFragment()
        frg.arguments = args
        return frg
    }

    /**
     * Returns id of the view to put fragment in
     *
     * @return id of the container view
     */
    abstract fun getFragmentContainerId(): Int

    /**
     * Returns unique fragment tag
     *
     * @return unique fragment tag
     */
    abstract fun getFragmentTag(): String

    open fun onRwAccessRequired() {
        // do nothing
    }

    open fun onWebAppLoaded() {
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are passed only to the current web view fragment, found by its tag after a
        // restore; if no such fragment exists they are dropped.
        val fragment = m_fragment
            ?: childFragmentManager.findFragmentByTag(getFragmentTag()) as? Gen2WebViewFragment
        fragment?.onActivityResultGuarded(requestCode, resultCode, data)
    }

    /**
     * Replaces the web view fragment with one built for the given data.
     */
    fun updateDataHolder(dataHolder: WebAppParams) {
        runOnUiThread {
            // Called before the new fragment is built, so subclasses react before the old fragment
            // is replaced.
            onWebAppLoaded()

            // The fragment's own arguments bundle is reused and changed in place, so the web app
            // data stays in it and shows up on later calls too.
            val data: Bundle = arguments ?: Bundle()
            data.putParcelable("sab.gt.activity.webapp.url.data", dataHolder)

            m_fragment = createFragment(data)
            val fragmentManager: FragmentManager = childFragmentManager

            // Replacing by container id keeps at most one web view fragment in that view; the tag
            // lets it be found again by getFragmentTag().
            fragmentManager.beginTransaction()
                .replace(getFragmentContainerId(), m_fragment!!, getFragmentTag())
                .commit()
        }
    }

    /**
     * Holds the flag that the session was dropped; SSO is restarted on the next resume.
     */
    companion object {
        /**
         * Shared by every container, so a drop reported once is seen by whichever container
         * resumes first.
         */
        private val s_sessionDropped: AtomicBoolean = AtomicBoolean(false)

        fun setSessionDropped() {
            s_sessionDropped.set(true)
        }

        /**
         * A new web app activity starts its own SSO, so a drop reported before it needs no
         * restart on its container's resume.
         */
        fun notifyActivityCreated() {
            s_sessionDropped.set(false)
        }

    }
}
