/*
 * Manages an account chooser panel shown above a web-driven child fragment.
 * postOnViewCreatedGuarded builds the chooser into the acc_chooser_panel container.
 * onResumeGuarded wires it, setting the selection and an account listener, once a child fragment
 * exists, and onPauseGuarded removes that listener. The listener goes on the chooser view when
 * changeAccountInApp() is false, or on the global Control instance when it is true. Subclasses
 * narrow the choice through accountAcceptable and accountChooserAllocations, which also drive the
 * initial and supported account values.
 */
package sab.gt.activity.melneno.restapiwebapp.common;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import control.Control;

import java.util.List;

import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.app.R;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import app.shared.util.BaseUIUtil;

public abstract class ContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment<?>> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {
    /**
     * Holder created in setupAccountChooser. It stays null when the chooser is disabled and is
     * cleared in onDestroyViewGuarded, so every use checks it for null.
     */
    private AccountChoicerHolder m_accountChooserAdapter;
    /**
     * Chooser view cached by initAccountChooser for getAccountChoicerView; it is null until the
     * first resume that finds the view.
     */
    private AccountChoicerView m_accountChoicerView;


    /**
     * Filter applied to the inherited initial account; by default any account whose isValid() is
     * true qualifies.
     */
    public boolean accountAcceptable(Account acc) {
        return acc.isValid();
    }

    
    /**
     * Bit mask passed to showAllocations and AllocationDataHolder. The default sets both bits that
     * initialAccountValue tests, 0x80 and 2, giving 0x82.
     */
    public long accountChooserAllocations() {
        return 0x80L | 2L;
    }

    public boolean accountChooserEnabled() {
        return true;
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return m_accountChoicerView;
    }

    private void initAccountChooser() {
        boolean changeAccountInApp = changeAccountInApp();
        Account initValue = initialAccountValue();
        if (m_accountChooserAdapter != null) {
            AccountChoicerView choicerView = m_accountChooserAdapter.getChoicerView();
            if (choicerView != null) {
                choicerView.changeAccount(changeAccountInApp);
                choicerView.selectedAccount(initValue);
                m_accountChooserAdapter.onResume();

                // The chooser-level listener is used only when switching stays local; otherwise
                // the Control listener below is used. onPauseGuarded removes whichever was added,
                // under the same conditions.
                if (changeAccountInApp == false) {
                    choicerView.addAccounListener(accountListener());
                }
                m_accountChoicerView = choicerView;
            } else {
                logger().err(".initAccountChooser can't setup choicer view. View not found");
            }
        }
        if (changeAccountInApp) {
            Control.getInstance().addAccountListener(accountListener());
        }
    }

    @Override
    public Account initialAccountValue() {
        Account superResult = super.initialAccountValue();
        // An inherited account wins only when it is non-null and passes accountAcceptable.
        if (superResult != null && accountAcceptable(superResult)) {
            return superResult;
        }

        // With the default mask 0x82, 0x82 & 0x80 = 0x80 > 0, so GROUP_ALLOCATION is returned and
        // the allocation list is never read. The second branch runs only when a subclass clears
        // bit 0x80 but keeps bit 2. If that list is empty, the inherited value is returned even
        // though it failed the check above.
        long accountChooserAllocation = accountChooserAllocations();
        if ((accountChooserAllocation & 0x80L) > 0) {
            return Account.GROUP_ALLOCATION;
        }
        else if ((accountChooserAllocation & 2L) > 0) {
            List<Account> accList = AllocationDataHolder.getAllocations(2L);
            Account result = !accList.isEmpty() ? accList.get(0) : null;
            if( result!=null){
                return result;
            }
        }
        return superResult;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        // The toggle is available whenever the chooser holder exists and shows content, whatever
        // the inherited rule says.
        return isAccountChooserVisible() || super.isPrivacyModeToggleEnabled();
    }

    private boolean isAccountChooserVisible() {
        return (m_accountChooserAdapter != null && m_accountChooserAdapter.isContentVisible());
    }

    @Override
    public void onAccountUpdated(final Account acc) {
        // Switches to the UI thread because chooser views are touched. The null check runs there,
        // so an update that arrives after onDestroyViewGuarded is dropped.
        runOnUiThread(() -> {
            if (m_accountChooserAdapter == null) {
                return;
            }
            AccountChoicerView choicerView = m_accountChooserAdapter.getChoicerView();
            // Skipping an account that is already selected avoids a needless holder refresh.
            if (choicerView != null && acc.equals(choicerView.selectedAccount()) == false) {
                choicerView.selectedAccount(acc);
                m_accountChooserAdapter.onResume();
            }
        });
    }

    @Override
    public void onDestroyViewGuarded() {
        // Cleared before super so that later callbacks find no stale views.
        m_accountChooserAdapter = null;
        m_accountChoicerView = null;

        super.onDestroyViewGuarded();
    }

    @Override
    public void onPauseGuarded() {
        if(m_accountChooserAdapter != null){
            m_accountChooserAdapter.onPause();
            if (accountChooserEnabled()  && changeAccountInApp() == false) {
                AccountChoicerView choicerView = m_accountChooserAdapter.getChoicerView();
                if (choicerView != null) {
                    choicerView.removeAccounListener(accountListener());
                }
            }
        }
        // Mirrors the Control registration made in initAccountChooser when accounts change
        // app-wide.
        if (changeAccountInApp()) {
            Control.getInstance().removeAccountListener(this.accountListener());
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Chooser wiring waits for the child fragment. Each resume re-registers the listener that
        // the matching pause removed.
        if (m_childFragment != null) {
            initAccountChooser();
        }
    }

    @Override
    public void postOnViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.postOnViewCreatedGuarded(view, savedInstanceState);
        if (accountChooserEnabled()) {
            setupAccountChooser(view);
        }
    }

    public void setupPrivacyMode(boolean isPrivate) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            // Passes true when private; otherwise passes the chooser's visibility. For example,
            // (false, chooser visible) gives true and (false, hidden) gives false.
            baseActivity.setupPrivacyMode((!isPrivate) ? isAccountChooserVisible() : isPrivate);
        }
    }

    
    private void setupAccountChooser(View view) {
        final FrameLayout container = view.findViewById(R.id.acc_chooser_panel);
        AccountChoicerHolder choicerHolder = AccountChoicerHolder.createDefaultHolder(view.getContext());
        AccountChoicerView choicerView = choicerHolder.getChoicerView();
        if (choicerView != null) {
            choicerView.showAllocations(accountChooserAllocations());
            choicerView.respectPrivacyMode(true);
        } else {
            logger().err(".setupAccountChooser can't setup choicer view. View not found");
        }
        ViewGroup.LayoutParams layoutParamsLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The root view is added even when the chooser view was not found, so the panel still
        // holds the holder layout and the watermark toggle below.
        container.addView(choicerHolder.getRootView(), layoutParamsLP);
        View watermark = BaseUIUtil.findTextView(choicerHolder.getRootView(), R.id.watermark_text);
        BaseUIUtil.setVisibleOrGone(watermark, showWaterMark());

        // Stored last; every other handler treats a null holder as a disabled chooser.
        m_accountChooserAdapter = choicerHolder;
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        View rootView = getView();
        AccountChoicerHolder adapter = m_accountChooserAdapter;
        // Needs a created view and a chooser set up in postOnViewCreatedGuarded; otherwise it only
        // logs.
        if (rootView != null && adapter != null) {
            View separator = rootView.findViewById(R.id.acc_chooser_separator);
            adapter.setContentEnabled(show);
            BaseUIUtil.setVisibleOrGone(separator, show);
        } else {
            logger().err(".showOrHideAccountSelector can't show/hide account selector");
        }
    }

    @Override
    public Account supportedAllocation(Account account) {
        List<Account> supportedAllocations = AllocationDataHolder.getAllocations(accountChooserAllocations());
        Account initialValue = initialAccountValue();
        // An account outside the chooser's allocations is replaced by initialAccountValue, or by
        // the inherited choice when that is null. With the default mask, for example, an unlisted
        // account becomes GROUP_ALLOCATION.
        if (supportedAllocations.contains(account) == false) {
            if (initialValue != null) {
                account = initialValue;
            } else {
                account = super.supportedAllocation(account);
            }
        }
        return account;
    }
}
