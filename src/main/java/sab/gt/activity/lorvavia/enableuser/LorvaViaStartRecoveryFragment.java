/*
 * Shows a recovery prompt whose message and dismiss-button text come from arguments built by
 * createFragment. The recover and dismiss clicks are forwarded to a listener set from outside, and
 * clicks that arrive while no listener is set do nothing. A separate helper walks a fixed list of
 * package names looking for another installed app with a high enough version code. When it finds
 * one, it fills a text view with a formatted warning that names that app.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.compat.AndroidResources;

import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

/**
 * Screen that offers to start recovery or dismiss it; button clicks are forwarded to the listener
 * set through setOnLorvaViaStartRecoveryFragmentListener.
 */
public class LorvaViaStartRecoveryFragment extends LorvaViaBaseFragment {

    /**
     * One callback per button of this screen.
     */
    public interface StartRecoveryListener {
        void onRecoverClicked();

        void onDismissClicked();
    }

    /**
     * Not saved with the fragment, so it must be set again on a recreated instance.
     */
    private StartRecoveryListener m_listener;

    /**
     * Argument keys shared by createFragment and onCreateViewGuarded.
     */
    private static final String MESSAGE = "message";

    private static final String DISMISS_BUTTON = "dismissedButton";

    /** Package names of the app flavors checked by {@link #installedMergedAppName(Context)}. */
    private static final String[] ATWS_FLAVORS_PACKAGE_NAMES = {"handytrader.app", "atws.app", "activotrade.app",
            "agoramobile.app", "albilad.app", "alistithmar.app", "arta.app", "atws.amazon.app", "blackbull.app", "dbm.app",
            "lynxtrading.app", "mexem.app", "mexem.gt.app", "captrader.app", "derayah.app", "derayah.gt.app",
            "cainvest.app", "com.hsbc.hsbcuaeworldtrader", "com.ibkr.gt.app", "com.ibkr.handyinvest.app", "fxflat.app",
            "iur.app", "easybroker.app", "easybroker.gt.app", "com.clientam.agm.app", "com.clientam.handydsa",
            "com.ibkr.impact.app", "europacific.app", "myriad.app", "riyadglobal.app", "snb.app", "zacks.app",
            "interactive_il.gt.app", "sab.app", "sab.gt", "blackbull_gt.app", "fcm.app"};

    /** Lowest version code of another installed flavor that is reported */
    private static final int FIRST_MERGED_ATWS_VERSION = 945;

    /**
     * The click handlers read the listener through this at click time, so a listener set after the
     * view is built still receives clicks.
     */
    public static StartRecoveryListener getListener(LorvaViaStartRecoveryFragment frag) {
        return frag.m_listener;
    }

    /**
     * The message is a string resource id; this factory always sets the dismiss text to NO_THANKS.
     */
    public static LorvaViaStartRecoveryFragment createFragment(int message) {
        LorvaViaStartRecoveryFragment frag = new LorvaViaStartRecoveryFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE, message);
        args.putInt(DISMISS_BUTTON, R.string.NO_THANKS);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Returns the label of another installed flavor (different package and label) with a
     * sufficient version code, or null if there is none.
     */
    private static String installedMergedAppName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String currentPkgName = context.getPackageName();
        final String currentLabel = context.getApplicationInfo().loadLabel(packageManager).toString();

        // Packages are checked in list order and the first match wins. A candidate needs a
        // versionCode of at least FIRST_MERGED_ATWS_VERSION (944 is skipped, 945 passes). It must
        // also differ from this app in both package name and label, ignoring case, so this app is
        // never reported, nor is any app with the same label.
        for (final String flavorPkg : ATWS_FLAVORS_PACKAGE_NAMES) {
            try {
                final PackageInfo info = packageManager.getPackageInfo(flavorPkg, 0);
                if (info.versionCode >= FIRST_MERGED_ATWS_VERSION) {
                    final String appName = info.applicationInfo.loadLabel(packageManager).toString();
                    if (!currentPkgName.equalsIgnoreCase(flavorPkg) &&
                            !currentLabel.equalsIgnoreCase(appName)) {
                        return appName;
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // Not installed
            }
        }

        // Reached when no installed package passes all the checks.
        return null;
    }

    private void showAuthTakeoverWarningIfNeeded(TextView view) {
        final String mergedApp = installedMergedAppName(getActivity());
        // When nothing matches, the view is left untouched and keeps the visibility the layout
        // gave it.
        if (mergedApp != null) {
            final CharSequence disclaimerMsg = AndroidResources.getFormattedString(
                    R.string.LORVAVIA_RECOVERY_LOCAL_INSTALL_WARNING,
                    mergedApp,
                    "Northwind Trader",
                    AndroidResources.getString(R.string.SERVICES),
                    AndroidResources.getString(R.string.LOGIN),
                    AndroidResources.getString(R.string.AUTHENTICATE),
                    AndroidResources.getString(R.string.ADD_USER));
            view.setText(disclaimerMsg);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lorvavia_start_recovery_fragment, container, false);

        Button recoverButton = (Button) rootView.findViewById(R.id.recoverButton);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener(LorvaViaStartRecoveryFragment.this) != null) {
                    getListener(LorvaViaStartRecoveryFragment.this).onRecoverClicked();
                }
            }
        });

        Button dismissButton = (Button) rootView.findViewById(R.id.dismissButton);
        // A value of 0, which is also the default when the key is missing, hides the dismiss
        // button instead of setting its text.
        final int dismissedButtonTextResId = getArguments().getInt(DISMISS_BUTTON, 0);
        if (dismissedButtonTextResId == 0) {
            dismissButton.setVisibility(View.GONE);
        } else {
            dismissButton.setText(dismissedButtonTextResId);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener(LorvaViaStartRecoveryFragment.this) != null) {
                        getListener(LorvaViaStartRecoveryFragment.this).onDismissClicked();
                    }
                }
            });
        }

        final TextView summary = (TextView) rootView.findViewById(R.id.recoverySummary);
        // MESSAGE holds a string resource id, so setText(int) resolves it to the text.
        summary.setText(getArguments().getInt(MESSAGE));

        return rootView;
    }

    /**
     * Replaces any previous listener; passing null makes both buttons do nothing.
     */
    public void setOnLorvaViaStartRecoveryFragmentListener(StartRecoveryListener listener) {
        m_listener = listener;
    }
}
