package app.client;

/**
 * Whether the login subscription's session counts as an ordinary one: while active, a dropped
 * connection is a failure to recover from (Client.onDisconnected reconnects). The web app turns it
 * off before the logout it requests (the forced disconnect is not reconnected) and on again for a
 * paper trading login; a new login screen or a finished login turns it on.
 */
public final class SessionCounters {

    private volatile boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
