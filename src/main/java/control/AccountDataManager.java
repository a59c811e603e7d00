package control;

import account.FundAccountWatcher;

/**
 * The session's account values: refresh asks them again after something outside the app changed
 * them (a recurring investment set up in the account management web app, AssoAuthenticator), as
 * the login's AccountRefresher does: the watched accounts' values are requested anew.
 */
public final class AccountDataManager {

    public void refresh() {
        FundAccountWatcher.FundAccountObserver.refreshAccounts();
    }
}
