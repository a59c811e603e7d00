/*
 * Builds a notice dialog showing an error message stored under the "ERROR_MESSAGE" key of a
 * bundle, with a positive button that has no listener and dismissal on an outside touch.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import app.compat.AndroidResources;
import app.dialogs.NoticeDialog;
import res.StringIds2;
import text.CoreUtils;
import utils.MessageUtils;

public class InvalidPresetsDialog extends NoticeDialog {

    public static final String TITLE = AndroidResources.getString(StringIds2.INVALID_PRESETS_BUTTON);

    public InvalidPresetsDialog(Activity activity, int wrapper) {
        super(activity, wrapper, false, false);
    }

    public static InvalidPresetsDialog create(Activity activity, Bundle outState) {
        InvalidPresetsDialog popup = new InvalidPresetsDialog(activity, 124);
        String message = outState != null ?
				outState.getString("ERROR_MESSAGE") : null;
        // A missing bundle or an empty message logs an error and returns null, so callers must
        // check the result before showing it.
        if (CoreUtils.isEmpty(message)) {
            MessageUtils.logError("Cannot create InvalidPresetsDialog, message is empty");
			return null;
		}
		else
            popup.setMessageText(message);
        popup.setPositiveButton(TITLE, null);
        popup.setCanceledOnTouchOutside(true);
        return popup;
    }
}
