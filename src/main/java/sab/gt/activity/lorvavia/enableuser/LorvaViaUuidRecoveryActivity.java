/*
 * Starts the UUID recovery screen, carrying a fromDisabledUser flag in a bundle that travels in
 * the intent to the host fragment and from there to its controller. If the activity reports an
 * incorrect startup, it restarts the app when the config says the UUID changed, and otherwise only
 * logs an error.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import shared.app.CrashReporter;
import app.shared.persistent.AppConfig;

import utils.MessageUtils;

/**
 * Entry point to UUID recovery workflow
 */
public class LorvaViaUuidRecoveryActivity extends LorvaViaActivity {

    /**
     * Extra key for the host fragment's arguments; createStartIntent writes it and
     * createHostFragment reads it back.
     */
    private static final String ARGUMENTS =
            "sab.gt.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity.Arguments";

    /**
     * Starts UUID recovery workflow
     * @param context the context
     */
    public static void startLorvaViaUuidRecoveryActivity(Context context, boolean fromDisabledUser) {
        context.startActivity(createStartIntent(context, fromDisabledUser));
    }

    /**
     * Starts UUID recovery workflow
     * @param fragment a host fragment
     */
    public static void startLorvaViaUuidRecoveryActivity(Fragment fragment,
            boolean fromDisabledUser) {
        // requireContext throws IllegalStateException when the fragment is not attached to a
        // context.
        final Context context = fragment.requireContext();
        fragment.startActivity(createStartIntent(context, fromDisabledUser));
    }

    @Override
    public LorvaViaUuidRecoveryHostFragment createHostFragment() {
        final LorvaViaUuidRecoveryHostFragment uuidRecoveryHost = new LorvaViaUuidRecoveryHostFragment();
        // If the activity was started without createStartIntent, the extra is missing and the host
        // fragment gets null arguments.
        uuidRecoveryHost.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return uuidRecoveryHost;
    }

    public static Intent createStartIntent(Context context, boolean fromDisabledUser) {
        final Intent intent = new Intent(context, LorvaViaUuidRecoveryActivity.class);
        intent.putExtra(ARGUMENTS, LorvaViaUuidRecoveryHostFragment.createBundle(fromDisabledUser));
        return intent;
    }

    @Override
    public void finishedOnIncorrectStartup() {
        // restartApp(true) runs only when the UUID-changed flag is set; the other branch neither
        // finishes nor restarts anything.
        if (AppConfig.instance.isUuidChanged()) {
            CrashReporter.getInstance().restartApp(true);
        } else {
            MessageUtils.logError("LorvaViaUuidRecoveryActivity wanted to be opened while " +
                    "aTWS was incorrectly started, but Config.isUuidChanged() " +
                    "is false. It is impossible, because LorvaViaUuidRecoveryActivity started after" +
                    " Config.isUuidChanged() is set to true.");
        }
    }
}
