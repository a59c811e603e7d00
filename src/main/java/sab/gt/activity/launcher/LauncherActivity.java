/*
 * Entry activity that decides, on each launch, whether to forward the user into the startup flow,
 * quit a duplicate run, or stay on a crash-report screen. onCreate always builds the crash layout
 * first through onCreateStable. It then runs onCreateNormal only when TwsApp holds no last error;
 * any throwable from that path is stored as the last error and rendered by showThrowable.
 * onContinue marks the app ready, chooses the next activity and finishes this one. It is reached
 * directly on a regular start, after a successful log upload, or from the continue button. A
 * recent crash or a restored instance state keeps the user on the crash screen, where logs can be
 * uploaded, copied or emailed.
 */
package sab.gt.activity.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.client.Client;
import app.client.TwsPlatform;

import app.startup2.AutoLoginHelper;

import app.strings.UiStrings;

import control.AllowedFeatures;
import control.ConnectionErrorReason;
import control.Control;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import sab.gt.activity.image.BaseStartupActivity;
import sab.gt.activity.image.StartupActivity;
import sab.gt.activity.serviceagreement.ServiceAgreementWarningActivity;
import app.config.AppServices;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.impact.login.ImpactHsbcLoginLogic;
import sab.gt.impact.splash.ImpactSplashActivity;
import app.shared.activity.login.LanguageManager;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.CrashReporter;
import shared.app.FyiNotifications;
import shared.app.LogoutHelper;
import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import session.UserSession;

import text.Logger;

import utils.BaseLogger;
import utils.SimulationState;
import utils.UrlParams;

public class LauncherActivity extends AppCompatActivity {
    /**
     * One day is 86,400,000 ms, the minimum gap allowUploadLogs requires since the last recorded
     * upload.
     */
    private static final long LOG_UPLOAD_TIMEOUT = TimeUnit.DAYS.toMillis(1); // One day

    /**
     * Passed to Uploader.reportCrash as the success callback. Storing the upload time makes
     * allowUploadLogs return false for the next day (unless a simulation runs), and the user then
     * leaves the crash screen.
     */
    private final Runnable UPLOAD_DONE_TASK = () -> {
        AppConfig.instance.setLastLogUpdateDate(System.currentTimeMillis());
        onContinue();
    };
    /**
     * Failure callback for Uploader.reportCrash. The dialog flag is true only when no last error
     * is recorded, and on dismiss the activity continues only in that same case, so a crash that
     * produced this screen keeps the user here.
     */
    private final Runnable UPLOAD_FAILED_TASK = () -> {
        final Dialog dialog = BaseUIUtil.buildSendLogDialogWithFlag(LauncherActivity.this, TwsApp.getInstance().getLastError() == null);
        dialog.setOnDismissListener(di -> {
                    // proceed only if there was no error
                    if (TwsApp.getInstance().getLastError() == null) {
                        onContinue();
                    }
                }
        );
        dialog.show();
    };

    /**
     * These three views are bound in onCreateStable, which onCreate runs before anything that can
     * reach showThrowable, so they are set whenever showThrowable uses them.
     */
    private TextView m_logTV;
    private TextView m_logHintTV;
    private View m_copyAndEmailPanel;

    private final Logger m_logger = new BaseLogger("LauncherActivity");

    /**
     * True when the last upload is more than LOG_UPLOAD_TIMEOUT old, or whenever a simulation is
     * running, regardless of the date.
     */
    private boolean allowUploadLogs() {
        return (AppConfig.instance.getLastLogUpdateDate() < System.currentTimeMillis() - LOG_UPLOAD_TIMEOUT) || SimulationState.isSimulationRunning();
    }

    /**
     * Copies the version line plus logcat; if reading logcat throws, falls back to the displayed
     * stack trace followed by the logcat failure's own trace, so the clipboard is never left
     * without content.
     */
    private void copyToClipboard() {
        final String label = getString(R.string.CRASH_CLIPBOARD_LABEL);

        String text;
        try {
            text = "1.4.831\n\n" +
                    Uploader.readLogcat();
        } catch (final Throwable e) {
            Log.e("aTws", "Uploader.getSystemLog() error", e);
            text = m_logTV.getText().toString() +
                    "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" +
                    Log.getStackTraceString(e);
        }

        final ClipData clip = ClipData.newPlainText(label, text);
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(LauncherActivity.this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
    }

    /**
     * Internal builds go to ImpactSplashActivity with no extras; every other build goes to
     * StartupActivity with the demo-login extra attached by AutoLoginHelper.
     */
    public static Intent getSplashActivityIntent(Activity activity) {
        final Intent intent = new Intent();
        if (AllowedFeatures.isInternalBuild()) {
            intent.setComponent(new ComponentName(activity, ImpactSplashActivity.class));
        } else {
            intent.setComponent(new ComponentName(activity, StartupActivity.class));
            AutoLoginHelper.addDemoLoginExtra(activity, intent);
        }
        return intent;
    }

    /**
     * Without a data URI on the launching intent nothing is stored. Impact-only builds pass the
     * URI and parsed map to extractToken before both are handed to AppStartupParamsMgr.
     */
    private void initAppOpenParams() {
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        if (data != null) {
            Map params = UrlParams.parse(data);
            if (AllowedFeatures.isImpactOnly()) {
                ImpactHsbcLoginLogic.Companion.extractToken(data, params);
            }
            AppStartupParamsMgr.instance().setOpenParams(data, params);
        }
    }

    /**
     * The service agreement screen is chosen only when all four hold: not a mobile build, a CN
     * build, a new-user upgrade state, and the agreement not yet accepted; otherwise the splash or
     * startup intent is used. finish() removes the launcher so back does not return to it.
     */
    private void onContinue() {
        TwsApp.getInstance().setReady(true);
        FyiNotifications.cancelFyiNotifications(this);

        final Intent intent;
        if (!Control.isMobileBuild() &&
                AllowedFeatures.isCnBuild() &&
                TwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER &&
                !AppConfig.instance.getServiceAgreementAccepted()) {
            intent = new Intent(this, ServiceAgreementWarningActivity.class);
            AutoLoginHelper.addDemoLoginExtra(this, intent);
        } else {
            intent = getSplashActivityIntent(this);
        }

        startActivity(intent);
        finish();
    }

    private void onCreateNormal(final Bundle savedInstanceState) {
        final boolean duplicateRun = AutoLoginHelper.isDuplicateRun(this);
        final BaseClient cl = Client.getInstance();
        final UserSession session = cl.userSession();
        boolean canBeConnected = session != null && session.isConnected();
        // Runs before startupMode() is read, so any params from this launch URI are already stored
        // with AppStartupParamsMgr.
        initAppOpenParams();

        //handle startup params
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.startupMode();
        m_logger.log(String.format(".onCreateNormal() state: duplicateRun: %s, canBeConnected:%s, startup mode %s", duplicateRun, canBeConnected, startupMode), true);

        //Logout in case of appropriate state
        if (duplicateRun && canBeConnected && startupMode != null && startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
            AppConfig appConfig = AppConfig.instance;
            boolean currentPaper = appConfig != null && appConfig.getPaperTrading();
            if (startupMode.logoutOnDuplicateRun() ||
                    (startupMode.liveModeRequire() && currentPaper) ||
                    (startupMode.rwModeRequire() && cl.isReadOnly())) {
                LogoutHelper.logout(startupMode.logoutState(), true, ConnectionErrorReason.SILENT);
            }

            finish();
            return;
        }

        // context stays null when no platform instance exists, which the log line below reports as
        // "NOT".
        BaseTwsPlatform.PlatformContext context = null;
        BaseTwsPlatform platform = TwsPlatform.getInstance();
        if (null != platform) {
            context = platform.platformContext();
        }
        // A null bundle means a fresh creation rather than a recreation such as a rotation.
        boolean firstStart = savedInstanceState == null;
        boolean startupStarted = BaseStartupActivity.isStarted();

        m_logger.log(String.format(".onCreateNormal() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s", startupStarted, (context != null) ? ((context == BaseTwsPlatform.PlatformContext.TwsApp) ? "by TwsApp" : "by Push Service") : "NOT", firstStart), true);

        BaseUIUtil.forcePortraitIfPhone(this);

        //Try to detect duplicate run
        final Intent intentData = getIntent();
        m_logger.debug(".onCreateNormal() intent Data: " + intentData.getData());

        // Duplicate runs not handled above end here. The demo login time is recorded, and the
        // full-access login screen opens with the original extras only if the client has a
        // full-auth login pending or the relogin extra is true.
        if (duplicateRun) {
            m_logger.err(".onCreateNormal() Duplicate task run detected exiting..");
            AutoLoginHelper.markDemoLoginTime(getIntent());
            // the full access login that a read-only session asks for (RoRwSwitchLogic: a screen's start left pending,
            // startFullAuthRelogin)
            if (cl.isFullAuthPending() || intentData.getBooleanExtra("sab.gt.app.auto.approval.relogin", false)) {
                startActivity(new Intent(this, AppServices.activityRegistry().fullAccessLoginClass()).putExtras(intentData));
            }
            finish();
            return;
        }

        // First launcher creation on an already instantiated platform
        if (firstStart && context == BaseTwsPlatform.PlatformContext.TwsApp && !BaseStartupActivity.zenithAuthStarted()) {
            m_logger.warning(".onCreateNormal() First LauncherActivity creating on instantiated TwsPlatform");
            if (startupStarted) {
                m_logger.warning(".onCreateNormal() Startup activity was already started - need to restart the process");
                platform.prepareRestart(true);
                CrashReporter.restartAppIfCrashed(true);
            }
            finish();
            return;
        }

        Client.getInstance();

        if (Control.isDemoMode()) {
            ((TwsToolbar) findViewById(R.id.twsToolbar0)).setTitleText("Probability Lab");
        }

        // onSaveInstanceState always stores true, so any restored instance reads true and the
        // activity stays on the crash screen instead of forwarding again.
        final boolean bRotate = savedInstanceState != null ? savedInstanceState.getBoolean("sab.gt.launcher.crash.stay_on_rotate", false) : false;

        // On a recent crash or a restore the crash layout stays up and waits for a button press;
        // otherwise onContinue forwards at once.
        if (CrashReporter.crashedRecently() || bRotate) {
            m_logger.debug(".onCreateNormal() Crash report found ! Requesting upload ...");
        } else {
            m_logger.debug(".onCreateNormal() Starting in regular manner");
            onContinue();
        }
    }

    /**
     * Theme failures are logged and swallowed so the crash layout can still be shown. The theme is
     * applied only when AppConfig exists, and setContentView must run before any of the view
     * lookups below.
     */
    private void onCreateStable() {
        if (AppConfig.instance != null) {
            try {
                setTheme(ThemeUtils.getThemeVariant(this));
                ThemeUtils.applyThemeStyles(this.getTheme());
            } catch (Throwable th) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", th);
            }
        }

        LanguageManager.onFirstActivity(this.getApplicationContext());

        setContentView(R.layout.launcher);
        // Personalize message
        BaseUIUtil.findActivityViewAndConsume(this, R.id.crashNoticeTextView, (Consumer<TextView>) view -> view.setText(UiStrings.expandArgs(getString(R.string.CRASH_NOTIFICATION), "${mobileTws}")));
        // Continue leaves the crash screen without uploading, yet still shows the upload toast.
        BaseUIUtil.findActivityViewAndConsume(this, R.id.continueButton, (Consumer<View>) view -> view.setOnClickListener((v) -> {
            onContinue();
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
        }));
        // When an upload is not allowed, both the button and its question text are hidden instead
        // of being wired.
        BaseUIUtil.findActivityViewAndConsume(this, R.id.uploadButton, (Consumer<View>) view -> {
            if (allowUploadLogs()) {
                view.setOnClickListener((v) -> {
                    onUploadContinue();
                    Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
                });
            } else {
                BaseUIUtil.setVisibleOrGone(view, false);
                BaseUIUtil.setVisibleOrGone(findViewById(R.id.uploadQuestionText), false);
            }
        });
        BaseUIUtil.findActivityViewAndConsume(this, R.id.askToUpdateTextView, (Consumer<TextView>) view -> view.setText(allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD));

        m_copyAndEmailPanel = findViewById(R.id.copyAndEmailPanel);
        m_logHintTV = (TextView) findViewById(R.id.logHintTextView);
        m_logTV = (TextView) findViewById(R.id.logContentTextView);
    }

    /**
     * Only exceptions thrown synchronously by reportCrash are caught here and shown on the crash
     * screen; results that arrive later go through UPLOAD_DONE_TASK or UPLOAD_FAILED_TASK.
     */
    private void onUploadContinue() {
        try {
            Uploader.reportCrash(this, UPLOAD_DONE_TASK, UPLOAD_FAILED_TASK);
        } catch (final Throwable e) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", e);
            showThrowable(e);
        }
    }

    /**
     * Builds the recipient from the ${companyEmail} template and puts the version in the subject.
     * The body is logcat, or the displayed trace plus the logcat error; any failure, including in
     * sending, is logged and dropped.
     */
    private void sendViaEmail() {
        try {
            final String to = UiStrings.getTemplate("${companyEmail}");
            final String subject = "Error report on Android " + UiStrings.getTemplate("${mobileTws}") + " 1.4.831" + BaseUIUtil.getEmptyString();

            String text;
            try {
                text = Uploader.readLogcat();
            } catch (final Throwable evt) {
                android.util.Log.e("aTws", "Uploader.getSystemLog() error", evt);
                text = m_logTV.getText().toString() +
                        "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" +
                        Log.getStackTraceString(evt);
            }
            BaseUIUtil.sendEmail(this, to, subject, text, null);
        } catch (final Throwable evt) {
            android.util.Log.e("aTws", "Uploader.sendViaEmail() is failed", evt);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The platform hook runs after the default back handling, which finishes the activity.
        BaseTwsPlatform.onLauncherBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateStable();

        // An error recorded before this activity was created skips the normal path entirely and
        // goes straight to showThrowable.
        Throwable unhandledError = TwsApp.getInstance().getLastError();
        try {
            if (null == unhandledError) {
                onCreateNormal(savedInstanceState);
            }
        } catch (Throwable t) {
            // Saving the error in TwsApp also makes the upload-failure dialog keep the user on
            // this screen after dismissal.
            unhandledError = t;
            TwsApp.getInstance().setLastError(t);
            Log.e("aTws", "LauncherActivity.onCreate() error", t);
        }
        if (null != unhandledError) {
            showThrowable(unhandledError);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Id 10 is answered with Uploader's progress dialog; every other id falls back to the
        // default handling.
        if (id == 10) {
            return Uploader.createProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super so it lands in the saved bundle that onCreateNormal reads back as
        // bRotate.
        outState.putBoolean("sab.gt.launcher.crash.stay_on_rotate", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires onCreateStable to have run, since it dereferences the panel and text views bound
     * there. Invalid-data-state errors get a storage hint instead of the upload prompt.
     */
    public void showThrowable(Throwable unhandledError) {
        m_logger.err(".showThrowable() allowUpload: " + allowUploadLogs());
        // Set proper message in case of crash with supportability issue
        BaseUIUtil.findActivityViewAndConsume(this, R.id.askToUpdateTextView, (Consumer<TextView>) view -> view.setText((unhandledError instanceof TwsApp.InvalidDataStateException) ? R.string.INVALID_DEVICE_STORAGE_STATE_HINT :
                        allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD));
        m_copyAndEmailPanel.setVisibility(View.VISIBLE);
        BaseUIUtil.findActivityViewAndConsume(this, R.id.copyButton, (Consumer<View>) view -> view.setOnClickListener((v) -> copyToClipboard()));
        BaseUIUtil.findActivityViewAndConsume(this, R.id.emailButton, (Consumer<View>) view -> view.setOnClickListener((v) -> sendViaEmail()));

        String hint = getString(R.string.CRASH_SELECT_LOG);
        final String to = UiStrings.getTemplate("${companyEmail}");
        // Example: for "Mail ${companyEmail} now" start is 5; the 15-character placeholder is
        // replaced by the address, and the clickable span covers 5 to 5 plus the address length.
        // If the placeholder is absent, the plain hint is used with no link.
        final int start = hint.indexOf("${companyEmail}");
        CharSequence formattedHint = hint;
        if (start > -1) {
            hint = hint.substring(0, start) + to + hint.substring(start + "${companyEmail}".length());
            final Spannable spanHint = new SpannableString(hint);
            final ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    sendViaEmail();
                }
            };
            // EXCLUSIVE_INCLUSIVE extends the span over text inserted at its end but not at its
            // start.
            spanHint.setSpan(span, start, start + to.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            formattedHint = spanHint;
        }

        m_logHintTV.setText(formattedHint);
        m_logHintTV.setVisibility(View.VISIBLE);

        // The full stack trace is shown with the same version line that copyToClipboard prepends.
        final String logText = Log.getStackTraceString(unhandledError);

        m_logTV.setText("1.4.831\n\n" + logText);
        m_logTV.setVisibility(View.VISIBLE);

        //added for easy crash test
        try {
            AppConfig appConfig = AppConfig.instance;
            // The checkbox appears only when crash-on-init is already on, starts checked, and
            // writes every toggle back to AppConfig; any failure here is logged so the crash
            // details above stay visible.
            if (appConfig != null && appConfig.getCrashOnInit()) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.simulateCrashOnInit);
                checkBox.setChecked(true);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener((views, b) -> AppConfig.instance.setCrashOnInit(b));
            }
        } catch (Throwable th) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", th);
        }
    }
}
