/*
 * Prepares a login on the worker thread after Client.login posts it. It builds and installs the
 * new UserSession, then takes one of three paths. A connected session finishes the flow, an
 * attempt under a second after the last continueLogin is dropped, and any other attempt probes SSL
 * and hands over to DeferredConnect.
 */
package app.client;

import com.connection.connect.Environment2;

import login.UserCredentials;

import app.rules.RuleSetStore;

import app.activity.portfolio.PortfolioTotalsManager;
import shared.app.MiscUrlChecker;

import session.UserSession;

import utils.MessageUtils;

public class LoginTask implements Runnable {
    public final Client client;
    public final Environment2 environment;
    public final UserCredentials login;

    public LoginTask(Client client, UserCredentials login, Environment2 environment) {
        this.client = client;
        this.login = login;
        this.environment = environment;
    }

    @Override
    public void run() {
        // A non-empty login clears the stored rule set and portfolio totals of the previous user.
        if (!this.login.isEmptyInstance()) {
            RuleSetStore.clearInstance();
            PortfolioTotalsManager.INSTANCE.cleanup(true);
        }
        UserSession oldSession = this.client.getSession();
        boolean disableSeamless = Client.isSessionRedirectDisabled(this.client);
        // The old timestamp is kept only when an old connected plain session exists and the login
        // is empty; every other case starts a session without one.
        UserSession createNewSession = (oldSession == null || !this.client.isLiveSession() || !this.login.isEmptyInstance() || !oldSession.isConnected()) ? new UserSession(this.login, false, this.environment, Client.settingsForDisplay().isLoggedIn(), disableSeamless) : new UserSession(this.login, oldSession.getTimestamp(), false, this.environment, Client.settingsForLogin().isLoggedIn(), disableSeamless);
        Client.applyLoginStateOn(this.client, createNewSession, false);
        if (MessageUtils.hasExtLog()) {
            StringBuilder buffer = new StringBuilder("Client.login ");
            buffer.append(createNewSession);
            if (disableSeamless) {
                buffer.append("[disabled redirect for session]");
            } else if (Client.getPreferences().isNearestServerDisabled()) {
                buffer.append("[disabled redirect via. config]");
            }
            MessageUtils.logInfo(buffer.toString());
        }
        Client.settingsForConnect().clearAwaitingAuth();
        if (createNewSession.isConnected()) {
            Client.getConnectionManagerOf(this.client).finishLoginFlow();
        } else if (System.currentTimeMillis() - Client.getLoginStartTimeOf(this.client) < 1000L) {
            MessageUtils.logWarning("Ignoring connection attempt since previous attempt was less than second ago.");
        } else {
            Client.getConnectionManagerOf(this.client).initStates();
            Client.getConnectionManagerOf(this.client).setProgressVisible(true);
            // Probes SSL with no host; DeferredConnect then continues the login with this session.
            MiscUrlChecker.checkSslWithPathProbe(null, false, new DeferredConnect(this, createNewSession, disableSeamless));
        }
    }
}
