/*
 * Builds the app's dialogs by integer id and keeps the current activity and its class in public
 * static fields that any code may read or set. createDialog maps each known id to a factory call
 * in the login, upload, authenticator, alert, roll, FYI and confirmation classes. It reads extra
 * values from the Bundle where an id needs them and returns null for any other id.
 */
package app.config;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.alerts.AlertsUtility;

import app.quotes.FutureRollDialog;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.login.ConfirmationDialog;
import app.shared.activity.login.LoginDialogs;
import app.shared.fyi.FyiWebViewDialog;
import app.shared.log.Uploader;
import app.shared.util.BaseUIUtil;

import res.StringIds2;

import sso.AssoAuthenticator;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

import utils.TaggedValue;

public abstract class DialogFactory {

    /**
     * False for any activity that does not implement ConfigMenuProvider; otherwise the provider's
     * own answer.
     */
    public static boolean hasConfigItems(Activity activity) {
        if (!(activity instanceof ConfigMenuProvider)) {
            return false;
        }
        return ((ConfigMenuProvider) activity).configItemsPresent();
    }

    /**
     * The getters and setters below read and write the two public static fields; nothing
     * synchronizes them.
     */
    public static Class getCurrentClass() {
        return currentClass;
    }

    public static void setCurrentClass(Class p_currentClass) {
        currentClass = p_currentClass;
    }

    /**
     * This getter and the four aliases after it return the same field.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Activity topActivity() {
        return currentActivity;
    }

    public static Activity getTopActivity() {
        return currentActivity;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static Activity currentActivity() {
        return currentActivity;
    }

    /** The three-dot page configuration menu shows when the screen has config items. */
    public static boolean isPageConfigAvailable(Activity activity) {
        return hasConfigItems(activity);
    }

    public static boolean shouldShowConfigIcon(Activity activity) {
        return hasConfigItems(activity);
    }

    public static void setCurrentActivity(Activity p_currentActivity) {
        currentActivity = p_currentActivity;
    }

    /**
     * Removes the activity's managed dialog 76, so the next show builds it again through
     * createDialog with the message pending then.
     */
    public static void removeDialog(Activity activity, DialogInterface dialog) {
        activity.removeDialog(76);
    }

    /**
     * Public and static, so they are written through the setters or directly; no DialogFactory
     * instance owns them.
     */
    public static Class currentClass;
    public static Activity currentActivity;

    /**
     * Cases 26, 99 and 218 read vars and need it non-null; the other cases do not touch it. Any id
     * not listed returns null.
     */
    public Dialog createDialog(int id, Bundle vars, final Activity activity) {
        switch (id) {
            case 45: {
                return LoginDialogs.createProgressDialog(activity);
            }
            case 46: {
                return LoginDialogs.createSpinnerDialog(activity);
            }
            case 9: {
                return Uploader.newUploadDialog(activity);
            }
            case 10: {
                return Uploader.createProgressDialog(activity);
            }
            case 48: {
                return AssoAuthenticator.createSsoDialog(activity);
            }
            case 206: {
                return AssoAuthenticator.createAccountDialog(activity);
            }
            case 26: {
                // The account id comes from the order-account extra and is looked up by id or name
                // before the email dialog is built.
                String accountId = vars.getString("sab.gt.act.order.account");
                return AlertsUtility.createAlertEmailDialog(activity,
                        AllocationDataHolder.findAccountByIdOrName(accountId));
            }
            case 76:
                // The message is the key of the pending TaggedValue, which must be set before this
                // id is shown.
                final TaggedValue tv = ActivityStateHost.getPendingDialogInfo();
                // On dismissal the dialog is removed, so a later show rebuilds it rather than
                // reusing the cached one with an old message.
                return BaseUIUtil.newAlertDialogBuilder(activity)
                        .setTitle(StringIds2.DIALOG_TITLE).setMessage(tv.getKey())
                        .setPositiveButton(StringIds2.OK_BUTTON, null)
                        .setOnDismissListener(dlgInterface -> removeDialog(activity, dlgInterface))
                        .create();
            case 60: {
                return FutureRollDialog.createFutureRollDialog(activity);
            }
            // a notification's extended page (FyiSubscription.showExtendedHtml, FyiExtendedHtmlTask); it is
            // removed when closed, so that the next notification's page is built with its own html
            case 99: {
                Dialog page = FyiWebViewDialog.newInstance(activity, vars.getString("extended_html"));
                page.setOnDismissListener(dlgInterface -> activity.removeDialog(99));
                return page;
            }
            // the language just chosen (LanguageManager.showLanguageChangedDialog): it applies at the next start, which
            // the confirmation starts now; the dialog removes itself (ConfirmationDialog.dismissAndRemove)
            case 218: {
                return new ConfirmationDialog(activity, vars.getString("LANGUAGE_NAME")).create();
            }
			default:
				 return null;
		}
    }
}
