/*
 * Base for web-app containers where account switching happens inside the app. It returns no
 * AccountChoicerView and instead builds an AccountChooserPresenter for each toolbar of the host
 * activity. The presenter list is rebuilt on every resume, after the old presenters are
 * unregistered, and it is emptied again on destroy. showAccountChooserInGUI acts on whatever
 * presenters the last resume created. changeAccountInApp is final and returns true, so the account
 * listener is added on every resume and removed on destroy.
 */
package sab.gt.impact.lens;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragmentActivity;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import app.shared.account.chooser.AccountChooserPresenter;
import app.shared.account.chooser.AccountSheetController;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.AccountChoicerView;
import app.shared.web.WebPageFlag;

public abstract class ImpactContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment<?>>
        extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {

    /**
     * Holds the presenters created by the latest onResumeGuarded; the list is empty before the
     * first resume and after onDestroy.
     */
    private final List<AccountSheetController> m_accountSpinnerHolderList = new ArrayList<>();

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return null;
    }

    @Override
    public final boolean changeAccountInApp() {
        return true;
    }

    @Override
    public void showAccountChooserInGUI(boolean showAccountChooser) {
        // Before the first resume the list is empty, so this call changes nothing; a later resume
        // builds new presenters that do not carry this setting.
        for (AccountSheetController holder : m_accountSpinnerHolderList) {
            holder.setSuppressed(!showAccountChooser);
            holder.updateHeaderVisibility();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Each old presenter is unregistered before the list is cleared, so presenters from an
        // earlier resume do not stay registered after they are dropped.
        for (AccountSheetController holder : m_accountSpinnerHolderList) {
            holder.unregisterListener();
        }
        m_accountSpinnerHolderList.clear();
        BaseActivity<?> activity = getBaseActivity();

        for (TwsToolbar twsToolbar : activity.getTwsToolbars()) {
            // The last argument is the inverse of accountChooserRespectPrivacyMode().
            m_accountSpinnerHolderList.add(new AccountChooserPresenter(
                    activity,
                    twsToolbar,
                    displayRules(),
                    !accountChooserRespectPrivacyMode()));
        }

        if (changeAccountInApp()) {
            Control.getInstance().addAccountListener(accountListener());
        }
    }

    @Override
    public void onDestroy() {
        if (changeAccountInApp()) {
            Control.getInstance().removeAccountListener(accountListener());
        }

        super.onDestroy();

        for (AccountSheetController holder : m_accountSpinnerHolderList) {
            holder.unregisterListener();
        }
        m_accountSpinnerHolderList.clear();
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        // The ALPHA toolbar is used only when the display rules carry just the ignore-safe-area
        // flag; otherwise the base behavior applies.
        return (WebPageFlag.hasIgnoreSafeAreaOnly(displayRules()))
                ? BaseFragmentActivity.ToolbarBehavior.ALPHA
                : super.toolbarBehavior();
    }
}
