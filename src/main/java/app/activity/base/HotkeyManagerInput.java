/*
 * Dialog that passes the entered text, unchanged, as the URL to BaseUIUtil.openUrlExternally,
 * together with the activity and a logger tagged "Hotkey Manager".
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;

import app.shared.util.BaseUIUtil;

import utils.BaseLogger;

public class HotkeyManagerInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public HotkeyManagerInput(DebugMenu debugMenu, Context context, String title, Activity activity) {
        super(context, title);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String param) {
        BaseUIUtil.openUrlExternally(activity, param, new BaseLogger("Hotkey Manager"));
    }
}
