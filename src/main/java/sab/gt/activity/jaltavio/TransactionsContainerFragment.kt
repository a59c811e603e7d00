/*
 * Hosts the transactions web app inside a generic web view container and lays a login prompt over
 * it while the session is read-only. The overrides give that container its subscription, its
 * fragment factory, the container id and the fragment tag. The prompt is shown when read-write
 * access is required and on resume if the cache manager reports read-only. It is hidden on resume
 * otherwise, and when the web app finishes loading. The login button asks the current subscription
 * to load transactions.
 */
package sab.gt.activity.jaltavio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import control.AllowedFeatures
import control.Control
import app.jaltavio.TransactionsSubscription
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainer
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.configmenu.ConfigMenuProvider

class TransactionsContainerFragment
    : Gen2WebViewFragmentContainer<TransactionsSubscription>(), ConfigMenuProvider {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any) =
            TransactionsSubscription(key)

    override fun getFragmentContainerId() = R.id.transactions_webapp_container

    override fun getFragmentTag() = WEB_APP_FRAGMENT_TAG

    // Each call builds a new TransactionsWebappFragment and hands it the given arguments
    // unchanged.
    override fun createFragment(args: Bundle): Gen2WebViewFragment {
        return TransactionsWebappFragment().apply {
            arguments = args
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?,
                                savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.transactions_container_fragment, container, false)

        configureLoginView(
                view.findViewById(R.id.read_only_header),
                view.findViewById(R.id.read_only_text)
        )

        val loginButton = view.findViewById<Button>(R.id.log_in)
        loginButton.setOnClickListener {
            // The property is re-read on each click, so a click before a
            // subscription exists does nothing.
            val subscription = subscription
            subscription?.loadTransactions()
        }

        return view
    }

    // Internal builds get a read-only mode title plus a log-in subtitle. Other builds get a single
    // log-in title and an empty subtitle. Null views are skipped rather than failing.
    private fun configureLoginView(titleView: TextView?, subtitleView: TextView?) {
        if (AllowedFeatures.isInternalBuild()) {
            titleView?.setText(R.string.IMPACT_READ_ONLY_MODE)
            subtitleView?.setText(R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)
        } else {
            titleView?.setText(R.string.LOG_IN_TO_VIEW_TRANSFERS)
            subtitleView?.setText("")
        }
    }

    // This looks the views up through the fragment, since the inflated view from
    // onCreateViewGuarded is not kept. The texts are reset, so any cancel message from
    // onLoginCanceled is replaced.
    override fun onRwAccessRequired() {
        findViewById(R.id.login_container)?.visibility = View.VISIBLE
        configureLoginView(
                findViewById(R.id.read_only_header) as TextView?,
                findViewById(R.id.read_only_text) as TextView?
        )
    }

    // Only the subtitle changes here. The title and the prompt's visibility stay as they were.
    fun onLoginCanceled() {
        (findViewById(R.id.read_only_text) as TextView).setText(R.string.PLEASE_AUTHENTICATE_TO_SEE_TRANSFERS)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // the login prompt stays visible only while the session is read-only
        val visibility = if (Control.getInstance().cacheManager.isReadOnly)
            View.VISIBLE
        else
            View.GONE
        findViewById(R.id.login_container)?.visibility = visibility
    }

    // This hides the prompt even if onResumeGuarded just made it visible for a read-only session.
    override fun onWebAppLoaded() {
        findViewById(R.id.login_container)?.visibility = View.GONE
    }

    companion object {
        /**
         * Returned by getFragmentTag to identify the hosted web app fragment.
         */
        const val WEB_APP_FRAGMENT_TAG = "TransactionsWebAppFragment"
    }
}
