/*
 * Runs the first screen of the app: it hosts a startup fragment and drives launch from the numeric
 * state of a shared startup subscription, then routes to login, welcome or a startup-mode handler.
 * preOnCreateGuarded marks the activity as started, onCreateGuarded registers the subscription if
 * none exists, and onResumeGuarded replays the subscription's current state into onStateChange.
 * State 1 posts platform initialisation once; state 2 may show the RTL intro, otherwise it calls
 * continueAppLaunch. The static helpers are also called from other screens and share two static
 * fields, the started flag and the pending REST request timer.
 */
package sab.gt.activity.image;

import app.auth.token.AuthCodeHolder;
import app.client.SubscriptionManager;
import app.config.AppServices;
import app.root.RootActivityHolder;
import app.startup2.AutoLoginHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.activity.base.BaseActivity;
import app.activity.base.Describable;
import sab.gt.app.R;
import sab.gt.impact.welcome.ImpactWelcomeActivity;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.login.LanguageManager;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseTwsPlatform;
import shared.app.RestFeaturesHelper;
import sab.gt.shared.auth.token.AuthRegion;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;
import utils.SettingNames;

public abstract class BaseStartupActivity extends BaseActivity<StartupSubscription> implements Describable {
    /**
     * Upper bound of 3000 ms that the timer in checkRestAbFeatureAndStartImpactWelcome waits for
     * the feature refresh before opening Impact Welcome anyway.
     */
    public static final long REST_AB_FEATURES_LOADING_DELAY = TimeUnit.SECONDS.toMillis(3);
    
    /**
     * Kept in a field so onStateChange posts the same task object to the handler.
     */
    private static final Runnable PLATFORM_INIT_TASK = () -> AppServices.initPlatform(BaseTwsPlatform.PlatformContext.TwsApp);
    
    private Handler m_handler;
    private StartupSubscription m_subscription;
    private static boolean s_started;
    /**
     * Non-null only while the REST wait is pending, so it also works as the "not yet started" flag
     * checked by startImpactWelcomeIfNeeded.
     */
    private static Timer s_restReqTimer;
    
    
    // Finish the current login activity and start welcome
    public static void finishAndStartWelcomeActivity(Context c) {
        // Both flags default to true: the caller is finished and the welcome screen exits the app
        // on back.
        finishAndStartWelcomeActivity(c, true, true);
    }
    
    // Log error when the return of WelcomeController.allowWelcome() is false
    public static void finishAndStartWelcomeActivity(Context c, boolean finishCurrent, boolean destroyOnBack) {
        // Non-Impact builds open Impact Welcome when internal and WelcomeActivity otherwise;
        // Impact builds only log, yet the caller is still finished below when requested.
        if (AllowedFeatures.isNotImpactBuild()) {
            if (AllowedFeatures.isInternalBuild()) {
                ImpactWelcomeActivity.startActivity(c, false);
            } else {
                WelcomeActivity.startWelcomeActivity(c, destroyOnBack);
            }
        } else {
            MessageUtils.logError("finishAndStartWelcomeActivity(...) is called while allowWelcome() is false. " +
                                  "Technically it is possible, but it should not happen with current business logic.");
        }
        
        // The instanceof check lets a non-Activity context be passed; it is then only used to
        // start the next screen.
        if (finishCurrent && c instanceof Activity)
            ((Activity) c).finish();
    }
    
    // Called when the REST AB features request timer fires
    public static void startImpactWelcomeAfterDelay(Context c, boolean finish) {
        startImpactWelcomeIfNeeded(c, finish);
    }
    
    /**
     * Races a timer against the feature refresh: whichever fires first reaches
     * startImpactWelcomeIfNeeded while s_restReqTimer is still set, opens the screen and clears
     * the field, so the later one does nothing.
     */
    private static void checkRestAbFeatureAndStartImpactWelcome(final Context context, final boolean finishCurrent) {
        s_restReqTimer = new Timer();
        s_restReqTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the screen start is handed back to
                // the UI or platform thread.
                BaseUIUtil.runOnUiOrPlatform(() -> {
                    startImpactWelcomeAfterDelay(context, finishCurrent);
                });
            }
        }, REST_AB_FEATURES_LOADING_DELAY);
        
        RestFeaturesHelper.INSTANCE.refreshFeatures(() -> {
            BaseUIUtil.runOnUiOrPlatform(() -> {
                startImpactWelcomeIfNeeded(context, finishCurrent);
            });
        });
    }
    
    public static void continueAppLaunch(Activity startupActivity) {
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        
        // No startup mode means a normal launch, which goes to welcome or login.
        if (null == startupMode) {
            finishAndStartWelcomeOrLogin(startupActivity);
            
        } else {
            switch (startupMode.loginMode()) {
                case LOGIN_REQUIRED:
                    startLoginActivity(startupActivity, true);
                    break;
                case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                    finishAndStartWelcomeActivity(startupActivity);
                    break;
                // Modes that handle an in-app notification still go through welcome or login;
                // other modes run their own flow and the startup activity is finished right after.
                case NO_LOGIN_REQUIRED:
                    if (startupMode.handlesInAppNotification()) {
                        finishAndStartWelcomeOrLogin(startupActivity);
                    } else {
                        startupMode.proceedInMode(startupActivity);
                        startupActivity.finish();
                    }
                    break;
                // Any other login mode leaves the startup activity open with nothing started.
                default:
                    break;
            }
        }
    }
    
    private static Intent createStartLoginIntent(final Activity startupActivity) {
        Class<? extends Activity> loginActivity = AppServices.instance().loginActivityClass();
        Intent intent = new Intent(startupActivity, loginActivity);
        // CLEAR_TOP removes activities above an existing login activity instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    private static void finishAndStartWelcomeOrLogin(Activity startupActivity) {
        // Welcome is shown only while the welcome-screen flag is still false; startLoginImpl and
        // WelcomeActivity's back handling set it to true, so after that this always picks login.
        if (!AppConfig.instance.getRtaoWelcomeScreen() &&
            AllowedFeatures.isNotImpactBuild() &&
            WelcomeActivity.shouldShowWelcome()) {
            finishAndStartWelcomeActivity(startupActivity);
        } else {
            startLoginActivity(startupActivity, true);
        }
    }
    
    private void finishApp() {
        finish();
        // Finishes this screen first, then asks the service to exit the whole app.
        service().exitApp(true);
    }
    
    /*
     * Has the startup activity been started?
     */
    public static boolean isStarted() {
        return s_started;
    }
    
    /*
     * Start Impact Welcome activity
     * finishCurrent - whether the current activity (this activity) should be finished
     */
    private static void startImpactWelcomeAndFinish(Context context, boolean finishCurrent) {
        // Clears the timer field so a later startImpactWelcomeIfNeeded call cannot start the
        // screen a second time.
        ImpactWelcomeActivity.startActivity(context, false);
        s_restReqTimer = null;
        
        if (finishCurrent && context instanceof Activity)
            ((Activity) context).finish();
    }
    
    // Start Impact Welcome activity and finish current activity if the REST request timer is still pending
    private static void startImpactWelcomeIfNeeded(Context context, boolean finishCurrent) {
        // A null timer means the screen was already started or no wait was set up, so a second
        // trigger is ignored.
        if (s_restReqTimer != null) {
            s_restReqTimer.cancel();
            startImpactWelcomeAndFinish(context, finishCurrent);
            s_restReqTimer = null;
        }
    }
    
    /*
     * Start LoginActivity
     * finishCurrent - whether the current activity (this activity) should be finished
     */
    public static void startLoginActivity(Activity context, boolean finishCurrent) {
        // Startup for Impact accounts in DH authentication mode carries an auth code that must go
        // into the login intent; any other startup uses a plain login intent.
        if (zenithAuthStarted()) {
            startLoginWithDhRestAuth(context, finishCurrent);
        } else {
            startLoginImpl(context, finishCurrent, createStartLoginIntent(context));
        }
    }
    
    public static void startLoginActivityAndAuthenticate(Activity startupActivity, boolean finishCurrent,
                                                         String credentials, String token, long tokenTypeFlag) {
        Intent intent = createStartLoginIntent(startupActivity);
        // These extras only add keys; startLoginImpl still adds startup-mode or demo extras on top
        // of them.
        intent.putExtra("sab.gt.paid.auto.login.credentials", credentials);
        intent.putExtra("sab.gt.paid.auto.login.token", token);
        intent.putExtra("sab.gt.paid.auto.login.token.type.flag", tokenTypeFlag);
        startLoginImpl(startupActivity, finishCurrent, intent);
    }
    
    private static void startLoginImpl(final Activity context,
                                       boolean finishCurrent,
                                       final Intent intent) {
        
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        // With a startup mode the caller is always finished, whatever finishCurrent says.
        if (startupMode != null) {
            intent.putExtra("sab.gt.startup-mode.name", startupMode.name());
            AutoLoginHelper.addAutoLoginExtras(startupMode, intent);
            context.startActivity(intent);
            context.finish();
        } else {
            intent.putExtra("sab.gt.form.login.ro", true);
            // Defaults auto-login to true only when no caller set it, so the false set in
            // startLoginWithDhRestAuth is kept.
            if (intent.getExtras() == null || !intent.getExtras().containsKey("sab.gt.paid.auto.login")) {
                intent.putExtra("sab.gt.paid.auto.login", true);
            }
            
            AutoLoginHelper.addDemoLoginExtra(context, intent);
            
            context.startActivity(intent);
            if (finishCurrent) {
                context.finish();
            }
        }
        
        // Runs in both branches, so any route through login stops finishAndStartWelcomeOrLogin
        // from choosing welcome afterwards.
        AppConfig.instance.setRtaoWelcomeScreen(true);
    }
    
    /**
     * Pass the auth code and token type needed for zenith auth into the login intent
     */
    private static void startLoginWithDhRestAuth(final Activity context, final boolean finishCurrent) {
        final Intent intent = createStartLoginIntent(context);
        
        AuthCodeHolder code = AppStartupParamsMgr.getParams().getAuthCode();
        
        AuthRegion region = AuthRegion.findRegion(code);
        // A known region is also stored in the app config; in the fallback branch the config is
        // not changed and only the code sent to login carries the default region.
        if (!region.isNone()) {
            AppConfig.instance.setAuthRegion(region.getRegionCode());
            
        } else {
            // unknown region: fall back to the default one
            String regionCode = AuthRegion.getDefault().getRegionCode();
            MessageUtils.logError(String.format("startLoginWithDhRestAuth unknown region=%s, fallback=%s", code.getRegion(),
                                                regionCode));
            
            // Rebuilds the holder with the same code but the default region, so login receives a
            // region it can handle.
            code = new AuthCodeHolder(code.getCode(), regionCode);
        }
        
        intent.putExtra("sab.gt.paid.auto.login.dh.auth_code", code);
        intent.putExtra("sab.gt.paid.auto.login.token.type.flag", XYZSessionTokenType.ZENITH_KEY.xyzMaskId());
        // Set explicitly so startLoginImpl does not turn on automatic login for this flow.
        intent.putExtra("sab.gt.paid.auto.login", false);
        
        // clear startup params
        AppStartupParamsMgr.clearParams();
        
        // The auth code has already been read above, so clearing the params first does not lose
        // it.
        startLoginImpl(context, finishCurrent, intent);
    }
    
    public static boolean zenithAuthStarted() {
        // Both checks must pass; a DH authentication startup on a non-Impact account takes the
        // plain login path.
        return AllowedFeatures.isImpactAccount()
                && AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION;
    }
    
    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
    
    /*
     * Create a fragment that will be shown.
     * It is usually StartupFragment.
     */
    public abstract Fragment createFragment();
    
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.startupKey;
    }
    
    @Override
    public RootActivityHolder description() {
        return RootActivityHolder.NONE;
    }
    
    /*
     * Retrieve the startup subscription.
     * If it is not located yet, return BaseSubscription.EMPTY.
     */
    @Override
    public BaseSubscription getSubscription() {
        return m_subscription == null ? BaseSubscription.EMPTY : m_subscription;
    }
    
    @Override
    public boolean isHandleStartupMode() {
        return false;
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored until state 2; from then it exits the app. super is never called, so the
        // default back handling never runs here.
        if (m_subscription != null && m_subscription.getStartupState() == 2) {
            finishApp();
        }
    }
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);
        
        // Adds a subscription only when none can be found, so recreation keeps the existing state.
        if (locateSubscription() == null) {
            SubscriptionManager.addSubscription(new StartupSubscription(createSubscriptionKey()));
        }
        
        setContentView(R.layout.single_fragment);
        
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
        }
        
        SettingNames.enableWebViewDebugging();
    }
    
    @Override
    public void onResumeGuarded() {
        // Found before super and on every resume, so each return to the screen replays the current
        // state through onStateChange.
        m_subscription = locateSubscription();
        super.onResumeGuarded();
        
        if (m_subscription != null) onStateChange(m_subscription.getStartupState());
    }
    
    /*
     * State 1 schedules the platform initialization, state 2 continues the app launch.
     */
    public void onStateChange(int currentState) {
        if (currentState == 1) {
            // The handler field stops repeated resumes in state 1 from posting platform
            // initialisation more than once; the task runs 50 ms after it is posted.
            if (m_handler == null) {
                m_handler = new Handler();
                m_handler.postDelayed(PLATFORM_INIT_TASK, 50);
            }
        } else if (currentState == 2) {
            SubscriptionManager.registerKey(createSubscriptionKey());
    
            // The intro is shown once, only to users who are not new and whose Arabic language was
            // chosen automatically; the seen flag is set in both branches, so later launches skip
            // it.
            if (BaseTwsPlatform.getUpgradeState() != BaseTwsPlatform.UpgradeState.NEW_USER &&
                LanguageManager.isArabicAutomatic() &&
                !AppConfig.instance.getRtlFeatureIntroSeen()) {
            
                AppConfig.instance.setRtlFeatureIntroSeen(true);
                // The startup activity is not finished here; the intro screen later calls
                // continueAppLaunch itself.
                RtlFeatureIntroActivity.startNewFeatureActivity(this);
            } else {
                AppConfig.instance.setRtlFeatureIntroSeen(true);
                continueAppLaunch(this);
            }
        }
    }
    
    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Set before super so isStarted already returns true while the rest of creation runs.
        s_started = true;
        super.preOnCreateGuarded(savedInstanceState);
    }
}
