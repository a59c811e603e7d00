package app.jaltavio

import app.activity.base.ActivityHost2
import sab.gt.activity.jaltavio.TransactionsContainerFragment
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import shared.app.BaseClient
import ssoserver.SsoAction
import subscription.RestSubscription

class TransactionsSubscription(key: SubscriptionKey) :
  RestSubscription(SsoAction.VIEW_TRANS_HISTORY, key) {
  override fun getContainerFragment(): TransactionsContainerFragment? {
    return super.getContainerFragment() as TransactionsContainerFragment?
  }

  override fun getHost(): ActivityHost2? {
    return getContainerFragment()
  }

  override fun onFragmentAttached(fragment: ActivityHost2) {
    super.onFragmentAttached(fragment)
    // Only when the fragment is not ready, SSO is supported and the user is fully logged in is the
    // container told that login was cancelled.
    if (!this.isFragmentReady && BaseClient.getInstance().isSsoSupported && BaseClient.getInstance().isFullyLoggedIn) {
      val containerFragment: TransactionsContainerFragment? = this.getContainerFragment()
      if (null != containerFragment) {
        containerFragment.onLoginCanceled()
      }
    }
  }
}
