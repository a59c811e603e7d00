package account

/**
 * Refreshes the accounts' values once a login finished (LoginSubscription.onLoggedInFinish posts it): the
 * account observers' values are asked for again on the new session.
 */
class AccountRefresher {
    companion object {
        @JvmStatic
        fun refresh() {
            FundAccountWatcher.FundAccountObserver.refreshAccounts()
        }
    }
}
