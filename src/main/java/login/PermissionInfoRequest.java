package login;

import app.command.ResponseHandler;
import control.Control;
import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.SettingsStore;

/**
 * Asks the server, after login, for the user's trading permission information (message "PI")
 * when the allowed features permit it; the reply is kept for the screens that show permissions.
 */
public class PermissionInfoRequest extends ApiMessage {
    private static volatile SettingsStore lastPermissionInfo;

    public PermissionInfoRequest() {
        super("PI");
    }

    public static void requestPermissionInfo() {
        Control control = Control.getInstance();
        if (control == null || !control.allowedFeatures().isPermissionInfoEnabled()) {
            return;
        }
        control.sendMessage(new PermissionInfoRequest(), new ResponseHandler() {
            @Override
            public void process(ActionContext data) {
                lastPermissionInfo = data.getFields();
            }
        });
    }

    /** The fields of the last permission info reply, or null before one arrived. */
    public static SettingsStore getLastPermissionInfo() {
        return lastPermissionInfo;
    }
}
