package app.shared.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import control.Control;
import login.UserCredentials;
import sab.gt.app.R;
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
            host.showDialog(FREE_TRIAL_DIALOG_ID, null);
        }
    }

    /** The demo email changed: the login button follows the new state. */
    public void refreshEmailConfirmation() {
        refreshLoginButtonState();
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

    /** A full email address (one "@" with text on each side). */
    public static boolean isValidEmailInput(String value) {
        return UserCredentials.isEmail(value);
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
