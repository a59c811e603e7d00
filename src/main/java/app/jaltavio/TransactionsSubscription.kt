package app.jaltavio

import app.activity.base.ActivityHost
import sab.gt.activity.jaltavio.TransactionsContainerFragment
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import shared.app.BaseClient
import ssoserver.SsoAction
import subscription.RestSubscription

/**
 * The transfers (transaction history) web page: an SSO-authenticated web subscription whose
 * container is the TransactionsContainerFragment.
 */
class TransactionsSubscription(key: SubscriptionKey) :
  RestSubscription(SsoAction.VIEW_TRANS_HISTORY, key) {

  override val container: TransactionsContainerFragment?
    get() = fragment as TransactionsContainerFragment?

  /** The container's log-in button: authenticates again and loads the transactions page. */
  fun loadTransactions() {
    restart()
  }

  override fun onHostFragmentAttached(fragment: ActivityHost) {
    super.onHostFragmentAttached(fragment)
    // Only when the page is not ready (no valid session), SSO is supported and the user is fully
    // logged in is the container told that login was cancelled.
    if (!isSessionValid && BaseClient.getInstance().isSsoSupported && BaseClient.getInstance().isFullyLoggedIn) {
      container?.onLoginCanceled()
    }
  }
}
