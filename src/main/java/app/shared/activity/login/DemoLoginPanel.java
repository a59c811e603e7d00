package app.shared.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import dsa.shared.auth.ADsaManager;
import control.Control;
import res.StringIds2;
import res.ViewIds;
import sab.gt.app.R;
import shared.app.BaseClient;
import text.CoreUtils;

/**
 * Login logic of the main login screen: user name and password login, the paper trading FAQ link and
 * the demo (free trial) account entry points.
 */
public class DemoLoginPanel extends BaseLoginLogic {

    /** Dialog id of the sign-up offer (the retry dialog whose action opens the sign-up page). */
    private static final int FREE_TRIAL_DIALOG_ID = 100;

    private final View m_paperFaqButton;
    private final View m_paperFaqDivider;

    public DemoLoginPanel(LoginScreen host, int paperFaqButtonId, int paperFaqDividerId) {
        super(host, R.string.LOGIN, 0);
        m_paperFaqButton = host.findViewById(paperFaqButtonId);
        m_paperFaqDivider = host.findViewById(paperFaqDividerId);
        if (m_paperFaqButton != null) {
            m_paperFaqButton.setOnClickListener(v -> showPaperTradingLink());
        }
        refreshPaperFaq();
    }

    @Override
    public void onLoginClicked(View view) {
        host.startLogin();
    }

    @Override
    public void refreshLoginButtonState() {
        super.refreshLoginButtonState();
        refreshPaperFaq();
    }

    /** The paper trading FAQ link and its divider follow the paper trading chooser. */
    private void refreshPaperFaq() {
        boolean visible = isPaperTradingVisible();
        BaseUIUtil.setVisibleOrGone(m_paperFaqButton, visible);
        BaseUIUtil.setVisibleOrGone(m_paperFaqDivider, visible);
    }

    /** Offers the free trial sign-up once, on the screens that show the free trial banner. */
    public void showFreeTrialDialog() {
        AppConfig config = AppConfig.instance;
        if (shouldShowFreeTrialBanner() && !config.getRegisterFreeTrialAccountDialogShown()) {
            config.setRegisterFreeTrialAccountDialogShown(true);
            host.getActivity().showDialog(FREE_TRIAL_DIALOG_ID, null);
        }
    }

    /**
     * The key app (DSA) ads panel under the login form: shown on a fresh login screen (no saved
     * state, no auto login running, the intent did not switch it off) while ADsaManager still allows
     * it on login; its dismiss button hides it and stops it for good, as on the auth screen.
     */
    public void updateDsaAds(boolean autoLoginInProgress, Bundle savedState, Intent intent) {
        View container = host.findViewById(ViewIds.dsaAdsContainer);
        if (container == null) {
            return;
        }
        boolean show = !autoLoginInProgress && savedState == null
                && (intent == null || intent.getBooleanExtra("show.dsa.ads", true))
                && ADsaManager.canShowDsaAdsOnLogin();
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        TextView instruction = host.findViewById(ViewIds.dsaInstruction);
        if (instruction != null) {
            instruction.setText(AndroidResources.getStringWithArgs(StringIds2.dsaInstruction, "${keyApp}"));
        }
        View dismiss = host.findViewById(ViewIds.dsaAdsDismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(v -> {
                container.setVisibility(View.GONE);
                if (intent != null) {
                    intent.putExtra("show.dsa.ads", false);
                }
                ADsaManager.disableDsaAds();
            });
        }
    }

    /**
     * The SSL switch of the login form is the secure-connect login option (USE_NS_SECURE_CONNECT):
     * shown where the login options show it (demo mode), checked from the stored option and
     * writing it back on change.
     */
    public void setupSslSwitch() {
        CompoundButton sslSwitch = host.findViewById(R.id.ssl_switch);
        if (sslSwitch == null) {
            return;
        }
        BaseUIUtil.setVisibleOrGone(sslSwitch, BaseClient.isDemoMode());
        sslSwitch.setOnCheckedChangeListener(null);
        sslSwitch.setChecked(AppConfig.instance.getUseNsSecureConnect());
        sslSwitch.setOnCheckedChangeListener((button, checked) -> AppConfig.instance.setUseNsSecureConnect(checked));
    }

    /**
     * The remember me box is the stored "save user name" setting that initUsername reads: checked
     * from it, and a change is stored at once.
     */
    public void refreshRememberMe() {
        CompoundButton rememberMe = host.findViewById(R.id.remember_me);
        if (rememberMe == null) {
            return;
        }
        rememberMe.setOnCheckedChangeListener(null);
        rememberMe.setChecked(AppConfig.instance.getSaveUsername());
        rememberMe.setOnCheckedChangeListener((button, checked) -> AppConfig.instance.setSaveUsername(checked));
    }

    public boolean handleDialogAction(int dialogId, Dialog dialog, Bundle args) {
        return DemoLoginLogic.handleDialogAction(dialogId, dialog, args);
    }

    /** Arguments of the demo email dialog: the password is asked when the demo needs one. */
    public static Bundle createDemoEmailArgs() {
        Bundle args = new Bundle();
        DemoLoginPopupDialog.DemoLoginType type = MiscUrlStorage.isDemoPassword()
                ? DemoLoginPopupDialog.DemoLoginType.EMAIL_AND_PWD
                : DemoLoginPopupDialog.DemoLoginType.EMAIL_ONLY;
        args.putString("sab.gt.demo.user.email.login.type", type.name());
        return args;
    }

    /** Quick test of a typed value: text with an "@". */
    public static boolean looksLikeEmail(String value) {
        return CoreUtils.isNotEmpty(value) && value.contains("@");
    }

    /** Sign up is offered outside the CN build, on mobile builds only when a sign-up page is set. */
    public static boolean isDemoRegisterAllowed(boolean isCnBuild, boolean isMobileBuild) {
        return !isCnBuild && (!isMobileBuild || CoreUtils.hasContent(MiscUrlStorage.getSignUpUrl()));
    }

    /** A started application blocks a new registration (the continue application link is shown instead). */
    public static boolean isDemoRegisterBlocked() {
        return CoreUtils.hasContent(MiscUrlStorage.getContinueApplicationUrl());
    }

    /** The free trial banner: mobile builds outside CN whose demo account is offered. */
    public static boolean canShowFreeTrialBanner(boolean isCnBuild, boolean isMobileBuild) {
        return !isCnBuild && isMobileBuild && MiscUrlStorage.isDemoAccount();
    }

    public static boolean shouldShowFreeTrialBanner() {
        return canShowFreeTrialBanner(AllowedFeatures.isCnBuild(), Control.isMobileBuild());
    }
}
