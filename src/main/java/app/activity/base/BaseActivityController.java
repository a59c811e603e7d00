package app.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.activity.navmenu.AbstractNavMenu;
import app.alerts.DialogFactory;
import app.client.Client;
import app.client.TwsPlatform;
import app.config.AppServices;
import app.pageconfig.PageConfigDialog;
import app.pageconfig.PageConfigDialog2;
import app.root.UiHelper;
import app.compat.AndroidResources;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import control.Control;
import control.LogoffReason;
import res.StringIds2;
import sab.gt.app.R;
import shared.app.LogoutHelper;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import utils.BaseLogger;

/**
 * The part of every {@link BaseActivity} that does not depend on the screen: the navigation
 * drawer, the managed dialogs shared by all screens (log out, exit, page configuration, halted
 * data, pending account, feature intro), the startup dialog chain, hot keys and the tasks that wait for the
 * platform. Builds choose the subclass ({@link BaseActivityDelegate} or the complete-application
 * plugin), which supply the drawer and the feature intro.
 */
public abstract class BaseActivityController {

    /** Dialog ids managed here. */
    public static final int DIALOG_LOG_OUT = 3;
    public static final int DIALOG_HALTED_DATA = 36;
    public static final int DIALOG_PAGE_CONFIG = 82;
    public static final int DIALOG_EXIT = 98;
    public static final int DIALOG_PENDING_ACCOUNT = 93;
    public static final int DIALOG_FEATURE_INTRO = 101;

    /** The activity as seen by its controller. */
    public interface ActivityHost {
        boolean isSessionActive();

        BaseActivity getBaseActivity();

        boolean isFirstRun();

        boolean isReconnecting();

        Activity getActivity();

        BaseSubscription getSubscription();

        /** Whether the screen reports its use to telemetry. */
        default boolean notifiesTelemetry() {
            return true;
        }

        /** Run when the controller lets the screen go; hosts refresh what outlives them. */
        default void onDetachCleanup() {
        }
    }

    public final BaseLogger logger = new BaseLogger(getClass().getSimpleName());
    private final ActivityHost m_host;
    private final PlatformReadyTaskQueue m_pendingTasks = new PlatformReadyTaskQueue();
    private AbstractNavMenu m_navMenu;
    private boolean m_startupDialogsChecked;

    public BaseActivityController(ActivityHost host) {
        m_host = host;
    }

    public ActivityHost host() {
        return m_host;
    }

    // ------------------------------------------------------------------ hooks of the builds

    /** Builds the navigation drawer around the screen's content view. */
    public abstract AbstractNavMenu createNavMenuFragment(View fragmentView, BaseActivity activity);

    /** Shows what this build offers a new user after login (feature intro, complete application). */
    public abstract void showFeatureIntroActivity(Activity activity);

    /** Screens skip the feature intro while they show a dialog of their own. */
    public boolean isIntroSkipped() {
        return false;
    }

    /**
     * Shows the screen's own startup dialog when it has one.
     *
     * @return true when a dialog was shown; the chain then goes on from {@link #proceedAfterDialog}
     */
    public boolean displayDialogIfNeeded() {
        return false;
    }

    /** What the screen does once the startup dialogs are done: the paper-account disclaimer check. */
    public void performDefaultAction() {
        BaseActivity activity = m_host.getBaseActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showPaperAccountDisclaimerDialogIfNeeded();
        }
    }

    /** Lets the screen go from its subscription. */
    public void cleanupSubscription(ActivityHost host) {
        BaseSubscription subscription = host.getSubscription();
        if (subscription != null) {
            subscription.detachActivity(host.getActivity());
        }
    }

    // ------------------------------------------------------------------ drawer

    public View createDrawerLayout(View contentView, BaseActivity activity) {
        m_navMenu = createNavMenuFragment(contentView, activity);
        return m_navMenu.getDrawerLayout();
    }

    public AbstractNavMenu getNavMenu() {
        return m_navMenu;
    }

    /** The toolbar's navigation icon was tapped (BaseActivity.onNavMenuClick): the drawer opens or closes. */
    public void notifyNavMenuChanged() {
        if (m_navMenu != null) {
            m_navMenu.toggleDrawer();
        }
    }

    /** Refreshes what depends on the session data: the drawer and the toolbar icons. */
    public void refreshUi() {
        if (m_navMenu != null) {
            m_navMenu.refreshMenu();
        }
        Activity activity = m_host.getActivity();
        if (activity != null) {
            BaseActivity.updateToolbarNavigationView(activity);
        }
    }

    // ------------------------------------------------------------------ startup dialogs

    /** Runs the startup dialog chain once per screen. */
    public void checkStartupDialogs() {
        if (m_startupDialogsChecked) {
            return;
        }
        m_startupDialogsChecked = true;
        continueFlow();
    }

    /** Shows the screen's own dialog, or goes on with the default action. */
    public void continueFlow() {
        if (!displayDialogIfNeeded()) {
            performDefaultAction();
        }
    }

    /** Goes on after the screen's own dialog was answered. */
    public void proceedAfterDialog(BaseActivity activity) {
        if (activity == m_host.getBaseActivity()) {
            performDefaultAction();
        }
    }

    /**
     * Shows the pending-account notice while the user's account is pending.
     *
     * @return true when the notice is shown
     */
    public boolean showBackToLoginDialog(BaseActivity activity) {
        Control control = Control.getInstance();
        account.Account current = control.isAccountsLoaded() ? control.getCurrentAccount() : null;
        if (current != null && current.isPending() && !activity.isFinishing()) {
            activity.showDialog(DIALOG_PENDING_ACCOUNT);
            return true;
        }
        return false;
    }

    public void showFeatureIntro(DialogFactory.FeatureIntroHost host) {
        if (isIntroSkipped() || !host.allowFeatureIntro()) {
            return;
        }
        showFeatureIntroActivity(host.activity());
    }

    /** Features that became due while the screen was paused (feature intro). */
    public void checkPendingFeatures() {
        BaseActivity activity = m_host.getBaseActivity();
        if (activity != null && m_startupDialogsChecked && DialogFactory.isFeatureIntroDue() && activity.allowFeatureIntro()) {
            activity.showDialog(DIALOG_FEATURE_INTRO);
        }
    }

    // ------------------------------------------------------------------ dialogs

    private static final app.config.DialogFactory APP_DIALOGS = new app.config.DialogFactory() { };

    public Dialog buildDialog(int id, Bundle args) {
        BaseActivity activity = m_host.getBaseActivity();
        if (activity == null) {
            return null;
        }
        switch (id) {
            case DIALOG_LOG_OUT:
                // the drawer's log out (AbstractNavMenu, NavMenuController): asks before the session ends
                return BaseUIUtil.createDialogWithoutCount(activity, AndroidResources.getString(R.string.ARE_YOU_SURE),
                        R.string.LOG_OUT, StringIds2.cancel, () -> {
                            activity.removeDialog(DIALOG_LOG_OUT);
                            LogoutHelper.logout(LogoffReason.REGULAR);
                        }, () -> activity.removeDialog(DIALOG_LOG_OUT));
            case DIALOG_EXIT:
                // back on a navigation root (NavMenuController.handleBackFallback)
                return UiHelper.createExitDialog(activity);
            case DIALOG_HALTED_DATA:
                return createHaltedDataDialog(activity);
            case DIALOG_PAGE_CONFIG:
                // the bottom sheet where the screen supports it, else the menu at the top end corner
                if (!(activity instanceof ConfigMenuProvider)) {
                    return null;
                }
                ConfigMenuProvider provider = (ConfigMenuProvider) activity;
                return provider.supportsBottomSheetConfigMenu() ? new PageConfigDialog(activity, provider, false)
                        : new PageConfigDialog2(activity, provider, false, 0);
            case DIALOG_PENDING_ACCOUNT:
                return DialogFactory.createDisclaimerDialog(activity, DIALOG_PENDING_ACCOUNT);
            case DIALOG_FEATURE_INTRO:
                return DialogFactory.createFeatureIntroDialog(activity);
            default:
                // the app's shared dialogs by id (the log report 9 and its progress 10, login progress, SSO, ...)
                return APP_DIALOGS.createDialog(id, args, activity);
        }
    }

    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        // The pending-account notice is only shown until the accounts have loaded.
        if (id == DIALOG_PENDING_ACCOUNT && Control.getInstance().isAccountsLoaded()) {
            BaseActivity activity = m_host.getBaseActivity();
            if (activity != null) {
                activity.hidePaperDisclaimerDialogIfNeeded();
            }
        }
    }

    private Dialog createHaltedDataDialog(final BaseActivity activity) {
        final List texts = Client.getInstance().haltedAlerts;
        List<String> lines = new ArrayList<>();
        for (Object text : texts) {
            lines.add(String.valueOf(text));
        }
        return new AlertDialog.Builder(activity)
                .setMessage(TextUtils.join("\n\n", lines))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    texts.clear();
                    activity.removeDialog(DIALOG_HALTED_DATA);
                })
                .setOnCancelListener(dialog -> activity.removeDialog(DIALOG_HALTED_DATA))
                .create();
    }

    /** The halted-data dialog is rebuilt so that it lists the texts received since it was shown. */
    public void refreshHaltedDataDialog() {
        BaseActivity activity = m_host.getBaseActivity();
        if (activity != null) {
            activity.removeDialog(DIALOG_HALTED_DATA);
        }
    }

    // ------------------------------------------------------------------ life cycle

    public void resumeActivity() {
        // the screen in front is the app's current activity (AppServices.currentActivity / DialogFactory)
        app.config.AppServices.setActivity(m_host.getActivity());
        if (m_navMenu != null) {
            m_navMenu.onResumeHook();
        }
        BaseSubscription subscription = m_host.getSubscription();
        if (!BaseSubscription.isInvalid(subscription)) {
            subscription.bind(m_host.getActivity());
            if (m_host.getBaseActivity().subscribeOnResumeEvent()) {
                subscription.setActive(true);
            }
            subscription.resume();
        }
        // The login's states (progress, finishing the login, errors) show on the screen in front,
        // unless the screen keeps out of them (BaseActivity.bindToLoginSubscription).
        if (m_host.getBaseActivity().bindToLoginSubscription()) {
            Client.getInstance().getConnection().bind(m_host.getActivity());
        }
        m_pendingTasks.runPending();
    }

    public void pauseActivity() {
        if (m_navMenu != null) {
            m_navMenu.onPauseHook();
        }
        BaseSubscription subscription = m_host.getSubscription();
        if (!BaseSubscription.isInvalid(subscription)) {
            subscription.pause();
            subscription.unbind(m_host.getActivity());
        }
        if (m_host.getBaseActivity().bindToLoginSubscription()) {
            Client.getInstance().getConnection().unbind(m_host.getActivity());
        }
    }

    public void onHostPause() {
        if (m_navMenu != null) {
            m_navMenu.closeDrawerIfOpen();
        }
    }

    public void onHostDestroy() {
        if (m_navMenu != null) {
            m_navMenu.destroy();
            m_navMenu = null;
        }
        m_pendingTasks.clear();
        cleanupSubscription(m_host);
        m_host.onDetachCleanup();
    }

    public void handleHotKey(KeyEvent event) {
        Activity activity = m_host.getActivity();
        if (activity != null) {
            DebugMenu.onHotKey(activity, event);
        }
    }

    public boolean hasBulletins() {
        BulletinsMessageHandler handler = AppServices.instance().client().handlers().bulletinsHandler();
        return handler != null && handler.hasBulletins();
    }

    public TwsPlatform getPlatformService() {
        return TwsPlatform.requireInstance();
    }

    public PlatformReadyTaskQueue getPendingTaskQueue() {
        return m_pendingTasks;
    }
}
