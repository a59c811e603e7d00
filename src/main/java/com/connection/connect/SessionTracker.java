package com.connection.connect;

/**
 * The login state and the user's last activity on one connection: the login handler marks the
 * logon and the logout (LoginSessionHandler), the auth screens report user input
 * (onUserActivity), so the idle time of the session can be read.
 */
public class SessionTracker
{
    private volatile long loginTime;
    private volatile long lastActivity;

    public void onLogin()
    {
        long now = System.currentTimeMillis();
        loginTime = now;
        lastActivity = now;
    }

    public void onLogout()
    {
        loginTime = 0;
    }

    public void onUserActivity()
    {
        lastActivity = System.currentTimeMillis();
    }

    public boolean isLoggedIn()
    {
        return loginTime > 0;
    }

    public long getLoginTime()
    {
        return loginTime;
    }

    /** Time since the last user activity (or the logon); 0 before any. */
    public long getIdleMillis()
    {
        long last = lastActivity;
        return last == 0 ? 0 : System.currentTimeMillis() - last;
    }
}
