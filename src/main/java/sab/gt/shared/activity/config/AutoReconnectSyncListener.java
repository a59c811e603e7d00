/*
 * One-method callback asking the implementer to resync an auto-reconnect preference.
 */
package sab.gt.shared.activity.config;

public interface AutoReconnectSyncListener {
    void syncAutoReconnectPreference();
}
