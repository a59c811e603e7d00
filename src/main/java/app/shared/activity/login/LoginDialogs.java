/*
 * Static factories for the login screen's notice, confirm and progress dialogs, each created with
 * its own dialog id. The registration and warning notices share configureDialog. When a session
 * user exists, that helper's positive button opens the read-only SSO browser flow; otherwise it
 * offers only OK. The confirm dialog runs the caller's action only after RoRwSwitchLogic
 * authorizes the switch.
 */
package app.shared.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.util.TypedValue;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.persistent.AppConfig;
import app.dialogs.CollapsibleDialog;
import app.dialogs.HighlightedDialog;
import app.dialogs.NoticeDialog;
import app.shared.ui.SafeProgressDialog;
import app.shared.util.BaseUIUtil;
import app.strings.UiStrings;
import res.ColorIds;
import res.StringIds2;
import ssoserver.SsoAction;
import sso.AssoAuthenticator;
import text.CoreUtils;

public abstract class LoginDialogs 
{
    public static NoticeDialog configureDialog(Activity activity, NoticeDialog dialog) 
    {
        final String userName = AppServices.getInstance().getSessionUser();
        if (CoreUtils.isNotEmpty(userName)) 
        {
            // A logged-in session gets an open-link button plus Cancel; the link starts SSO in
            // MOBILE_READONLY mode.
            dialog.setPositiveButton(UiStrings.get(UiStrings.OPEN_LINK_BUTTON), () -> { openExternalLink(activity); });
            dialog.setNegativeButton(AndroidResources.getString(StringIds2.cancel), null);
        } 
        else 
        {
            dialog.setPositiveButton(AndroidResources.getString(StringIds2.ok), null);
        }
        // The dismiss action is cleared, so closing the dialog triggers nothing.
        dialog.setDismissAction(null);

        return dialog;
    }

    public static NoticeDialog createRegistrationDialog(Activity activity) 
    {
        // Unlike the warning dialog, the registration notice is created with a null title.
        NoticeDialog dialog = new NoticeDialog(activity, 47, false, false, null);
        String msg = UiStrings.get(UiStrings.REGISTRATION_MESSAGE);
        msg = UiStrings.expandArgs(msg, "${mobileTws}");
        dialog.setMessageText(msg);
        return configureDialog(activity, dialog);
    }

    public static NoticeDialog createWarningDialog(Activity activity) 
    {
        NoticeDialog dialog = new NoticeDialog(activity, 42, false, false, UiStrings.get(UiStrings.WARNING_TITLE));
        String msg = UiStrings.get(UiStrings.WARNING_MESSAGE);
        msg = UiStrings.expandArgs(msg, "${mobileTws}");
        dialog.setMessageText(msg);
        return configureDialog(activity, dialog);
    }

    public static NoticeDialog createConfirmDialog(Activity activity, Runnable action) 
    {
        // The confirm dialog does not go through configureDialog, so it never offers the SSO link.
        NoticeDialog dialog = new HighlightedDialog(activity, 41, false, false, UiStrings.get(UiStrings.CONFIRM_TITLE));
        String msg = UiStrings.get(UiStrings.NOTICE_MESSAGE);
        msg = UiStrings.expandArgs(msg, "${mobileTws}");
        dialog.setMessageText(msg);
        dialog.setPositiveButton(UiStrings.get(UiStrings.CONFIRM_BUTTON), new Runnable() {
            @Override
            public void run() {
               // The result passed to the callback is ignored, so the action runs whenever the
               // callback is invoked.
               RoRwSwitchLogic.startIfAuthorized(activity, result -> action.run());
            }
        });
        dialog.setNegativeButton(UiStrings.get(UiStrings.CANCEL_BUTTON), null);
        dialog.setDismissAction(null);

        return dialog;
    }

    public static CollapsibleDialog createSpinnerDialog(Activity activity) 
    {
        // The spinner's look follows the current paper trading setting.
        return BaseUIUtil.createProgressDialog(activity, 46, AppConfig.instance.getPaperTrading());
    }

    public static ProgressDialog createProgressDialog(Activity activity) 
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // The theme attribute is resolved to a style resource id before the dialog is built, so
        // the dialog uses the active theme's progress style.
        theme.resolveAttribute(ColorIds.progressDialogTheme, typedValue, true);
        ProgressDialog dialog = new SafeProgressDialog(activity, typedValue.resourceId);
        dialog.setMessage(UiStrings.get(UiStrings.PROGRESS_MESSAGE));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The horizontal bar starts at a fixed 50.
        dialog.setProgress(50);
        return dialog;
    }

    public static void openExternalLink(Activity activity) 
    {
        AssoAuthenticator.openSsoBrowser(activity, SsoAction.MOBILE_READONLY);
    }
}
