/*
 * Contract for start and stop hooks, an activity check, event delivery and a settings lookup.
 */
package control;

import app.activity.base.AsyncUiHost;
import app.notify2.NotifyProcessor;

public interface AppCallback {

    public void onStart();

    public NotifyProcessor getSettings();

    public void onStop();

    public void onEvent(AsyncUiHost event);

    public boolean isActive();

}
