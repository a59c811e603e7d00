package utils;

import control.Control;

/**
 * State of the link to the server as the UI and the message layer see it: connection and login
 * come from Control; the device's reachability and the reconnect phase are reported by the
 * connection layer through the setters; the skip settings simulate a bad network for testing.
 */
public class NetworkState {

    private volatile Boolean deviceOnline;
    private volatile boolean reconnecting;
    private volatile boolean simulationEnabled;
    private volatile boolean skipHeartbeats;
    private volatile boolean skipOrders;

    public boolean isConnected() {
        Control control = Control.getInstance();
        return control != null && control.isConnected();
    }

    public boolean isAuthenticated() {
        Control control = Control.getInstance();
        return control != null && control.isLoggedIn();
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /** Whether the device's network state has been reported. */
    public boolean isStateKnown() {
        return deviceOnline != null;
    }

    public void setDeviceOnline(boolean online) {
        this.deviceOnline = online;
    }

    /** The device has a network (true while not reported otherwise). */
    public boolean isOnline() {
        Boolean online = deviceOnline;
        return online == null || online;
    }

    public boolean isNotConnected() {
        return !isOnline() || !isConnected();
    }

    /** The server can be reached: connected and not in a reconnect. */
    public boolean isReachable() {
        return isConnected() && !reconnecting;
    }

    public boolean isOffline() {
        return !isOnline();
    }

    /** Restricted while logged out: only the login traffic goes through. */
    public boolean isRestricted() {
        return !isAuthenticated();
    }

    /** Whether the network simulation (skipHeartbeats, skipOrders) is on. */
    public boolean isEnabled() {
        return simulationEnabled;
    }

    public boolean skipHeartbeats() {
        return skipHeartbeats;
    }

    public boolean skipOrders() {
        return skipOrders;
    }

    public void setSimulation(boolean enabled, boolean skipHeartbeats, boolean skipOrders) {
        this.simulationEnabled = enabled;
        this.skipHeartbeats = skipHeartbeats;
        this.skipOrders = skipOrders;
    }
}
