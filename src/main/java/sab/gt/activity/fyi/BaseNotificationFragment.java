/*
 * Hosts a ViewPager2 of notification pages, such as the FYI list, with a configure icon in the
 * toolbar. Before creation it records a pending redirect FYI id taken from the activity. On view
 * creation it first checks that a client tag exists and that the cache supports FYI; if not, it
 * shows a toast and leaves the screen. The selected page's mode is kept in the arguments under
 * "sab.gt.fyi.notification_mode" so a recreated view reopens the same tab, with FYI as the
 * default. The FyiScreen page found among the restored child fragments receives update bundles and
 * supplies the subscription.
 */
package sab.gt.activity.fyi;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.navigation.Navigator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import control.Control;

import java.util.List;

import app.activity.base.ActivityHost;
import app.activity.base.BaseFragment;
import app.activity.base.ToolbarHost;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import shared.app.CrashReporter;
import app.shared.fyi.BaseFyiListLogic;
import app.shared.fyi.FyiFragmentProvider;
import app.shared.fyi.FyiScreen;
import app.shared.fyi.NotificationMode;
import app.shared.fyi.NotificationPagerAdapter;

/** Provides the view pager of the notification pages */
public abstract class BaseNotificationFragment extends BaseFragment implements FyiFragmentProvider, RootContainerActivity.RootFragment {
    @Override public String getTitle() { return AndroidResources.getString(R.string.NOTIFICATIONS); }
    /**
     * This fragment has no subscription of its own; subscription() prefers the FyiScreen page's
     * subscription.
     */
    @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) { return BaseSubscription.NONE; }

    @Override public String loggerName() { return "BaseNotificationFragment"; }

    /**
     * Set in onViewCreatedGuarded; it stays null if the invalid-state check ends setup early.
     */
    protected NotificationPagerAdapter m_adapter;
    public NotificationPagerAdapter getAdapter() { return m_adapter; }

    @Override public abstract ActivityHost fyiFragment();
    /**
     * Set only through initFragments, which runs here only for child fragments restored from saved
     * state; while it is null, fyiUpdateArrived drops updates.
     */
    protected FyiScreen m_fyiProvider;

    /**
     * Returns true when a client tag is missing or FYI is unsupported. It then shows a long toast,
     * with the unsupported message winning when both apply, and either switches the Navigator to
     * its default page or finishes the activity.
     */
    private boolean finishForInvalidState(Activity activity) {
        final boolean failed = !Control.getInstance().getCacheManager().supportsFyi();
        if (Control.getInstance().getClientTag() == null || failed) {
            Toast.makeText(activity, AndroidResources.getString(
                    failed
                            ? R.string.FYI_NOTIFICATIONS_IS_NOT_SUPPORTED
                            : R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS
            ), Toast.LENGTH_LONG).show();
            if (activity instanceof Navigator) {
                ((Navigator)activity).switchPage(AppServices.getInstance().defaultPage(), null);
            } else {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    @Override public void onCreateGuarded(Bundle bundle) {}

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Reads the same flag that BaseFyiFragment saves: on a fresh start, or on a restore not
        // marked as consumed, the activity's FYI id is stored as a pending redirect.
        final boolean doSave = savedInstanceState == null || !savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false);
        final FragmentActivity myActivity = getActivity();
        if (doSave && myActivity != null) Control.getInstance().setPendingRedirect(BaseFyiListLogic.getFyiId(myActivity));
    }

    public void fyiUpdateArrived(Bundle extras) {
        if (m_fyiProvider != null) m_fyiProvider.updateArrived(extras);
    }

    @Override public boolean allowNotificationsOnToolbar() {
        return false;
    }

    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Returns before the pager, the tabs and the toolbar are set up, so m_adapter stays null.
        if (finishForInvalidState(requireActivity())) return;
        final ViewPager2 viewPager = view.findViewById(R.id.viewpager);
        final NotificationPagerAdapter fragmentStatePagerAdapter = createPagerAdapter();
        m_adapter = fragmentStatePagerAdapter;
        viewPager.setAdapter(fragmentStatePagerAdapter);
        setupTabLayoutMediator(viewPager);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) { onPageSelectedInt(position); }
            @Override public void onPageScrollStateChanged(int state) {} 
        });
        final Bundle arguments = getArguments();
        final String savedMode = arguments != null ? arguments.getString("sab.gt.fyi.notification_mode") : null;
        // The mode saved by onPageSelectedInt is looked up here. A null result falls back to FYI
        // before its index in the adapter is looked up.
        final NotificationMode defaultNotificationMode = NotificationMode.getByCodeName(savedMode);
        final int defaultPosition = fragmentStatePagerAdapter.indexOfMode(defaultNotificationMode != null ? defaultNotificationMode : NotificationMode.FYI);
        // -1 means the adapter has no page for that mode. The error is logged and the pager keeps
        // its current item.
        if (defaultPosition != -1) viewPager.setCurrentItem(defaultPosition, false);
        else logger().err(String.format("NotificationFragment: Failed to select %s", defaultNotificationMode));
        // Only on restore are child pages recreated by the framework, so they are scanned to find
        // the FyiScreen. Every other fragment logs an error, and if there are several FyiScreens
        // the last one wins.
        if (savedInstanceState != null) {
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (Control.isGlobalPaused()) logger().debug(" fragments: " + fragments);
            for (final Fragment fragment : fragments) {
                initFragments(fragment);
            }
        }
        addConfigureToToolbar();
    }

    public void initFragments(Fragment fragment) {
        if (fragment instanceof FyiScreen) m_fyiProvider = (FyiScreen)fragment;
        else logger().err("NotificationFragment: unknown fragment type" + fragment);
    }

    public abstract List<View> addConfigurationIcon(ToolbarHost toolbar);

    private void addConfigureToToolbar() {
        // Without a toolbar host no icons are added; a click only acts while this fragment is
        // visible.
        if (accessor() != null) {
            final List<View> confViews = addConfigurationIcon(accessor());
            for (final View view : confViews) view.setOnClickListener(v -> {
                if (isVisible()) onConfigureClicked(); 
            });
        }
    }

    public abstract void onConfigureClicked();

    public void onPageSelectedInt(int position) {
        final Bundle args = getArguments();
        if (args != null && m_adapter != null) {
            // Stores the code of the mode at the selected position, or null when there is none, so
            // the next view creation selects the same tab.
            final NotificationMode mode = m_adapter.getModeAt(position);
            args.putString("sab.gt.fyi.notification_mode", mode != null ? mode.codeName() : null);
        }
    }

    public abstract NotificationPagerAdapter createPagerAdapter();

    @Override public void finishedOnIncorrectStartup() { finishedOnIncorrectStartup(getActivity()); }

    public static void finishedOnIncorrectStartup(FragmentActivity activity) {
        // Nothing happens without an activity or when the launch extras are not from a system
        // notification. Otherwise the app restarts and carries the intent's data.
        if (activity == null) return;
        final Intent launchIntent = activity.getIntent();
        if (BaseFyiListLogic.isFromSystemNotify(launchIntent.getExtras())) {
            CrashReporter.restartAppWithData(true, launchIntent.getData());
            Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + launchIntent.getExtras());
        }
    }

    /** Override to provide the tab layout mediator */
    public void setupTabLayoutMediator(ViewPager2 viewPager) {}

    /**
     * Falls back to this fragment's own NONE subscription when no FyiScreen page is known.
     */
    public BaseSubscription subscription() { return m_fyiProvider != null ? m_fyiProvider.getSubscription() : super.getSubscription(); }

    public static final String CLEAR_INPUT_INTENT = "clear_input_intent";

    @Override public boolean isPrivacyModeToggleEnabled() { return false; }
}
