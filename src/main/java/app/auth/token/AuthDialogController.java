/*
 * Builds and shows the authentication dialogs: a fingerprint dialog, a PIN dialog used when no
 * fingerprint can be used, and an HTML info dialog that explains token lifetimes. The two auth
 * dialogs are DialogFragments found again by fixed tags, so a dialog that is already showing or
 * was restored by the FragmentManager is reused rather than added a second time. Each fragment
 * gets the callback's uid in its arguments. The info text depends on the fingerprint and
 * device-credential checks and on lifetime values read from the token controllers.
 */
package app.auth.token;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;

import fingerprint.auth.AuthCallback;
import fingerprint.auth.FingerprintChecks;

import common.TaggedLogger;

import res.StringIds2;

import sab.gt.shared.auth.token.FingerprintAuthDialogFragment;
import sab.gt.shared.auth.token.PinAuthDialogFragment;
import app.shared.util.BaseUIUtil;

public class AuthDialogController extends FingerprintChecks {

    public static final TaggedLogger logTag = new TaggedLogger("FAM TST: ", 2000L);

    /**
     * Passes this class's shared logger to the inherited static init, so the fingerprint checks
     * log under its prefix.
     */
    public static void init(Application context) {
        init(logTag, context);
    }

    /**
     * After a configuration change the FragmentManager may already hold a fingerprint dialog; the
     * new callback and a fresh uid bundle are attached to it so that its results reach this
     * controller.
     */
    public AuthDialogController(FragmentManager fragmentManager, AuthCallback callback) {
        super(fragmentManager, callback);

        FingerprintAuthDialogFragment fragment =
                (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag(
                        "fingerprint_auth_fragment");
        if (fragment != null) {
            fragment.setFingerprintAuthCallback(callback);
            attachUidArgs(fragment);
        }
    }

    /**
     * The key name is the localized auth title string.
     */
    @Override
    public String getKeyName() {
        return AndroidResources.getString(StringIds2.authTitle);
    }

    /**
     * Wraps buildMessage in a message dialog with no third argument; the result must be recreated
     * each time because the dismiss listener removes the activity's managed copy.
     */
    public static Dialog createDialog(
            Activity activity) {
        Dialog dialog = BaseUIUtil
                .createMessageDialog(
                        activity, buildMessage(), null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // drop the managed dialog so it is created again on the next show
                activity.removeDialog(129);
            }
        });
        return dialog;
    }

    /**
     * Picks one of four templates from two flags: PIN or fingerprint text, each with or without an
     * extra paragraph. The detailed templates take one more formatting argument, the "<br/><br/>"
     * break before the extra paragraph.
     */
    public static String buildMessage() {
        String messageTemplate;

        if (!useSecondaryText()) {
            if (showPrimaryDetails()) {
                messageTemplate = AndroidResources.getFormattedString(StringIds2.authInfoDetailed,
                        "<html><body><h3>", "</h3><p>",
                        "<br/><br/>", "</p></body></html>");
            } else {
                messageTemplate = AndroidResources.getFormattedString(StringIds2.authInfo,
                        "<html><body><h3>", "</h3><p>",
                        "</p></body></html>");
            }
        } else {
            if (showSecondaryDetails()) {
                messageTemplate = AndroidResources.getFormattedString(StringIds2.authInfoSecondaryDetailed,
                        "<html><body><h3>", "</h3><p>",
                        "<br/><br/>", "</p></body></html>");
            } else {
                messageTemplate = AndroidResources.getFormattedString(StringIds2.authInfoSecondary,
                        "<html><body><h3>", "</h3><p>",
                        "</p></body></html>");
            }
        }
        // Fills the template with the ST lifetime in minutes, the TST token TTL converted to whole
        // days, and the key validity in days. Integer division truncates: a TTL of 604800000 ms
        // gives 7, and one of 129600000 ms (36 hours) gives 1.
        return String.format(messageTemplate, StTokenController.lifetimeMinutes,
                TstAccessController.tokenTtlMillis / 24 / 60 / 60 / 1000,
                TstAccessController.keyValidityDays);
    }

    /** The PIN text (secondary) when no fingerprint can be used now; the fingerprint text (primary) otherwise. */
    public static boolean useSecondaryText() {
        return !isFingerprintUsable();
    }

    /** The fingerprint text's extra paragraph: the device credential (PIN / pattern) is there as well. */
    public static boolean showPrimaryDetails() {
        return isDeviceCredentialAvailable();
    }

    /** The PIN text's extra paragraph: the device has a fingerprint sensor but no usable finger yet. */
    public static boolean showSecondaryDetails() {
        return hasFingerprintHardware();
    }

    /** The first auth dialog (the debug screen's "auth" button): the fingerprint dialog. */
    public void showAuthDialog() {
        startFingerprint();
    }

    /** The second auth dialog ("auth2"): the PIN dialog, the fingerprint's fallback. */
    public void showAuth2Dialog() {
        startPin();
    }

    /**
     * Showing a fragment after the state has been saved would throw, so nothing happens then. An
     * existing PIN dialog found by its tag is left as it is, which prevents a second copy.
     */
    @Override
    public void startPin() {
        FragmentManager fragmentManager = getFragmentManager();

        if (!fragmentManager.isStateSaved()) {
            PinAuthDialogFragment fragment = (PinAuthDialogFragment) fragmentManager
                    .findFragmentByTag("pin_auth_fragment");
            if (fragment == null) {
                fragment = new PinAuthDialogFragment();
                attachUidArgs(fragment);
                // Unlike the fingerprint path, no callback is set on the PIN fragment here, only
                // its uid arguments.
                fragment.show(fragmentManager, "pin_auth_fragment");
            }
        }
    }

    @Override
    public void startFingerprint() {
        FragmentManager fragmentManager = getFragmentManager();

        FingerprintAuthDialogFragment fragment =
                (FingerprintAuthDialogFragment) fragmentManager.findFragmentByTag(
                        "fingerprint_auth_fragment");
        // Adds a new dialog only when none is present and the state is not saved; an existing one
        // keeps the callback given to it earlier.
        if (fragment == null && !fragmentManager.isStateSaved()) {
            fragment = createFingerprintFragment();
            fragment.setFingerprintAuthCallback(getCallback());
            attachUidArgs(fragment);
            fragment.show(fragmentManager, "fingerprint_auth_fragment");
        }
    }

    /**
     * Non-final, so a subclass can supply a different fingerprint fragment while startFingerprint
     * keeps doing the setup and showing.
     */
    public FingerprintAuthDialogFragment createFingerprintFragment() {
        return new FingerprintAuthDialogFragment();
    }

    /**
     * Replaces any earlier arguments with a new bundle that holds only the uid the callback
     * reports under "sab.gt.uid".
     */
    public final void attachUidArgs(DialogFragment fragment) {
        Bundle args = new Bundle();
        args.putLong("sab.gt.uid", getCallback().callUid());
        fragment.setArguments(args);
    }
}
