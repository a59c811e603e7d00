/*
 * Base screen that hosts one LorvaViaHostFragment, created by the subclass, inside a fixed
 * fragment holder. Back presses go to that fragment first. The title is saved and restored across
 * recreation. In separate-task mode, which subclasses enable through runInSeparateTask, the
 * activity sets up logging and the debug menu itself and skips the usual show checks and resume
 * reporting. Closing in that mode relaunches the activity into a cleared task flagged to be left
 * out of recents, and that new instance finishes right away in preOnCreateGuarded. Startup modes
 * either send the user to login or welcome, or let the screen proceed.
 */
package sab.gt.activity.lorvavia;

import AlvoVik.LorvaViaClient;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.lorvavia.LorvaViaModel;

import control.AllowedFeatures;

import lorvavia.LorvaViaPlatformAccessor;

import impact.completeapp.CompleteApplicationPlugin;

import app.compat.AndroidResources;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivityController;
import app.activity.base.BaseActivityDelegate;
import app.activity.base.BaseFragmentActivity;
import app.activity.base.DebugMenu;
import sab.gt.activity.image.BaseStartupActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.AppStartupParamsMgr;
import shared.app.DeviceInfo;
import app.shared.log.LogBundler;
import app.shared.log.Uploader;
import app.shared.util.BaseUIUtil;
import app.shared.util.PermissionsManager;

import utils.AsyncLogger;
import utils.BaseLogger;

/**
 * Base activity that hosts a single LorvaViaHostFragment under FRAGMENT_TAG, with an optional
 * separate-task mode chosen by runInSeparateTask.
 */
public abstract class LorvaViaActivity<H extends LorvaViaHostFragment> extends BaseFragmentActivity implements ConfigMenuProvider {

    /**
     * Tag under which the host fragment is added, and under which it is found again after the
     * activity is recreated.
     */
    private static final String FRAGMENT_TAG = "FragmentTag";
    /**
     * Saved-state key for the screen title, written in onSaveInstanceStateGuarded and read in
     * onCreateGuarded.
     */
    private static final String TITLE = "ScreenTitle";
    public static final BaseLogger LOG = new BaseLogger("IB_Key");

    /**
     * Either created by createAndReplaceHostFragment or looked up after recreation; the lookup can
     * yield null, which onBackPressed tolerates.
     */
    private H m_fragment;
    /**
     * Null when the layout has no ellipsis view; show3dot checks for that.
     */
    private View m_ellipsis;

    /**
     * Relaunches the same activity class with the same extras into a cleared new task, without
     * animation and excluded from recents. When runInSeparateTask is true, the relaunched instance
     * sees the exclude flag in preOnCreateGuarded and finishes at once. The net effect is that the
     * screen closes and its task stays out of recents.
     */
    public static void finishAndRemoveFromRecentsList(Activity activity) {
        final Intent intent = new Intent(activity, activity.getClass());
        intent.putExtras(activity.getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public abstract H createHostFragment();

    /**
     * The default ignores cameForResult; subclasses can override it to build a different fragment
     * for result flows.
     */
    public H createHostFragment(boolean cameForResult) {
        return createHostFragment();
    }

    private void showNotificationsPermissionPromptIfNeeded() {
        // The runtime notification permission exists only from API 33 (TIRAMISU). The prompt is
        // also limited to a client that reports the app as activated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final LorvaViaPlatformAccessor lorvaViaPlatformAccessor = new LorvaViaPlatformAccessor(AppServices.getInstance().getContext());
            if (LorvaViaClient.isAppActivatedLite2(LorvaViaModel.isDebugMode(), lorvaViaPlatformAccessor)) {
                PermissionsManager.requestNotificationPermissions(this);
            }
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean allowedToShow() {
        // A separate-task instance is always allowed to show; otherwise the base class decides.
        return runInSeparateTask() ? true : super.allowedToShow();
    }

    @Override
    public boolean bindToLoginSubscription() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return super.canShowNavigationCes();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> contexts = new ArrayList<>();

        // Single "report problem" action that opens the user log upload screen for this activity.
        final Runnable runnable = () -> Uploader.showReport(LorvaViaActivity.this, false, Uploader.LogType.USER);

        contexts.add(new PageConfigContext(
                AndroidResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION,
                runnable, null, "UploadDiagnostics"));

        return contexts;
    }

    /**
     * Replaces whatever is in fragment_holder and makes the new fragment the primary navigation
     * fragment, so nested back handling reaches it. The notification prompt follows every
     * replacement.
     */
    public void createAndReplaceHostFragment(FragmentManager fragmentManager, boolean cameForResult) {
        m_fragment = createHostFragment(cameForResult);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_holder, m_fragment, FRAGMENT_TAG)
                .setPrimaryNavigationFragment(m_fragment)
                .commit();

        showNotificationsPermissionPromptIfNeeded();
    }

    @Override
    public BaseActivityController createBaseActivityLogic(BaseActivityController.ActivityHost host) {
        // Internal builds get the complete-app controller and others the plain delegate. Both make
        // performDefaultAction a no-op.
        return AllowedFeatures.isInternalBuild() ? new CompleteApplicationPlugin(host) {
                    @Override
                    public void performDefaultAction() {
                        /*
                         * Do nothing
                         * */
                    }
                } :
                new BaseActivityDelegate(host) {
                    @Override
                    public void performDefaultAction() {
                        /*
                         * Do nothing
                         * */
                    }
                };
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    public H getHostFragment() {
        return m_fragment;
    }

    @Override
    public void handleStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        // A null mode does nothing. LOGIN_REQUIRED starts login only when the intent exists and
        // lacks the startup-mode name extra. Any other mode goes to processNotLoggedInStartupMode.
        final Intent startupIntent = getIntent();
        if (startupMode != null) {
            if (startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
                if (startupIntent != null) {
                    if (startupIntent.getStringExtra("sab.gt.startup-mode.name") == null) {
                        BaseStartupActivity.startLoginActivity(this, true);
                    }
                }
            } else {
                processNotLoggedInStartupMode(startupMode);
            }
        }
    }

    public void lockPortraitIfPhone() {
        // Tablets and devices with a country override keep free rotation; phones are locked to
        // portrait.
        if (!BaseUIUtil.isTablet(this) && !DeviceInfo.isCountryOverrideEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // The hosted fragment gets first refusal; only when it is absent or returns false does the
        // default back behaviour run.
        if (m_fragment == null || !m_fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // The orientation is requested before super runs, ahead of the rest of creation.
        lockPortraitIfPhone();
        super.onCreateGuarded(savedInstanceState);
        // A restored title is applied; it may be "" when the saved title was blank.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getString(TITLE));
        }
        setContentView(R.layout.lorvavia_activity);

        // The toolbar's navigation icon is routed to onBackPressed, so it goes through the same
        // fragment-first path as the hardware back key.
        setupBackPressed();

        m_ellipsis = findViewById(R.id.vertical_ellipsis_icon_id);

        final FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is created. After recreation the FragmentManager has
        // already restored it under FRAGMENT_TAG, so it is only looked up, which avoids adding a
        // second copy.
        if (savedInstanceState == null) {
            createAndReplaceHostFragment(fm, false);
        } else {
            m_fragment = (H) fm.findFragmentByTag(FRAGMENT_TAG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The notification request result is handled here and not passed to super. When the
        // permission is not granted, the dismissed flag is set to false.
        if (requestCode == PermissionsManager.notificationRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    PermissionsManager.isNotificationGranted(permissions, grantResults)) {
            } else {
                PermissionsManager.setNotificationDialogDismissed(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        final CharSequence title = getTitle();
        // A blank or null title is stored as "", so restoring never reads a missing key.
        outState.putString(TITLE, CoreUtils.isNotBlank(title) ? title.toString() : "");
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // In separate-task mode the activity may start without the usual app startup, so it
        // initialises the debug menu and, if no async logger exists yet, logging.
        if (runInSeparateTask()) {
            DebugMenu.initInstance();
            if (AsyncLogger.getInstance() == null) {
                LogBundler.initialize();
            }
            final Intent intent = getIntent();
            // the relaunch made by finishAndRemoveFromRecentsList only closes the screen
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
                // Returns before super.preOnCreateGuarded, so the relaunch made only to close the
                // task runs no further setup.
                finish();
                return;
            }
            final Bundle extras = intent.getExtras();
            // Logs the launch extras and their keys, or "null", to help trace how the separate
            // task was started.
            LOG.log(getClass().getSimpleName() + ".preOnCreateGuarded() intent.getExtras=" +
                    (extras != null ? extras + "; keys=" + new ArrayList(extras.keySet()) : "null"));
        }

        super.preOnCreateGuarded(savedInstanceState);
    }

    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode startupMode) {
        // Welcome-drop mode finishes into the welcome screen, and no-login mode lets the startup
        // mode continue in this activity. Any other mode, including LOGIN_REQUIRED if passed here
        // directly, is logged as illegal.
        switch (startupMode.loginMode()) {
            case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                BaseStartupActivity.finishAndStartWelcomeActivity(this);
                break;
            case NO_LOGIN_REQUIRED:
                startupMode.proceedInMode(this);
                break;
            default:
                LOG.err(".processNotLoggedInStartupMode Illegal state");
                break;
        }
    }

    @Override
    public boolean reportResumeToPlatform() {
        // Separate-task instances do not report resume to the platform.
        return !runInSeparateTask();
    }

    public boolean runInSeparateTask() {
        // Default mode; subclasses return true to run as their own task.
        return false;
    }

    public void setupBackPressed() {
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void show3dot(boolean shouldShow) {
        // Shows or hides the three-dot icon; ignored when the layout has no such view.
        if (m_ellipsis != null) {
            BaseUIUtil.setVisibleOrGone(m_ellipsis, shouldShow);
        }
    }

    @Override
    public void supportFinishAfterTransition() {
        // In separate-task mode, closing goes through the recents-clearing relaunch instead of the
        // normal finish.
        if (runInSeparateTask()) {
            finishAndRemoveFromRecentsList(this);
        } else {
            super.supportFinishAfterTransition();
        }
    }

    @Override
    public boolean supportsAutofill() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
