/*
 * Dialog that logs an analytics EXCEPTION event carrying a new test Exception, the entered text
 * and a small map of fixed sample parameters.
 */
package app.activity.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import shared.app.Analytics;

public class ExceptionTestInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;

    public ExceptionTestInput(DebugMenu debugMenu, Context context, String title, String message) {
        super(context, title, message);
        this.debugMenu = debugMenu;
    }

    @Override
    public void onTextEntered(String text) {
        // The map mixes an Integer key with a String key, and a String value with an Integer
        // value, so the logger receives both kinds.
        Map<Object, Object> params = new HashMap<>();
        params.put(1, "param_1_value");
        params.put("2", 21);
        Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("test exception"), text, params);
    }
}
