/*
 * Base activity that the app's screens extend. It routes each Android lifecycle callback through
 * final overrides that log the state, check whether the screen may be created or shown, and only
 * then call overridable "Guarded" hooks. onCreate builds the BaseActivityController (m_logic) and
 * RoRwSwitchLogic before onCreateGuarded runs, so subclasses can use them while setting content.
 * setContentView wraps the given layout in a root layout with a toolbar header, an optional
 * narrow-width container, a tooltip FrameLayout and a navigation drawer. Privacy mode, theme,
 * screenshot policy and legacy-menu choice are captured at creation and reconciled with AppConfig
 * on every resume, recreating the activity when they differ. Outgoing intents pass
 * preStartActivityCheck, which stamps a request counter that also feeds the subscription key.
 */
package app.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.config.AppServices;
import appconfig.PageConfigIcon;
import app.bulletin.BulletinsUpdateListener;
import app.client.LoginSubscription;
import app.client.SubscriptionManager;
import app.client.TwsPlatform;
import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import control.AllowedFeatures;
import control.Control;
import app.net.CqeManager;
import app.net.CqePortalMessage;
import app.garsanor.GarsaNorScoreConfig;
import app.alerts.DialogFactory;
import app.feedback.FeedbackPrompter;
import impact.completeapp.CompleteApplicationPlugin;
import app.logging.LoggerNameProvider;
import app.galmeria.NavigateAwayListener;
import app.notify2.ActionSet;
import app.notify2.TypeAndId;
import app.root.RootActivityHolder;
import app.root.UiHelper;
import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.activity.lorvavia.SMSToLorvaViaBottomSheet;
import app.activity.navmenu.AbstractNavMenu;
import app.activity.navmenu.NavMenuBlankActivity;
import app.activity.navmenu.NavMenuController;
import sab.gt.activity.rating2.RatingBottomSheet;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.shared.activity.base.ActivityStateHolder;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.CollapseListener;
import app.shared.activity.base.RoRwSwitchContract;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.activity.login.LanguageManager;
import shared.app.Analytics;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseClient;
import shared.app.CrashReporter;
import shared.app.DeviceInfo;
import app.shared.persistent.FeatureIntroManager;
import shared.app.FyiCounterHandler;
import sab.gt.shared.bulletin.BulletinsMessageHandler;
import app.shared.fyi.BaseFyiListLogic;
import app.shared.fyi.TwsNotificationButton;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import app.shared.persistent.AppConfig;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.CheckableImageView;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.ui.TwsCollapsingLayout;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.PrivacyAware;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.ui.component.VerticalEllipsisForConfig;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.BaseUIUtil;
import app.shared.util.ColorCache;
import app.shared.util.PermissionsManager;
import app.shared.util.PipUtils;
import app.shared.util.RequestCodes;
import app.shared.util.SelectContractIntents;
import app.shared.util.ThemeUtils;
import app.settings.ConfigPreferenceLogic;
import telemetry.TelemetryAppComponent;
import text.CoreUtils;
import text.Logger;
import app.tracking.OptionalInfoProvider;
import utils.BaseLogger;
import utils.MessageUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * T is the subscription type that locateSubscription casts its SubscriptionManager lookup to. Most
 * host interfaces are answered either by returning this or by delegating to m_logic, which is null
 * until onCreate passes its checks.
 */
public abstract class BaseActivity<T extends BaseSubscription> extends AppCompatActivity implements PaperAccountHost, ActivityStateHolder, FifthClickHost, ColorCache,
    BulletinsUpdateListener, HeaderFyiHost, AsyncUiHost, PrivacyAware, RoRwSwitchContract, SubscriptionHolder, ActivityUiHost, DialogFactory.FeatureIntroHost, OptionalInfoProvider, LoggerNameProvider, BaseUiActivity, ISharedBaseActivity
{
	public abstract static class LifecycleListener
	{

	}
	
    private static LifecycleListener s_lifecycleListener;
    
    /**
     * Shared by every instance. allowedToShow() needs this flag and UiHelper.isCollapseAllAllowed
     * to both be true. onCreate and onResume set it back to true at their end, so a false value
     * set elsewhere blocks only the next create or resume pass.
     */
    public static boolean s_allowedToShow = true;
    
    /**
     * Live-instance count per component. onCreate adds one and finalize subtracts one. It is a
     * concurrent map because finalize runs on the finalizer thread rather than the UI thread.
     */
    private static final Map<ComponentName, Integer> s_map = new ConcurrentHashMap<ComponentName, Integer>();
    
    /**
     * Name of the string extra that an ORDER_SUBMIT result carries. onActivityResult shows it as
     * the second line of the order-submitted snack bar.
     */
    public static final String ORDER_SUBMIT_EXTRA = "order_submit_extra";
    
    /**
     * Bundle key for the user's own privacy choice. It is written only when m_privacyMode has been
     * set.
     */
    private static final String PRIVACY_MODE = "PrivacyMode";
    /**
     * Bundle key for the AppConfig enforcement value at save time. On restore it is compared with
     * the current value to decide whether the user's saved choice still applies.
     */
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";

    /**
     * Prefix of every logState message, so lifecycle lines can be filtered together.
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";

    /**
     * Set in onStop and cleared in onResumeGuarded. onPictureInPictureModeChanged uses it to tell
     * a closed PiP window (the activity stopped) from an expanded one.
     */
    private boolean m_PiPmodeClosed = false;
        
    /**
     * Run when the toolbar navigation view is clicked, possibly deferred through
     * NavigateAwayListener. The null check covers activities whose onCreate refused creation,
     * which leaves m_logic unset.
     */
    private final Runnable m_navMenuTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (logicOf(BaseActivity.this) != null)
                logicOf( BaseActivity.this).notifyNavMenuChanged();
        }
    };
    /**
     * Makes onDestroyLogic run once. It is reached from onPause when finishing and again from
     * onDestroy.
     */
    private boolean m_logicDestroyed;
    /**
     * Read from the "sab.gt.activity.transparent" extra in onCreate. ActivityInterface.isFirstRun
     * reports this value to the controller.
     */
    private boolean m_transparent;
    /**
     * Read from the "open_in_root" extra in onCreate and exposed through openInRoot().
     */
    private boolean m_openInRoot;

    /**
     * Parsed only when the launching extras contain "sab.gt.contractdetails.data". Otherwise it
     * stays null, and getOptionalInfo returns null.
     */
    private ContractSelectedParcelable m_csParcelable;
    
    /**
     * Colour cache for ColorCache. setTheme clears it because resolved colours depend on the
     * current theme.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Kept from onCreateDialog for DIALOG_PENDING_ACCOUNT so that
     * hidePaperDisclaimerDialogIfNeeded can dismiss that exact instance.
     */
    private Dialog m_paperAccountDisclaimerDialog;
    /**
     * Theme id and status codes applied in onCreate. onResume compares them with the current
     * values and recreates the activity if either changed.
     */
    private int m_lastSetTheme;
    private String m_lastSetThemeOverlays = "";
    /**
     * Legacy-menu setting at creation. A different value on resume triggers recreate().
     */
    private boolean m_lastShowLegacyMenu;

    /**
     * Created lazily by getOrCreateFeedbackLogic and dropped in onDestroy. A later call after
     * destroy would create a new prompter.
     */
    private FeedbackPrompter m_feedbackLogic;

    /**
     * Cached by createSubscriptionKey, so every lookup for this instance uses the same key even if
     * the intent changes later.
     */
    private BaseSubscription.SubscriptionKey m_subscriptionKey;
    /**
     * Null until onCreate passes both allowed checks. That is why nearly every method that touches
     * it checks for null first.
     */
    private BaseActivityController m_logic;

    public static void notifyOnData()
    {
        lifecycleListener();
    }

    /**
     * Created next to m_logic in onCreate. roRwSwitchLogic() throws if it is still null.
     */
    private RoRwSwitchLogic m_roRwSwitchLogic;
    
    /**
     * Guards against onActivityResult being entered again while it is already running, for example
     * through passActivityResult.
     */
    private boolean m_onActivityResultEntered;
    /**
     * Set by setFeatureFullscreen. It must be set before setContentView: it suppresses the toolbar
     * root layout and the later FEATURE_NO_TITLE request.
     */
    private boolean m_featureFullscreen = false;
    /**
     * When false, the header ViewStub is removed and no toolbar is created. It must be set through
     * isFeatureWindowTitle before setContentView.
     */
    private boolean m_featureWindowTitleInsertion = true;
    /**
     * The view built by createTwsContentView, including the tooltip FrameLayout wrapper but not
     * the drawer that setContentViewDrawer may add around it.
     */
    private View m_contentView;
    /**
     * Chooses the root layout family in inflateTwsContentView. It has to be set before
     * setContentView to have any effect.
     */
    private ContainerType m_rootContainerType = ContainerType.LINEAR_LAYOUT;
    /**
     * Toolbars found in the inflated header: the source and target toolbars of a collapsing
     * header, or a single TwsToolbar root. It stays empty when no header was inflated.
     */
    private final ArrayList<TwsToolbar> m_twsToolbar = new ArrayList<TwsToolbar>();
    private TwsCollapsingLayout m_twsToolbarCollapser;
    /**
     * Privacy toggles that live outside the toolbars. They are registered once each by
     * setupPrivacyMode so that togglePrivacyMode can keep them in step.
     */
    private final ArrayList<CheckableImageView> m_privacyModeExtraToggles = new ArrayList<CheckableImageView>();
    /**
     * Consulted only by the three-argument startActivityForResult, and only when
     * debounceActivityIntents() is true.
     */
    private final DebouncedIntentManager m_intentManager = new DebouncedIntentManager();
    /**
     * Screenshot policy applied at creation. onResume compares it with noScreenshots() and
     * recreates the activity on a change, because the FLAG_SECURE window flag is only added here,
     * never cleared.
     */
    private boolean m_noScreenshots;

    /**
     * Named after loggerName() plus the identity hash in hex, so log lines from two live instances
     * of one class can be told apart. Being a field initializer, it calls loggerName() during
     * construction.
     */
    private final Logger m_logger = new BaseLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));

    public static LifecycleListener lifecycleListener()
    {
        return null;
    }
    
    /**
     * Lifecycle state flags: created, resumed, paused, save-instance-state, destroyed, finished.
     * isKeyDownAllowed and isPausedOrDestroyed read them.
     */
    private final ActivityStateMask m_states = new ActivityStateMask(this);

    /**
     * The AppConfig enforcement value that m_privacyMode was last aligned with. It is restored
     * from the bundle and re-checked on resume.
     */
    private boolean m_privacyModeFromConfig;
    /**
     * The user's privacy choice. Null means unset, in which case privacyMode() falls back to the
     * AppConfig enforcement value.
     */
    private Boolean m_privacyMode;

    public static void lifecycleListener(LifecycleListener listener)
    {
    }

    // BEGIN IMPLEMENTATION

    /**
     * instead of onCreate method
     * @param savedInstanceState
     */
    public abstract void onCreateGuarded(Bundle savedInstanceState);

    @Override
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Bulletin, FYI and push updates all lead to the same icon refresh. updateIconsVisibility
     * moves itself onto the UI thread when needed.
     */
    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler msg)
    {
        updateIconsVisibility(this);
    }

    @Override
    public void onFyisUpdated()
    {
        updateIconsVisibility(this);
    }

    @Override
    public void onTwsPushUpdated()
    {
        updateIconsVisibility(this);
    }

    /**
     * Only the drawer and the toolbar navigation view show this count, so only they are refreshed,
     * and they are posted to the UI thread first.
     */
    @Override
    public void onInNutshellFyiCountUpdated()
    {
        runOnUiThread(() ->
        {
            updateNavigationDrawerElements(this);
            updateToolbarNavigationView(this);
        });
    }

    /**
     * Static so it can be used for any Activity. Activities that are not FeedbackHost never show
     * the feedback button.
     */
    private static boolean showFeedbackButton(Activity activity)
    {
        if (activity instanceof FeedbackHost)
            return ((FeedbackHost)activity).showFeedbackButton();
        return false;
    }

    /**
     * Both conditions are required: FYI must be enabled in the cache manager, and the activity
     * must implement HeaderFyiHost and agree.
     */
    private static boolean showHeaderFyiButton(final Activity activity)
    {
        if (Control.getInstance().getCacheManager().isFyiEnabled())
            if (activity instanceof HeaderFyiHost)
                return ((HeaderFyiHost)activity).showHeaderFyiButton();
            else
                return false;
        else
            return false;
    }
    
    @Override
    public boolean showHeaderFyiButton()
    {
    //  By default, every activity shows the header FYI button
        return true;
    }

    /**
     * Internal builds go by allowFeedback alone. Otherwise the feedback button is hidden whenever
     * the page-config icon is enabled and present in the decor view, so the two never show
     * together.
     */
    @Override
    public boolean showFeedbackButton()
    {
        if (AllowedFeatures.isInternalBuild())
            return allowFeedback();
        boolean configIconShown = PageConfigIcon.isEnabled(this)
            && VerticalEllipsisForConfig.getConfigIcon(getWindow().getDecorView()) != null;
        return allowFeedback() && !configIconShown;
    }

    /**
     * Returns null before setContentView. Lookups are limited to the pre-drawer content tree.
     */
    public View findViewByIdFromContentRoot(int id)
    {
        View contentRoot = m_contentView;
        if (contentRoot == null)
            return null;

        return contentRoot.findViewById(id);
    }
    
    @Override
    public void setContentView(View view)
    {
        setContentView(view, null);
    }

    /**
     * Window features must be requested before content is added to the window, so the no-title
     * request comes first. The view is then wrapped, and finally the drawer is added.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(view, params);
        setContentViewDrawer(m_contentView);
    }

    /**
     * Also pushes the title into every toolbar. When onCreate applies the manifest label, before
     * any setContentView, the toolbar list is still empty, so only the window title changes.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (title != null)
        {
            for (TwsToolbar twsToolbar : m_twsToolbar)
            {
                if (twsToolbar != null)
                    twsToolbar.setTitleText(title.toString());
            }
        }
    }

    /**
     * onCreate shows the GarsaNor score sheet only on a fresh create and only when this returns
     * true.
     */
    public boolean canShowNavigationCes() 
    {
      return true;
    }
    
    /**
     * Same pipeline as the View overload, except the layout resource is inflated straight into the
     * root's content stub.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(layoutResID);
        setContentViewDrawer(m_contentView);
    }

    public Drawable setWindowBackground(int drawable)
    {
        return setWindowBackground(drawable, false);
    }

    /**
     * Decodes the resource down-sampled to the screen size, then crops it to the screen's aspect
     * ratio. For example, 1080x2400 gives a ratio of 0.45. If cropping produced a new bitmap, the
     * original is recycled. With autoDarkMode in light theme, a filter colour is drawn over it
     * with SRC_OVER.
     */
    public Drawable setWindowBackground(int drawable, boolean autoDarkMode)
    {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Bitmap bitmap =
            BaseUIUtil.decodeSampledResource(getResources(), drawable, displayMetrics.widthPixels, displayMetrics.heightPixels);
        double ratio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
        Bitmap croppedBitmap = BaseUIUtil.cropBitmapToRatio(bitmap, ratio);
        if (bitmap != croppedBitmap)
            bitmap.recycle();
        Drawable background = new BitmapDrawable(getResources(), croppedBitmap);
        if (autoDarkMode && !ThemeUtils.isDarkMode(this))
        {
            int colorFilterColor = AndroidResources.getColor(R.color.lorvavia_white_bg_filter);
            background.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(background);
        return background;
    }

    /**
     * The memory snapshot is always taken. A toast shows it only once DeviceInfo.startupLogged is
     * set.
     */
    public void logMemory(final String stage)
    {
        String message = DeviceInfo.snapshotMemory(stage);
        if (DeviceInfo.startupLogged)
        {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Screens that NavMenuController treats as navigation roots get the bottom-navigation root.
     * This also enables toolbar wrapping through canShowBottomOrInsertTitleNavMenu.
     */
    public boolean isFeatureBottomNavMenu()
    {
        return NavMenuController.isNavigationRootActivity(this);
    }

    public boolean allowOnLayoutChanged()
    {
        return false;
    }

    /**
     * Called only when allowedToShow(). The listener removes itself on its first call, so
     * onLayoutChanged fires once per configuration change, with the new bounds after re-layout.
     */
    public void onConfigurationChangeGuarded(Configuration configuration)
    {
        if (allowOnLayoutChanged())
        {
            View content = contentView();
            if (content != null)
            {
                content.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        content.removeOnLayoutChangeListener(this);
                        onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                    }
                });
            }
        }
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
    }

    /**
     * Takes effect only if called before setContentView, which reads it through
     * canShowBottomOrInsertTitleNavMenu and initializeTwsToolbar.
     */
    public void isFeatureWindowTitle(boolean isInsert)
    {
        m_featureWindowTitleInsertion = isInsert;
    }

    /**
     * Inflated without a parent, so the root layout's XML layout parameters are not applied.
     */
    public ViewGroup inflate(int id)
    {
      return (ViewGroup) getLayoutInflater().inflate(id, null);
    }

    /**
     * The drawer is added only when the nav menu is allowed and the controller exists.
     * setContentView called before onCreate creates m_logic therefore produces no drawer.
     */
    public View wrapContentPanelIfNeeded(View contentView)
    {
        if (allowShowNavMenu())
        {
            if (baseLogic() != null)
            {
                return baseLogic().createDrawerLayout(contentView, this);
            }
        }

        return contentView;
    }


    public boolean allowShowNavMenu()
    {
        return AllowedFeatures.isInternalBuild() || AppConfig.instance.shouldShowLegacyMenu();
    }

    /**
     * The max-width root layouts are used on large layouts unless the screen declares wide-screen
     * support.
     */
    private boolean useNarrowScreen()
    {
        return !supportsWideScreen() && BaseUIUtil.isLargeLayout(this);
    }
    /**
     * @return True if the screen allows the feature to scale on large screens.
     */
    public boolean supportsWideScreen()
    {
        return false;
    }

    /**
     * With toolbar wrapping, the root layout is inflated, the header is set up and the layout goes
     * into the root's content stub. Without it, the layout is the whole content. Tooltip support
     * then adds a FrameLayout around either result.
     */
    private View createTwsContentView(int layout)
    {
        View view;
        if (canShowBottomOrInsertTitleNavMenu())
        {
            view = inflateTwsContentView();
            initializeTwsToolbar(view, m_featureWindowTitleInsertion);
            inflateContentView(layout, view);
        }
        else
        {
            view = getLayoutInflater().inflate(layout, null);
        }

        if (supportsTooltips())
        {
            FrameLayout frameLayout = BaseUIUtil.wrapInFrameLayout(this, view);
            return frameLayout;
        }
        return view;
    }

    /**
     * The view must contain R.id.contentViewStub. The inflated layout takes the stub's place and
     * position.
     */
    public void inflateContentView(int layout, View view)
    {
        ViewStub vs = view.findViewById(R.id.contentViewStub);
        vs.setLayoutResource(layout);
        vs.inflate();
    }

    /**
     * The stub serves only as a placeholder and as the source of layout params when the caller
     * passed none. The given view is appended to the root, or to its R.id.content child in narrow
     * mode. Internal builds remove the stub's parent instead of the stub itself.
     */
    private View createTwsContentView(View v, ViewGroup.LayoutParams params)
    {
        View result;
        if (canShowBottomOrInsertTitleNavMenu())
        {
            result = inflateTwsContentView();
            initializeTwsToolbar(result, m_featureWindowTitleInsertion);

        // Find view stub for main screen
            ViewStub vs = (ViewStub) result.findViewById(R.id.contentViewStub);
            ViewGroup container = (ViewGroup) (useNarrowScreen() ? result.findViewById(R.id.content) : result);
            if (params == null)
                params = vs.getLayoutParams();
            if (AllowedFeatures.isInternalBuild())
            {
                container.removeView((View)vs.getParent());
            }
            else
                container.removeView(vs);
            if (params != null)
                container.addView(v, params);
            else
                container.addView(v);
        }
        else
        {
            result = v;
        }

        if (supportsTooltips())
        {
            FrameLayout frameLayout = BaseUIUtil.wrapInFrameLayout(this, result);
            return frameLayout;
        }
        return result;
    }

    /**
     * Picks the root by container type, narrow mode and internal build. The internal-build variant
     * exists only for LINEAR_LAYOUT. An unknown type is logged and handled like LINEAR_LAYOUT. For
     * example, COORDINATOR_LAYOUT on a large screen without wide-screen support gives
     * tws_root_max_width_coordinatorlayout.
     */
    private View inflateTwsContentView()
    {
        int twsRootLayout;
        boolean isImpact = AllowedFeatures.isInternalBuild();
        switch (m_rootContainerType)
        {
            case LINEAR_LAYOUT:
                if (useNarrowScreen())
                    twsRootLayout = R.layout.tws_root_max_width;
                else if (isImpact)
                    twsRootLayout = R.layout.tws_root_impact;
                else
                    twsRootLayout = R.layout.tws_root;
                break;
            case COORDINATOR_LAYOUT:
                if (useNarrowScreen())
                    twsRootLayout = R.layout.tws_root_max_width_coordinatorlayout;
                else
                    twsRootLayout = R.layout.tws_root_coordinatorlayout;
                break;
            case IMPACT:
                if (useNarrowScreen())
                    twsRootLayout = R.layout.impact_root_layout_max_width;
                else
                    twsRootLayout = R.layout.impact_root_layout;
                break;
            default:
                MessageUtils.logError("Unknown root container type (" + m_rootContainerType + ") is in use. Using LinearLayout for fallback.");
                if (useNarrowScreen())
                    twsRootLayout = R.layout.tws_root_max_width;
                else if (isImpact)
                    twsRootLayout = R.layout.tws_root_impact;
                else
                    twsRootLayout = R.layout.tws_root;
                break;
        }
        return getLayoutInflater().inflate(twsRootLayout, null);
    }

    /**
     * Calls super directly so this class's setContentView overrides, which would wrap the view
     * again, are not re-entered.
     */
    public void setContentViewDrawer(View v)
    {
        super.setContentView(wrapContentPanelIfNeeded(v));
    }

    /**
     * A replacement layout must be either a collapsing header containing R.id.source and/or
     * R.id.target toolbars, or a TwsToolbar itself. Anything else yields no toolbars.
     */
    public int customTitleLayoutId()
    {
        return R.layout.window_title_default;
    }
    
    /**
     * Fills m_twsToolbar and m_twsToolbarCollapser from the header stub. The list is cleared only
     * when a header is inflated. With title insertion off, the stub is removed so the header takes
     * no space.
     */
    private void initializeTwsToolbar(View parent, boolean titleInsertion)
    {
        ViewStub vs = (ViewStub) parent.findViewById(R.id.headerViewStub);
        if (vs != null)
        {
            if (titleInsertion)
            {
                vs.setLayoutResource(customTitleLayoutId());
                View customTitle = vs.inflate();
                m_twsToolbar.clear();
                View collapser = customTitle.findViewById(R.id.collapsingHeader);
                if (collapser != null)
                {
                    int[] toolbarIds = { R.id.source, R.id.target };
                    for (int i = 0; i < toolbarIds.length ; i++)
                    {
                        TwsToolbar toolbar = (TwsToolbar) customTitle.findViewById(toolbarIds[i]);
                        if (toolbar != null)
                        {
                            m_twsToolbar.add(toolbar);
                        }
                    }
                    m_twsToolbarCollapser = (TwsCollapsingLayout) collapser;
                }
                else if (customTitle instanceof TwsToolbar)
                {
                    m_twsToolbar.add((TwsToolbar) customTitle);
                }
                else
                {
                    MessageUtils.logDebug("Custom window title is not a TwsToolbar.");
                }
            }
            else
            {
                ((ViewGroup)parent).removeView(vs);
            }
        }
        else
        {
            MessageUtils.logError("HeaderViewStub wasn't find in twsContentView in initializeTwsToolbar(...).");
        }
    }

    /**
     * Only BACK is filtered. After onSaveInstanceState, fragment transactions would throw, so BACK
     * is rejected. Otherwise NavMenuController may consume it, for example to close an open
     * drawer, in which case the activity must not handle it further.
     */
    public static boolean isKeyDownAllowed(int keyCode, ActivityStateHolder stateLogic, Activity activity, AbstractNavMenu navMenu)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        // saveInstanceState is already processed, no fragment transactions are allowed
            ActivityStateMask states = stateLogic.states();
            if (states.isSaveInstanceState())
            {
                MessageUtils.logError("KEYCODE_BACK for '" + stateLogic.getClass().getName()
                    + "' was ignored since 'saveInstanceState' was already processed.");
                return false;
            }
        // Must not finish activity in case when navigation drawer is open
            boolean handled = NavMenuController.handleBackPress(keyCode, activity, navMenu);
            return !handled;
        }
        return true;
    }

    /**
     * Returning true consumes a rejected key, so super never sees it and cannot finish the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        AbstractNavMenu navigationDrawer = navigationDrawer();
        boolean keyDownAllowed = isKeyDownAllowed(keyCode, this, this, navigationDrawer);
        if (!keyDownAllowed)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hot keys are matched on key up. The event is still passed to super afterwards.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    // handles HotKeys
        BaseActivityController logic = baseLogic();
        if (logic != null)
            logic.handleHotKey(event);
        
        return super.onKeyUp(keyCode, event);
    }
    
    // END IMPLEMENTATION

    @Override
    public BaseActivityController baseLogic()
    {
        return m_logic;
    }

    /**
     * Static access so the m_navMenuTask Runnable can reach the controller.
     */
    public static BaseActivityController logicOf(BaseActivity baseActivity)
    {
        return baseActivity.m_logic;
    }
    
    public BaseActivityController.ActivityHost createActivityInterface()
    {
        return new ActivityInterface();
    }

    /**
     * Called once in onCreate with a fresh ActivityInterface. Internal builds get
     * CompleteApplicationPlugin, other builds BaseActivityDelegate.
     */
    public BaseActivityController createBaseActivityLogic(BaseActivityController.ActivityHost activityInterface)
    {
        if (AllowedFeatures.isInternalBuild())
        {
            return new CompleteApplicationPlugin(activityInterface);
        }
        else
        {
            return new BaseActivityDelegate(activityInterface);
        }
    }

    /**
     * Gate used by onResume, onNewIntent and onConfigurationChanged, and through allowedToCreate
     * by onCreate and the save/restore paths.
     */
    public boolean allowedToShow()
    {
        return s_allowedToShow && UiHelper.isCollapseAllAllowed(this);
    }

    /**
     * The base class ignores forResume. onCreate passes true; the save and restore paths pass
     * false.
     */
    public boolean allowedToCreate(boolean forResume)
    {
        return allowedToShow();
    }

    /**
     * Called from onCreate after finish() when creation was refused, a crash restart is possible
     * and this is not the login activity.
     */
    public void finishedOnIncorrectStartup()
    {
    }

    /**
     * The IBot view from the FYI handler takes priority. The feature intro is checked only when it
     * did not show.
     */
    @Override
    public void checkFeatureIntro()
    {
        if (!displayIBotIfNeeded())
        {
            FeatureIntroManager.instance.checkIntro(this, getIntent());
        }
    }

    @Override
    public boolean allowFeatureIntro()
    {
        return false;
    }

    /**
     * Returns false when the platform has no FYI handler or the handler declines to show.
     */
    public boolean displayIBotIfNeeded()
    {
        FyiCounterHandler handler = AppServices.getInstance().getServices().getPlatform().getFyiHandler();
        return handler != null && handler.tryShow(this);
    }

    public boolean isSmsToLorvaViaBottomSheetDisplaying(Runnable onFinishRunnable)
    {
        return SMSToLorvaViaBottomSheet.Companion.isDisplaying(getSupportFragmentManager(), onFinishRunnable);
    }

    public void showSMSToLorvaViaBottomSheetIfNeeded(Runnable onFinishRunnable)
    {
        SMSToLorvaViaBottomSheet.Companion.showIfNeeded(getSupportFragmentManager(), onFinishRunnable);
    }

    /**
     * @return true while a collapse is pending.
     */
    @Override
    public boolean isCollapsing()
    {
        return CollapseController.getInstance().isCollapsePending();
    }

    /**
     * Runs after onCreateGuarded so the whole content tree exists. Autofill is disabled from the
     * decor view down unless the screen opts in.
     */
    private void setupImportanceForAutofill()
    {
        if (!supportsAutofill())
        {
            BaseUIUtil.disableAutofill(getWindow().getDecorView());
        }
    }

    /**
     * Runs first in onCreate, before any content. FLAG_SECURE blocks screenshots. On API 33 and
     * later, the recents thumbnail is also turned on or off to match.
     */
    private void setupScreenshots()
    {
        m_noScreenshots = noScreenshots();
        if (m_noScreenshots)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            setRecentsScreenshotEnabled(!m_noScreenshots);
        }
    }

    /**
     * @return Return true if the current activity supports autofill, e.g. by marking some edit fields specifically with autofill keys.
     */
    public boolean supportsAutofill()
    {
        return false;
    }

    /**
     * Runs in onStart, so listeners are reattached each time the screen starts. In MINI search
     * mode the title view opens search as well.
     */
    private void setupSearchClickListener()
    {
        for (TwsToolbar twsToolbar : m_twsToolbar)
        {
            if (twsToolbar == null)
                continue;
            View searchView = twsToolbar.getSearchView();
            if (searchView != null)
            {
                View.OnClickListener searchClickListener = getSearchClickListener();
                searchView.setOnClickListener(searchClickListener);
                if (twsToolbar.getSearchMode() == TwsToolbar.SearchDefault.MINI)
                {
                    View titleView = twsToolbar.getTitleView();
                    if (titleView != null)
                    {
                        titleView.setOnClickListener(searchClickListener);
                    }
                }
            }
        }
    }

    public View.OnClickListener getSearchClickListener()
    {
        return v -> startSearch();
    }

    public void startSearch()
    {
        startActivity(SelectContractIntents.newSelectContractIntent(BaseActivity.this));
    }

    /**
     * Only intents that carry the video-task extra bring the main task forward.
     */
    public void moveVideoTaskToFrontIfNeeded()
    {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("sab.gt.activity.video.extra_started_from_video_task", false))
            PipUtils.bringMainTaskToFront();
    }

    public boolean isPausedOrDestroyed()
    {
        return states().isPaused() || states().isDestroyed();
    }

    public boolean isHandleStartupMode()
    {
        return true;
    }

    /**
     * A null mode does nothing. DROP_TO_WELCOME, or LOGIN_REQUIRED while logged out, collapses to
     * the home activities. NO_LOGIN_REQUIRED, or LOGIN_REQUIRED while logged in, proceeds in the
     * mode. Any other mode is ignored.
     */
    public void handleStartupMode(AppStartupParamsMgr.StartupMode startupMode)
    {
        AppStartupParamsMgr.LoginMode mode = startupMode != null ? startupMode.loginMode() : null;

        if (mode != null)
        {
            if (mode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME ||
                    (mode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && !Control.getInstance().isLoggedIn()))
            {
                CollapseController.getInstance().collapseTo(this, AppServices.getAppClasses().getHomeActivityClasses());
            }
            else if (mode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED
                    || (mode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && Control.getInstance().isLoggedIn()))
            {
                MessageUtils.logWithFlag(startupMode + ".proceedInMode(...)", true);
                startupMode.proceedInMode(this);
            }
        }
    }

    /**
     * Pairs with onSaveInstanceStateGuarded: the saved bundle is handed to the prompter's
     * onCreate, while the save hook hands outState to its onRestore.
     */
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState)
    {
        getOrCreateFeedbackLogic().onCreate(savedInstanceState);
    }

    /**
     * Used when the controller shows no back-to-login dialog. The feature intro is shown instead.
     */
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityController logic)
    {
        logic.showFeatureIntro(this);
    }

    public void preOnCreateGuarded(Bundle savedInstanceState)
    {
    // To be overridden
    }

    /**
     * Order matters: the subclass hook runs before the controller is told to destroy. Subscription
     * cleanup runs only when no instance state was saved, and the key is unsubscribed only when
     * finishing. Any Throwable is logged so teardown does not propagate errors.
     */
    private void onDestroyLogic()
    {
        if (m_logicDestroyed)
            return;

        m_logicDestroyed = true;

        logState("onDestroyLogic()");

        try
        {
            if (m_logic != null)
            {
                onDestroyGuarded();
                m_logic.onHostDestroy();
            }
            if (m_roRwSwitchLogic != null)
                m_roRwSwitchLogic.release();
            if (!m_states.isSaveInstanceState())
                cleanUpOnCollapse(true);
            if (isFinishing() && m_subscriptionKey != null)
                SubscriptionManager.unsubscribeKey(m_subscriptionKey);
        }
        catch (Throwable e)
        {
            MessageUtils.logErrorWithCause("Error in onDestroyLogic() on " + this + " : " + e, e);
        }
    }

    /**
     * Decrements the live-instance count that onCreate incremented.
     */
    @Override
    public void finalize() throws Throwable
    {
        updateCounterAndLog(false);
        super.finalize();
    }

    public void cleanUpOnCollapse(boolean completed)
    {
        T subscription = locateSubscription();
        if (subscription != null)
            subscription.cleanUp(completed);
    }

    /**
     * Cleans up only when collapsingToActivity() reports true for this activity.
     */
    private void cleanUpOnCollapseIfNeeded(boolean completed)
    {
        if (collapsingToActivity())
            cleanUpOnCollapse(completed);
    }
    
    /**
     * The boolean from CollapseController.tryCompleteCollapse decides whether the subscription is
     * cleaned up on refused create or resume.
     */
    public boolean collapsingToActivity()
    {
        return CollapseController.getInstance().tryCompleteCollapse(this);
    }

    public void collapseTo(Class activityClass)
    {
        collapseTo(activityClass, null);
    }

    public void collapseTo(Class activityClass, CollapseListener listener)
    {
        CollapseController.getInstance().collapseToWithCallback(this, activityClass, listener);
    }

    public void onDestroyGuarded()
    {
    // Overridden
    }

    public boolean reportResumeToPlatform()
    {
        return true;
    }

    /**
     * Also reported to the controller as ActivityInterface.isReconnecting.
     */
    public boolean subscribeOnResumeEvent()
    {
        return true;
    }

    /**
     * This method is called during onResume() before displaying the UI to the user, ensuring that
     * the application is in correct state when the user is referring to GUI elements.
     */
    public void onResumeGuarded()
    {
        // Reached from onResume only when allowedToShow(). The PiP flag is cleared here so a later
        // PiP change without onStop counts as an expand.
        if (m_logic != null)
            m_logic.resumeActivity();

        m_PiPmodeClosed = false;

        if (isHandleStartupMode())
        {
            AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
            handleStartupMode(startupMode);
        }
    }

    public boolean bindToLoginSubscription()
    {
        return true;
    }

    public T locateSubscription()
    {
        return locateSubscription(createSubscriptionKey());
    }

    /**
     * Unchecked cast. The result is null when SubscriptionManager holds nothing for the key.
     */
    public T locateSubscription(BaseSubscription.SubscriptionKey key)
    {
        return (T)SubscriptionManager.getSubscription(key);
    }

    public void ignoreSubscribeRequest()
    {
        T sub = locateSubscription();
        if (sub != null)
            sub.ignoreSubscribe();
    }

    /**
     * An intent without "sab.gt.intent.counter" (-1) gives a key of the class name alone. Counter
     * 42 gives (className, 42). preStartActivityCheck stamps this counter on every launch, so
     * separate launches of one class get separate subscriptions.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey()
    {
        if (m_subscriptionKey == null)
        {
            int counter = getIntent().getIntExtra("sab.gt.intent.counter", -1);
            String className = getClass().getName();
            m_subscriptionKey = counter == -1 ? new BaseSubscription.SubscriptionKey(className) : new BaseSubscription.SubscriptionKey(className, counter);
        }
        return m_subscriptionKey;
    }

    /**
     * @return the subscription of this activity, or BaseSubscription.sentinel if no subscription is associated with this activity.
     */
    @Override
    public BaseSubscription getSubscription()
    {
        // The base class has no subscription and returns the sentinel, never null.
        // ActivityInterface forwards this value.
        return BaseSubscription.sentinel;
    }

    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        getOrCreateFeedbackLogic().onRestore(outState);
    }

    /**
     * Final so the allowed check cannot be skipped. Subclasses restore in
     * onRestoreInstanceStateGuarded.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        if (allowedToCreate(false))
            onRestoreInstanceStateGuarded(savedInstanceState);
        else if (!isCollapsing())
            MessageUtils.logWarning("restoreInstanceStateInt: not allowed to create: " + this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Marked first so that isKeyDownAllowed rejects BACK from this point on.
        m_states.onSaveInstanceState();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(outState);
        // Added after the subclass data and before super, so the constant entry is in the bundle
        // super receives.
        addFakeValue(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only logs and calls super. The persistable variant does not run saveInstanceStateInt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    public static void addFakeValue(Bundle outState)
    {
        if (outState != null)
        {
        // Workaround: a fake value is added to the bundle sent to the super class.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    /**
     * Also called from onPause with a throwaway bundle, so the controller is paused and the root
     * reapplied on every pause even when nothing is kept. The enforcement value is always written;
     * the user's choice only when set.
     */
    public void saveInstanceStateInt(Bundle outState)
    {
        if (allowedToCreate(false))
        {
        // Reapply the root activity of the task
            RootActivityHolder.reapplyRoot();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null)
                m_logic.pauseActivity();
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
            if (m_privacyMode != null)
                outState.putBoolean(PRIVACY_MODE, m_privacyMode);
        }
        else if (!isCollapsing())
            MessageUtils.logWarning("saveInstanceStateInt: not allowed to create: " + this);
    }

    /**
     * Until TwsApp is ready, app logging cannot be used, so the message goes to Android's log
     * under tag "aTws".
     */
    public void logState(String location)
    {
        final String msg = ACTIVITY_STATE_PREFIX + "(" + this + ")." + location;
        if (TwsApp.isReady())
        {
            MessageUtils.logWithFlag(msg, true);
        }
        else
        {
            Log.i("aTws", msg);
        }
    }

    public Logger logger()
    {
        return m_logger;
    }

    @Override
    public void finish()
    {
        logState("finish()");
        // Recorded before super.finish so the state mask already shows finishing during the
        // callbacks that follow.
        m_states.finish();
        super.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
     // Should be called first in the method
        setupScreenshots();

        LanguageManager.logActivityCreate(this);

        try {
            // labelRes is 0 when the manifest gives the activity no label resource. The default
            // title is then kept.
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if (labelRes != 0)
                setTitle(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            MessageUtils.logErrorWithCause("Activity title resolution failed.", e);
        }

        // The theme is applied before super.onCreate and before any inflation. The values applied
        // are stored for the onResume comparison.
        if (supportsTheming())
        {
            m_lastSetTheme = getThemeId();
            m_lastSetThemeOverlays = ThemeUtils.getStatusCodes();
            setTheme(m_lastSetTheme);
        }
        m_lastShowLegacyMenu = AppConfig.instance.shouldShowLegacyMenu();
        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");

        // Becomes true once super.onCreate has run. If an exception comes earlier, the finally
        // block still calls super.onCreate, which Android requires of every activity.
        boolean ensureActivityIntegrity = false;
        try
        {
            preOnCreateGuarded(savedInstanceState);
        
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("sab.gt.contractdetails.data"))
                m_csParcelable = ContractSelectedParcelable.fromBundle(extras);

            // RootActivityHolder.onResumeActivity is consulted only when creation is allowed. Its
            // false result means the screen limit is reached.
            boolean allowedToCreate = allowedToCreate(true);
            boolean allowedToResume = allowedToCreate && RootActivityHolder.onResumeActivity(this);
            // The created state is recorded only when both checks pass. The refused paths below
            // never mark it.
            if (allowedToCreate && allowedToResume)
                m_states.onCreateState();
        // WARNING: super.onCreate must be called before checking if we're allowed to continue.
            super.onCreate(savedInstanceState);
            ensureActivityIntegrity = true;
            // Refused creation: when a crash restart is possible, the activity finishes and either
            // restarts the app (login activity) or calls finishedOnIncorrectStartup. Otherwise it
            // cleans up any pending collapse and force-finishes.
            if (!allowedToCreate)
            {
                if (!isCollapsing())
                    MessageUtils.logWarning("onCreate: not allowed to create: " + this);

                if (CrashReporter.canRestartAfterCrash())
                {
                    finish();
                    if (CollapseController.isActivityOfClass(this, LoginSubscription.getLoginActivityClass()))
                        CrashReporter.restartApp(true);
                    else
                        finishedOnIncorrectStartup();
                }
                else
                {
                    cleanUpOnCollapseIfNeeded(true);
                    UiHelper.finishActivityForced(this);
                }
            }
            else if (!allowedToResume)
            {
                showScreensLimitReached();
                finish();
            }
            else
            {
                Intent intent = getIntent();
                Bundle extras2 = intent != null ? intent.getExtras() : null;
                if (extras2 != null)
                {
                    m_transparent = extras2.getBoolean("sab.gt.activity.transparent", false);
                    m_openInRoot = extras2.getBoolean("open_in_root", false);
                }

                // Controller and ro/rw logic exist before onCreateGuarded, so subclasses can call
                // baseLogic() and get a drawer from setContentView.
                m_logic = createBaseActivityLogic(createActivityInterface());
                m_roRwSwitchLogic = createRoRwSwitchLogic();

                logState("onCreateGuarded()");
                onCreateGuarded(savedInstanceState);

                setupImportanceForAutofill();

                // Runs after onCreateGuarded because the toolbars exist only once the subclass has
                // set its content.
                setupNavigationViewClickListener();

                initImpactTradeLaunchpadFAB(R.id.tradeLaunchpadFAB);

                // A failure registering DebugMenu sets the global isTabMode, which stops further
                // attempts here and in onFifthClick.
                if (!BaseUIUtil.isTabMode)
                {
                    try
                    {
                        DebugMenu.register(this);
                    }
                    catch (Exception e)
                    {
                        BaseUIUtil.isTabMode = true;
                        MessageUtils.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
                    }
                }

                // Saved enforcement true and current AppConfig false: both fields reset to false
                // and the user's saved choice is dropped. If they are equal, the saved choice is
                // restored, defaulting to the current enforcement value.
                if (savedInstanceState != null)
                {
                    m_privacyModeFromConfig = savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG, AppConfig.instance.shouldEnforcePrivacyMode());

                    if (m_privacyModeFromConfig != AppConfig.instance.shouldEnforcePrivacyMode())
                        m_privacyModeFromConfig = m_privacyMode  = AppConfig.instance.shouldEnforcePrivacyMode();
                    else
                        m_privacyMode = savedInstanceState.getBoolean(PRIVACY_MODE, AppConfig.instance.shouldEnforcePrivacyMode());
                }
                else m_privacyModeFromConfig = m_privacyMode = AppConfig.instance.shouldEnforcePrivacyMode();

                // Only on a fresh create, so recreation after rotation or process restore does not
                // show the score sheet again.
                if (savedInstanceState == null && canShowNavigationCes())
                {
                    GarsaNorScoreConfig.INSTANCE.showIfEligible(getSupportFragmentManager());
                }
            }
            // Runs on every path that got past super.onCreate, including refused ones.
            s_allowedToShow = true;

            // A CLEAR_TOP launch drops lower-priority subscriptions relative to this activity's
            // key.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            {
                MessageUtils.logWithFlag("BaseActivity.onCreate with FLAG_ACTIVITY_CLEAR_TOP. destroying all other SameClassSubscriptions on " + this, true);
                SubscriptionManager.unsubscribeLowerPriority(createSubscriptionKey());
            }
        }
        catch (InflateException e)
        {
            MessageUtils.logErrorWithCause("Low memory : " + e, e);
            BaseUIUtil.newAlertDialogBuilder(BaseActivity.this)
                .setTitle("Error")
                .setMessage("Low memory. Please restart application.")
                .create().show();
            finish();
        }
        catch (Throwable e)
        {
            MessageUtils.logErrorWithCause("Error in onCreate() on " + this + " : " + e, e);
        }
        finally
        {
            if (!ensureActivityIntegrity)
                super.onCreate(savedInstanceState);
        }

    // Count the live instances of this activity
        updateCounterAndLog(true);
    }

    public void initImpactTradeLaunchpadFAB(int fabId)
    {
    }

    /**
     * Existing click listeners are kept. Only navigation views without one get the nav-menu
     * handler.
     */
    public void setupNavigationViewClickListener()
    {
        for (TwsToolbar twsToolbar : m_twsToolbar)
        {
            if (twsToolbar == null)
                continue;
            View navigationView = twsToolbar.getNavigationView();
            if (navigationView != null && !navigationView.hasOnClickListeners())
            {
                navigationView.setOnClickListener(this::onNavMenuClick);
            }
        }
    }

    public RoRwSwitchLogic createRoRwSwitchLogic()
    {
        return new RoRwSwitchLogic(this);
    }

    /**
     * Throws until onCreate has created the logic, which never happens when creation was refused.
     */
    @Override
    public RoRwSwitchLogic roRwSwitchLogic()
    {
        if (m_roRwSwitchLogic != null)
        {
            return m_roRwSwitchLogic;
        }
        throw new IllegalStateException("RoRw switch logic was not initialized");
    }

    /**
     * merge adds 1 to the count, starting it at 1. The fourth live instance logs "has 4
     * instances". The decrement stops at 0 and never removes the entry.
     */
    private void updateCounterAndLog(boolean inc)
    {
        ComponentName name = getComponentName();

        if (inc)
        {
            int iv = s_map.merge(name, 1, Integer::sum);

            if (iv > 3)
            {
                MessageUtils.logInfo(name + " has " + iv + " instances");
            }
        }
        else
        {
            s_map.computeIfPresent(name, (k, v) -> v > 0 ? v - 1 : v);
        }
    }

    private void requestWindowFeatureNoTitle()
    {
        // Skipped in fullscreen mode, where setFeatureFullscreen has already requested it.
        if (!m_featureFullscreen)
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Tries the controller, then dialogs offered by attached bottom sheets, then super. The first
     * non-null result wins.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog result = null;
        if (m_logic != null)
        {
            result = m_logic.buildDialog(id, args);

            if (id == BaseActivityController.DIALOG_PENDING_ACCOUNT)
                m_paperAccountDisclaimerDialog = result;
        }

        if (result == null)
            result = findDialogInBottomSheetFragments(getSupportFragmentManager().getFragments(), id, args, this);

        if (result == null)
            result = super.onCreateDialog(id, args);
        return result;
    }

    /**
     * Returns the first dialog built by a fragment that is both a TwsBottomSheetDialogFragment and
     * an ActivityHost. A null or empty list gives null.
     */
    public static Dialog findDialogInBottomSheetFragments(List<Fragment> fragments, int id, Bundle args, Activity activity)
    {
        if (!MessageUtils.isEmptyCollection(fragments))
            for (Fragment fragment : fragments)
            {
                if (fragment instanceof TwsBottomSheetDialogFragment && ((TwsBottomSheetDialogFragment)fragment) instanceof ActivityHost)
                {
                    Dialog d = ((ActivityHost)fragment).onCreateDialog(id, args, activity);
                    if (d != null)
                        return d;
                }
                // continue next fragment
            }
        return null;
    }

    public void setupPrivacyMode() {
        setupPrivacyMode(true);
    }
    
    public void setupPrivacyMode(boolean fullyVisible) {

        // Applies the same visibility rule to each toolbar toggle. Extra toggles are handled only
        // when passed in individually.
        for (CheckableImageView button : privacyModeToggles())
            setupPrivacyMode(fullyVisible, button);
    }
    
    /**
     * The toggle is shown, checked to the current mode and wired to togglePrivacyMode only when
     * AppConfig enforces privacy mode and fullyVisible is true. Otherwise it is hidden.
     */
    public void setupPrivacyMode(boolean fullyVisible, CheckableImageView view) {
        
        List<CheckableImageView> existingToggles = privacyModeToggles();
        
        // Remember toggles that are not part of the toolbars, each only once.
        if (!existingToggles.contains(view) && !m_privacyModeExtraToggles.contains(view)) {
            m_privacyModeExtraToggles.add(view);
        }
        
        if (AppConfig.instance.shouldEnforcePrivacyMode() && fullyVisible) {

            view.setChecked(privacyMode());
            view.setOnClickListener(v -> togglePrivacyMode());

            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets only the recorded enforcement value. onResume compares it with AppConfig.
     */
    public void privacyModeFromConfig(boolean privacyModeFromConfig) {
        m_privacyModeFromConfig = privacyModeFromConfig;
    }
    
    /**
     * @return list of toggles which needs to be wired with privacy mode 
     */
    public List<CheckableImageView> privacyModeToggles() {
        
        // A new list on each call, built from the toolbars' toggles. Extra toggles are not
        // included.
        List<CheckableImageView> privacyModeToggles = new ArrayList<CheckableImageView>(); 
        
        for (TwsToolbar twsToolbar : m_twsToolbar)
        {
            if (twsToolbar == null)
                continue;
            CheckableImageView privacyModeToggleView = twsToolbar.getPrivacyModeToggleView();
            if (privacyModeToggleView != null)
                privacyModeToggles.add(privacyModeToggleView);
        }        
        return privacyModeToggles;
    }
    
    @Override
    public boolean privacyMode() {
        return MessageUtils.boolOrDefault(m_privacyMode, AppConfig.instance.shouldEnforcePrivacyMode());
    }
    
    @Override
    public void privacyMode(boolean newValue) {
        m_privacyMode = newValue;
    }
    
    /**
     * Subclasses need to override this if they require a highly sensitive data
     * handling ...
     * 
     * @return true if screenshots needs to be turned off, false otherwise
     */
    public boolean noScreenshots() {
        
        // User storage takes precedence. AppConfig decides only when no user storage exists. Read
        // at creation and on every resume.
        UserPersistentStorage store = UserPersistentStorage.peekInstance();
        
        // If we have a user storage, lets use its properties ...
        if (store != null)
            return !store.isAllowScreenshots();
        
        // or else use app config property ...
        return !AppConfig.instance.getAllowScreenshots();
    }

    @Override
    public final void onResume()
    {
        // A changed policy recreates the activity. The rest of this resume still runs on the
        // current instance.
        if (m_noScreenshots != noScreenshots())
            recreate();
        LanguageManager.logActivityResume(this);
        // The layout direction comes from the current language on every resume, so a language
        // change applies without recreation.
        getWindow().getDecorView().setLayoutDirection(LanguageManager.getLayoutDirection());
        m_states.onResumeState();
        logState("onResume()");
        logMemory("resume");
        super.onResume();

        // A changed theme or status codes re-apply the theme setting and recreate.
        // NavMenuBlankActivity is left out. A legacy-menu change recreates without re-applying the
        // theme.
        if (supportsTheming() &&
            (m_lastSetTheme != getThemeId() || !m_lastSetThemeOverlays.equals(ThemeUtils.getStatusCodes()))
            && !(this instanceof NavMenuBlankActivity))
        {
            ConfigPreferenceLogic.applyThemeSetting(this);
            recreate();
        }
        else if (m_lastShowLegacyMenu != AppConfig.instance.shouldShowLegacyMenu())
            recreate();

        // On refusal the screen cleans up its subscription if a collapse targets it, then
        // force-finishes. onResumeGuarded does not run.
        if (allowedToShow())
        {
            onResumeGuarded();
            RootActivityHolder.onStartActivity(this);
        }
        else
        {
            if (!isCollapsing())
                MessageUtils.logWarning("onResume: not allowed to show: " + this);
            cleanUpOnCollapseIfNeeded(false);
            UiHelper.finishActivityForced(this);
        }

        s_allowedToShow = true;

        // A changed enforcement value overrides the user's choice, as in onCreate. Toggles and
        // privacy-aware text views are then refreshed.
        if (m_privacyModeFromConfig != AppConfig.instance.shouldEnforcePrivacyMode())
            m_privacyModeFromConfig = m_privacyMode = AppConfig.instance.shouldEnforcePrivacyMode();

        setupPrivacyMode();
        PrivacyModeTextView.sendBroadcast(this);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        if (m_logic != null)
            m_logic.checkPendingFeatures();
        // What a screen asked for in a read-write session (RoRwSwitchLogic.startIfReady left it pending and started
        // the launcher, which leaves again) is handed on once the screen shows again: its receiver acts only then, and
        // keeps what reaches it hidden (RoRwSwitchLogic) for then.
        BaseClient client = BaseClient.instance();
        // All three conditions are required: a logged-in, read-write session with requests still
        // pending.
        if (client.isLoggedIn() && !client.isReadOnly() && client.hasPendingRequests())
            LoginSubscription.runFullAuthAction(app.client.Client.getInstance().getConnection(), this);
    }

    /**
     * Final so subclasses get new intents only through onNewIntentGuarded, and only while
     * allowedToShow().
     */
    @Override
    public final void onNewIntent(Intent newIntent)
    {
        logState("onNewIntent()");
        super.onNewIntent(newIntent);
        if (allowedToShow())
        {
            onNewIntentGuarded(newIntent);
        }
        else
        {
            MessageUtils.logWithFlag("onNewIntent is ignored since allowedToShow() is false", true);
        }
    }

    public void onNewIntentGuarded(Intent newIntent)
    {
    }

    /**
     * The two built-in request codes are handled before the subclass hook, and super runs last.
     * The flag rejects a nested call made while this one is running.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (m_onActivityResultEntered)
        {
            MessageUtils.logWarning("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        logState("onActivityResult()");
        if (requestCode == RequestCodes.ORDER_SUBMIT && resultCode == Activity.RESULT_OK)
        {
            showOrderSubmitSnackbar(data.getStringExtra(BaseActivity.ORDER_SUBMIT_EXTRA));
        }
        else if (requestCode == RequestCodes.BOTTOM_NAV_REFRESH && resultCode == Activity.RESULT_OK)
        {
            refreshBottomNavMenuIfNeeded();
        }
        onActivityResultGuarded(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
    {
    }

    public void refreshBottomNavMenuIfNeeded()
    {
    }

    /**
     * Goes through onActivityResult so collapse results get the same built-in handling as normal
     * results.
     */
    public void passActivityResult(CollapseController.CollapseResult result)
    {
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // On denial, the storage dialog's dismissed flag is reset and a toast is shown.
        // onStoragePermissionsChanged runs for both outcomes. Other request codes go to super.
        if (requestCode == PermissionsManager.storageRequestCode)
        {
            boolean storageGranted = PermissionsManager.isStorageGranted(permissions, grantResults);
            if (!storageGranted)
            {
                PermissionsManager.setStorageDialogDismissed(false);
                String message = AndroidResources.getString(R.string.PERMISSIONS_WERE_NOT_GRANTED);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            onStoragePermissionsChanged(storageGranted);
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Override to receive the result of storage permissions requests.
     * @param granted true if the permissions were granted, false otherwise.
     */
    public void onStoragePermissionsChanged(boolean granted)
    {
        // Can be overridden in subclasses.
    }

    @Override
    public void onPause()
    {
        logState("onPause(isFinishing=" + isFinishing() + ")");
        // The state is marked before the controller pauses. When the activity is finishing, the
        // logic is torn down here, before onDestroy.
        m_states.onPauseState();
        if (m_logic != null)
            m_logic.onHostPause();
        if (!isFinishing())
        {
            Bundle outState = new Bundle();
            saveInstanceStateInt(outState);
        }
        RootActivityHolder.restoreRoot();
        super.onPause();
        logMemory("pause");
        if (isFinishing())
            onDestroyLogic();
    }

    @Override
    public void onStart()
    {
        logState("onStart()");
        super.onStart();
        // Search listeners and the feedback check are set up on every start, not only at creation.
        setupSearchClickListener();
        getOrCreateFeedbackLogic().scheduleFeedbackCheck();
    }

    @Override
    public void onStop()
    {
        logState("onStop() saved=" + states().isSaveInstanceState());
        // Marks that the window stopped. A PiP exit after this counts as a dismiss.
        m_PiPmodeClosed = true;
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        logState("onDestroy()");
        // If onPause already ran onDestroyLogic, the call here does nothing. Turning off edit-text
        // cursors on the retained content view happens last.
        super.onDestroy();
        m_states.onDestroyState();
        onDestroyLogic();
        m_feedbackLogic = null;
        if (m_contentView != null)
            BaseUIUtil.disableEditTextCursor(m_contentView);
    }

    public TwsCollapsingLayout getTwsToolbarCollapser()
    {
        return m_twsToolbarCollapser;
    }

    /**
     * Final, and gated by allowedToShow. Subclasses react through onConfigurationChangeGuarded.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig)
    {
        logState("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (allowedToShow())
        {
            onConfigurationChangeGuarded(newConfig);
        }
        else
        {
            MessageUtils.logWithFlag("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
    }

    @Override
    public void onLowMemory()
    {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        logState("onTrimMemory(level=" + level + ") states=" + states());
        super.onTrimMemory(level);
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachedToWindow()
    {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onUserLeaveHint()
    {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    public void onNavMenuClick(View view)
    {
        // A NavigateAwayListener gets the task to run when it is ready. Otherwise the controller
        // is told about the nav-menu change immediately.
        if (this instanceof NavigateAwayListener)
            ((NavigateAwayListener)this).navigateAway(m_navMenuTask);
        else
            m_navMenuTask.run();
    }

    public boolean hasBulletins()
    {
        return baseLogic() != null && baseLogic().hasBulletins();
    }

    public void restartActivity()
    {
        Intent intent = getIntent();
        // A fresh counter gives the new instance its own subscription key. finish comes before
        // startActivity.
        intent.putExtra("sab.gt.intent.counter", AsyncUiHost.nextRequestId());
        finish();
        startActivity(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are forwarded only while the state mask reports the activity active.
        if (states().isActive())
            onWindowFocusChangedImpl(hasFocus);
    }

    public void onWindowFocusChangedImpl(boolean hasFocus)
    {
        //  If got shown do something.
        if (supportsCQEPendingTasks() && hasFocus)
            showCqeBottomSheet();
    }

    public boolean supportsCQEPendingTasks()
    {
        return false;
    }

    public void showCqeBottomSheet()
    {
        // After 500 ms, focus and visibility are checked again, so a screen that lost focus in the
        // meantime shows nothing. A null pending-task message also shows nothing.
        new Handler().postDelayed(() -> {
            if (hasWindowFocus() && states().isVisible())
            {
                CqePortalMessage msg = CqeManager.getManager().getPendingTasks();
                if (msg != null)
                    showBottomSheet(msg);
            }
        }, 500);
    }

    public final boolean showSmsToLorvaViaBottomSheet()
    {
        // Suppressed once the ro/rw switch logic reports it has handled the session. That logic
        // must already exist.
        return allowSmsToLorvaViaAds() && (!roRwSwitchLogic().isHandled());
    }

    public boolean allowSmsToLorvaViaAds()
    {
        return true;
    }

    public void showScreensLimitReached()
    {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    public boolean supportsTheming()
    {
        return false;
    }

    public void setDarkTheme()
    {
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    @Override
    public void setTheme(int resId)
    {
        // The cache is cleared before the new theme applies, so no colour from the old theme is
        // returned afterwards.
        m_colorMap.clear();
        super.setTheme(resId);
        ThemeUtils.applyThemeStyles(getTheme());
    }

    public int getThemeId()
    {
        return ThemeUtils.getThemeVariant(this);
    }

    /**
     * Only the light-status-bar bit changes. Other system UI flags are kept through the OR or the
     * masked AND.
     */
    public void tintStatusBar(int color, boolean lightStatusBar)
    {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(lightStatusBar
            ? systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            : systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void removeAllFragments()
    {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null)
        {
            // All added fragments are removed in one transaction. commit() requires that instance
            // state has not yet been saved.
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            for (Fragment fragment : fragments)
            {
                if (fragment != null && fragment.isAdded())
                {
                    MessageUtils.logInfo(" removing fragment: " + fragment);
                    fragmentTransaction.remove(fragment);
                }
            }
            fragmentTransaction.commit();
        }
    }

    public boolean debounceActivityIntents()
    {
        return true;
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Intents that fail the pre-check are dropped without starting anything.
        if (preStartActivityCheck(intent))
            super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (preStartActivityCheck(intent))
            super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        if (preStartActivityCheck(intent))
        {
            // Debouncing applies only in this three-argument variant. A skipped intent is logged
            // as a warning.
            if (debounceActivityIntents() && m_intentManager.isDebouncedIntent(intent))
                MessageUtils.logWarning("Skip startActivityForResult due to debounced intent for " + this + " and " + intent);
            else
                super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * Each intent gets a request counter unless it already carries one, plus the FYI id. An intent
     * that no activity resolves is reported to analytics, and false drops the start.
     */
    private boolean preStartActivityCheck(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.get("sab.gt.intent.counter") == null)
            intent.putExtra("sab.gt.intent.counter", AsyncUiHost.nextRequestId());
        BaseFyiListLogic.putFyiId(this, intent);

        boolean canOpenIntent = BaseUIUtil.canResolveIntent(intent);
        if (!canOpenIntent)
            Analytics.logEvent(Analytics.Event.EXCEPTION, new IllegalArgumentException("Non-fatal can not open intent"), intent.toString() );

        return canOpenIntent;
    }

    public static void showBackdoorScreen(Activity activity)
    {
        // Does nothing when the caller already is LoginOptionsActivity.
        if (!(activity instanceof LoginOptionsActivity))
            activity.startActivity(new Intent(activity, LoginOptionsActivity.class));
    }

    public void togglePrivacyMode()
    {
        // Toolbar and extra toggles are updated before the stored value changes. The broadcast
        // then lets privacy-aware text views redraw.
        boolean newPrivacyMode = !privacyMode();
        privacyModeToggles().forEach(button -> button.setChecked(newPrivacyMode));
        m_privacyModeExtraToggles.forEach(button -> button.setChecked(newPrivacyMode));
        privacyMode(newPrivacyMode);
        PrivacyModeTextView.sendBroadcast(this);
    }

    // Impact Customization

    public enum ContainerType {
        LINEAR_LAYOUT,
        COORDINATOR_LAYOUT,
        IMPACT
    }

    /**
     * Must be set before setContentView, which picks the root layout from it.
     */
    public void setRootContainerType(final ContainerType rootContainerType)
    {
        m_rootContainerType = rootContainerType;
    }

    @Deprecated
    public void setFullscreen()
    {
        setFeatureFullscreen();
    }

    /**
     * Requests no-title right away. The flag then stops the later request and the toolbar
     * wrapping.
     */
    public void setFeatureFullscreen()
    {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureFullscreen = true;
    }

    public boolean canShowBottomOrInsertTitleNavMenu()
    {
        // Fullscreen always gives false. Otherwise title insertion alone is enough. With insertion
        // off, only navigation-root screens wrap.
        return !m_featureFullscreen && (m_featureWindowTitleInsertion || isFeatureBottomNavMenu());
    }

    /**
     * Updates icon visibility (feedback, notification)
     *
     * @param activity activity to update
     */
    public static void updateIconsVisibility(Activity activity)
    {
        // A BaseActivity uses its toolbar list, which is never null. Other activities fall back to
        // R.id.twsToolbar0. With no toolbar, a BaseActivity updates the icons it keeps outside
        // toolbars.
        Runnable runnable = () ->
        {
            List<TwsToolbar> twsToolbars = null;
            BaseActivity<?> baseActivity = activity instanceof BaseActivity ? ((BaseActivity<?>)activity) : null;
            if (baseActivity != null)
            {
                twsToolbars = baseActivity.getTwsToolbars();
            }
            if (twsToolbars == null)
            {
                twsToolbars = new ArrayList<>();
                TwsToolbar viewById = activity.findViewById(R.id.twsToolbar0);
                if (viewById != null)
                {
                    twsToolbars.add(viewById);
                }
            }
            boolean showFeedback = showFeedbackButton(activity);
            if (twsToolbars.isEmpty())
            {
                if (baseActivity != null)
                {
                    for (View notificationView : baseActivity.notificationViewsOutsideToolbar())
                    {
                        UiHelper.setVisibleOrGone(notificationView, showHeaderFyiButton(activity));
                        ((TwsNotificationButton)notificationView).updateNotificationButton();
                    }

                    for (View feedbackView : baseActivity.feedbackViewsOutsideToolbar())
                    {
                        UiHelper.setVisibleOrGone(feedbackView, showFeedback);
                    }
                }
                else
                {
                    MessageUtils.logWarning("Unable update IconsVisibility - no twsToolbar for " + activity);
                }
            }

            for (TwsToolbar twsToolbar : twsToolbars)
            {
                View notificationView = twsToolbar.getNotificationView();
                if (notificationView != null)
                {
                    UiHelper.setVisibleOrGone(notificationView, showHeaderFyiButton(activity));
                    ((TwsNotificationButton)notificationView).updateNotificationButton();
                }

                View feedbackView = twsToolbar.getFeedbackView();
                if (feedbackView != null)
                    UiHelper.setVisibleOrGone(feedbackView, showFeedback);
            }

            if (showFeedback && baseActivity != null)
                baseActivity.setupFeedbackListeners();

            updateNavigationDrawerElements(activity);
            updateToolbarNavigationView(activity);
        };
        // Called off the UI thread, it creates and catches an exception just to log the caller's
        // stack, then posts the same update to the UI thread.
        if (BaseUIUtil.isUiThread())
            runnable.run();
        else
        {
            try
            {
                throw new IllegalStateException("UI thread expected");
            }
            catch (Exception ex)
            {
                // Log the call from a non UI thread and post the update to the UI thread
                MessageUtils.logErrorWithCause("BaseActivity.updateIconsVisibility MOBILEPLAT-20765", ex);
                activity.runOnUiThread(runnable);
            }
        }
    }

    private static void updateNavigationDrawerElements(Activity activity)
    {
        // Any HeaderFyiHost gets its drawer menu refreshed when the controller has one.
        if (activity instanceof HeaderFyiHost)
        {
            AbstractNavMenu abstractNavMenu = ((HeaderFyiHost)activity).baseLogic().getNavMenu();
            if (abstractNavMenu != null)
            {
                abstractNavMenu.refreshMenu();
            }
        }
    }

    public static void updateToolbarNavigationView(Activity activity)
    {
        if (activity instanceof BaseActivity)
        {
            BaseActivity<?> ba = (BaseActivity<?>)activity;
            for(TwsToolbar twsToolbar: ba.getTwsToolbars())
            {
                twsToolbar.refreshNavigation();
            }
        }
    }

    public List<TwsToolbar> getTwsToolbars()
    {
        // Returns the live list, so callers see later changes made by initializeTwsToolbar.
        return m_twsToolbar;
    }

    public TwsToolbar getTwsToolbar()
    {
        // The first toolbar, usually the collapsing header's source, or null when none exists.
        return m_twsToolbar.isEmpty() ? null : m_twsToolbar.get(0);
    }

    public List<View> getFeedbackViews()
    {
        List<View> feedbackViews = new ArrayList<>();
        for (TwsToolbar twsToolbar : getTwsToolbars())
        {
            View feedbackView = twsToolbar.getFeedbackView();
            if (feedbackView != null)
                feedbackViews.add(feedbackView);
        }
        return feedbackViews;
    }

    public List<View> feedbackViewsOutsideToolbar()
    {
        return new ArrayList<>();
    }

    public List<View> notificationViewsOutsideToolbar()
    {
        return new ArrayList<>();
    }

    public View contentView()
    {
        return m_contentView;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public Integer getColorFromCache(int colorId)
    {
        return m_colorMap.get(colorId);
    }

    @Override
    public void saveColorToCache(int colorId, int color)
    {
        m_colorMap.put(colorId, color);
    }

    @Override
    public TwsPlatform service()
    {
        BaseActivityController logic = baseLogic();
        // Falls back to TwsPlatform.requireInstance when no controller exists.
        return logic != null ? logic.getPlatformService() : TwsPlatform.requireInstance();
    }

    public PlatformReadyTaskQueue serviceHelper()
    {
        BaseActivityController logic = baseLogic();
        // Returns null without a controller, unlike service(), which has a fallback.
        return logic != null ? logic.getPendingTaskQueue() : null;
    }

    public TelemetryAppComponent getTelemetryAppComponent()
    {
        return TelemetryAppComponent.Empty;
    }

    @Override
    public void showBottomSheet(ActionSet snackBarMsg)
    {
        // allowToShowBottomSheet decides before the pending-task dialog is shown.
        if (allowToShowBottomSheet(snackBarMsg))
            ServerMessageDisplay.showCqePendingTasksDialog(this, snackBarMsg);
    }

    @Override
    public void showAsyncToastSnackbar(ActionSet msg)
    {
        ServerMessageDisplay.showMessage(this, msg);
    }

    @Override
    public void showAsyncWizard(TypeAndId snackBarMsg)
    {
        // Only messages of type "RATING_WIZARD" are acted on. Others are ignored.
        if (CoreUtils.stringsEqual(snackBarMsg.getType(), "RATING_WIZARD"))
            RatingBottomSheet.showRatingWizardIfNeeded(getSupportFragmentManager(), snackBarMsg.getId());
    }

    /**
     * Displays {@link Snackbar}
     *
     * @param primaryText   primary text of the snack bar
     * @param secondaryText secondary text
     * @param action        pair string of action text and action
     * @param onDismiss     runnable to get executed on dismiss snack bar
     * @param duration      show duration
     */
    @Override
    public void showSnackBar(String primaryText, String secondaryText, Pair<String, BiConsumer<Snackbar, View>> action, Runnable onDismiss, int duration)
    {
        // Nothing is shown when there is no content view.
        final ViewGroup view = snackBarView();
        if (view != null)
        {
            // With primary "Order submitted" (15 chars) and secondary "Buy 100", the text becomes
            // "Order submitted\nBuy 100" and the 0.9-size span covers indices 15 to 23. With no
            // secondary text, the span is empty.
            SpannableString spanPriText = new SpannableString(primaryText + (CoreUtils.isNotEmpty(secondaryText) ? "\n" + secondaryText : ""));
            final int start = primaryText.length();
            final int end = spanPriText.length();
            spanPriText.setSpan(new RelativeSizeSpan(0.9f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final Snackbar snackbar = Snackbar.make(view, spanPriText, duration);
            if (action != null)
                snackbar.setAction(action.first, view1 -> action.second.accept(snackbar, view1));
            // Only a non-null onDismiss adds the callback. It runs for every dismiss event,
            // including an action click.
            if (onDismiss != null)
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback()
                {
                    public void handleDismiss(Snackbar snackbar, int event)
                    {
                        onDismiss.run();
                    }

                    @Override
                    public void onDismissed(Object snackbar, int event)
                    {
                        handleDismiss((Snackbar)snackbar, event);
                    }
                });
            snackbar.show();
        }
    }

    @Override
    public ViewGroup snackBarView()
    {
        // Uses the window's content frame, so snack bars sit above the drawer and the root layout.
        return findViewById(android.R.id.content);
    }

    /**
     * Shows the order submitted snack bar
     * @param msg message to be shown
     */
    public void notifyOrderSubmit(String msg)
    {
        showOrderSubmitSnackbar(msg);
    }

    private void showOrderSubmitSnackbar(String msg)
    {
        // Uses the snack bar overload without onDismiss or duration. Its "VIEW" action opens the
        // orders page.
        showSnackBar(AndroidResources.getString(R.string.ORDER_SUBMITTED), msg,
            new Pair<String, BiConsumer<Snackbar, View>>(AndroidResources.getString(R.string.VIEW), (snackbar, view) -> orderSubmitSnackbarAction()));
    }

    public void orderSubmitSnackbarAction()
    {
        Intent newIntent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
            .setOpenInRoot(false)
            .setTransparent(false)
            .buildIntent(this);
        // setFlags replaces any flags the builder set. CLEAR_TOP reuses an orders screen already
        // in the task and clears those above it.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
    }

    public boolean supportsTooltips()
    {
        return false;
    }

    /**
     * Requires the tooltip FrameLayout that createTwsContentView adds when supportsTooltips() is
     * true. An unlaid anchor waits for its first layout, then shows after 500 ms.
     */
    public void showTooltip(Tooltip tooltip, final View anchor)
    {
        if (!supportsTooltips())
        {
            MessageUtils.logError("Tooltips are not supported by screen");
            return;
        }
        if (tooltip == null || anchor == null)
            return;
        if (anchor.isLaidOut())
        {
            tooltip.showInternal((FrameLayout)contentView(), anchor);
        }
        else
        {
            final Handler handler = new Handler();
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    handler.postDelayed(() -> showOnLayout(tooltip, anchor), 500);
                    anchor.removeOnLayoutChangeListener(this);
                }

                private void showOnLayout(Tooltip tooltip, View anchor)
                {
                    tooltip.showInternal((FrameLayout)contentView(), anchor);
                }
            });
        }
    }

    @Override
    public void startFeedbackForm()
    {
        getOrCreateFeedbackLogic().showFeedbackSheet(screenNameForFeedback());
    }

    @Override
    public void setupFeedbackListeners()
    {
        getOrCreateFeedbackLogic().attachClickListeners();
    }

    public String screenNameForFeedback()
    {
        return null;
    }

    /**
     * The prompter is created on first use and recreated if used again after onDestroy cleared it.
     */
    public FeedbackPrompter getOrCreateFeedbackLogic()
    {
        if (m_feedbackLogic == null)
            m_feedbackLogic = createFeedbackLogic();
        return m_feedbackLogic;
    }

    public FeedbackPrompter createFeedbackLogic()
    {
        return new FeedbackPrompter(this);
    }

    @Override
    public boolean installFifthClick()
    {
        AppConfig config = AppConfig.instance;
        // Null-safe against AppConfig not yet being initialised.
        return config != null && config.isFifthClickEnabled();
    }

    @Override
    public void onFifthClick()
    {
        // Skipped once isTabMode is set. A failure to open the menu sets isTabMode.
        if (!BaseUIUtil.isTabMode)
        {
            try
            {
                DebugMenu.open(this);
            }
            catch (Exception e)
            {
                BaseUIUtil.isTabMode = true;
                MessageUtils.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    @Override
    public View fifthClickView()
    {
        return null;
    }

    @Override
    public ContractSelectedParcelable getOptionalInfo()
    {
        return m_csParcelable;
    }

    /**
     * Maps controller questions onto activity hooks: isSessionActive to supportsTheming,
     * isFirstRun to isTransparent, isReconnecting to subscribeOnResumeEvent.
     */
    public class ActivityInterface implements BaseActivityController.ActivityHost
    {
        @Override
        public boolean isSessionActive()
        {
            return supportsTheming();
        }

        @Override
        public BaseActivity getBaseActivity()
        {
            return BaseActivity.this;
        }

        @Override
        public boolean isFirstRun()
        {
            return isTransparent();
        }

        @Override
        public boolean isReconnecting()
        {
            return subscribeOnResumeEvent();
        }

        @Override
        public Activity getActivity()
        {
            return BaseActivity.this;
        }

        @Override
        public BaseSubscription getSubscription()
        {
            return BaseActivity.this.getSubscription();
        }
    }

    public boolean isTransparent()
    {
        return m_transparent;
    }

    public boolean openInRoot()
    {
        return m_openInRoot;
    }

    public void onPipModeCloseWithDismiss() {
    }

    public void onPipModeCloseWithExpand() {
    }

    /**
     * Closing the PiP window stops the activity first, so the flag is set and this counts as a
     * dismiss. Expanding returns without onStop, so it counts as an expand.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode)
    {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        if (m_PiPmodeClosed && !isInPictureInPictureMode)
        {
            onPipModeCloseWithDismiss();
        }
        else if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }

    /**
     * This function will be called after closing of config menu of config
     */
    public void onConfigMenuDismissed() {

    }

    /**
     * ActivityStateHolder implementation
     */
    @Override
    public ActivityStateMask states()
    {
        return m_states;
    }

    public void registerReceiverApiIndependently(BroadcastReceiver receiver, IntentFilter filter, boolean isReceiverExported)
    {
        // From API 33, a dynamic receiver must declare whether it is exported. Older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, isReceiverExported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED );
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        super.onPrepareDialog(id, dialog, args);
        // The controller prepares its dialogs after super.
        if (m_logic != null)
            m_logic.prepareDialog(id, dialog, args);
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded()
    {
        // When the controller shows no back-to-login dialog, the feature intro is offered instead.
        if (baseLogic()!= null && !baseLogic().showBackToLoginDialog(this))
        {
            onNoPaperAccountDisclaimerDialogNeeded(baseLogic());
        }
    }

    public void updateHaltedAlertIfNeeded()
    {
        if (m_logic !=null)
            m_logic.refreshHaltedDataDialog();
    }
    public void dismissPageConfigurationDialog(){
        // removeDialog drops the cached dialog, so the next showDialog builds it again through
        // onCreateDialog.
        removeDialog(BaseActivityController.DIALOG_PAGE_CONFIG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Config-menu providers show the page-config dialog instead of an options menu. Returning
        // false keeps the menu hidden.
        if( this instanceof ConfigMenuProvider) {
            showDialog(BaseActivityController.DIALOG_PAGE_CONFIG);
            return false;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onPageConfigMenuClick(View view)
    {
        // The subclass hook runs before the dialog opens.
        beforeThreeDotMenuAction();
        showDialog(BaseActivityController.DIALOG_PAGE_CONFIG);
    }

    public void beforeThreeDotMenuAction() { /* To be overridden */ }

    public void hidePaperDisclaimerDialogIfNeeded()
    {
        if (m_paperAccountDisclaimerDialog != null)
        {
            // Dismissed only while it is showing and once accounts are loaded. The reference is
            // cleared only then.
            if (m_paperAccountDisclaimerDialog.isShowing() && Control.getInstance().isAccountsLoaded())
            {
                m_paperAccountDisclaimerDialog.dismiss();
                m_paperAccountDisclaimerDialog = null;
            }
        }
    }

    public boolean inPortraitNow()
    {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public Activity activity()
    {
        return this;
    }

    public void applyConfigIconVisibility() {
        // The icon shows only for config-menu providers that report items present.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), this instanceof ConfigMenuProvider && ((ConfigMenuProvider) this).configItemsPresent());
    }

    /**
     * @return AbstractNavMenu if it has been initialized
     */
    public AbstractNavMenu navigationDrawer()
    {
        // Null until onCreate creates the controller, and also when the controller has no nav
        // menu.
        return m_logic != null ? m_logic.getNavMenu() : null;
    }
}
