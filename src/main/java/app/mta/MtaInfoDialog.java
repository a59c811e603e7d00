/*
 * Shows the MTA introduction as a highlighted dialog with three buttons. Open starts the MTA flow,
 * close does nothing more, and later, like dismissing, postpones the intro through
 * FeatureIntro.MTA.
 */
package app.mta;

import android.app.Activity;
import android.content.Intent;

import app.compat.AndroidResources;

import config.FlowValidator;

import app.dialogs.HighlightedDialog;

import res.StringIds2;

import app.shared.persistent.AppConfig;
import app.shared.persistent.FeatureIntro;

public class MtaInfoDialog extends HighlightedDialog {
    public MtaInfoDialog(Activity activity) {
        super(activity, 55, false, false,
                AndroidResources.getString(StringIds2.mtaIntroTitle) );
        // The two Runnable fields are already set here, because Java runs field initializers
        // before the constructor body.
        setDismissAction(showLaterAction);
        setMessageRes(StringIds2.mtaIntroMessage);
        setPositiveButton(AndroidResources.getString(StringIds2.mtaIntroOpen), openAction);
        setNeutralButton(AndroidResources.getString(StringIds2.mtaIntroClose), null);
        setNegativeButton(AndroidResources.getString(StringIds2.mtaIntroLater), showLaterAction);
        applyColorWhenShown();
    }

    public final Runnable openAction = new Runnable() {
        public void run() {
            AppConfig.instance.setMtaShown(true);
            // FlowValidator is prepared with the host activity before its instance is asked for
            // the activity class to start.
            FlowValidator.prepare(getHostActivity(MtaInfoDialog.this));
            getContext().startActivity(new Intent(getContext(), FlowValidator.getInstance().getTargetActivityClass()));
        }
    };

    public final Runnable showLaterAction = new Runnable() {
        public void run() {
            FeatureIntro.MTA.showLater();
        }
    };

    public static Activity getHostActivity(MtaInfoDialog dialog) {
        return dialog.getHostActivity();
    }

}
