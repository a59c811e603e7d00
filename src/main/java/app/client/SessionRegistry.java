package app.client;

import login.AccountInfo;

/**
 * The login session of the app process: the current session keeps the logon reply it got
 * (LoginSubscription.startLogin) and when it came.
 */
public final class SessionRegistry {

    private static final SessionRegistry INSTANCE = new SessionRegistry();

    private final Session current = new Session();

    public static SessionRegistry getInstance() {
        return INSTANCE;
    }

    public Session current() {
        return current;
    }

    /** One login session: the latest logon reply. */
    public static final class Session {
        private volatile AccountInfo loginInfo;
        private volatile long loginTime;

        public void onLogin(AccountInfo info) {
            loginInfo = info;
            loginTime = System.currentTimeMillis();
        }

        public AccountInfo getLoginInfo() {
            return loginInfo;
        }

        public long getLoginTime() {
            return loginTime;
        }
    }
}
