/*
 * Listener interface notified when a wheel widget's item position changes, new value first.
 */
package app.shared.ui.component;

public interface ItemPositionListener
{
    void onItemPositionChanged( WheelView widget, int newWheel, int oldWheel);
}
