/*
 * Has the single refresh() method, so a lambda can implement it.
 */
package app.config;

public interface RefreshCallback {
    void refresh();
}
