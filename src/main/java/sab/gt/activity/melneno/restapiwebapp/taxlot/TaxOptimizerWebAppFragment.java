/*
 * Tax optimizer web app fragment that puts an account chooser above the web view and picks the
 * account the session starts with. When the subscription is created, it resolves an account from
 * the launch params, the current account or the first allocation. It also chooses between a
 * dropdown, a fixed label or no chooser. The chooser starts disabled, and the WebProcessor
 * re-enables it 1.5 s after a page loads without error, which also resets the close-session dialog
 * state. While a close-session request is pending, back presses are held as DISABLED, and every
 * third one in a row dumps subscription data.
 */
package sab.gt.activity.melneno.restapiwebapp.taxlot;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import app.activity.base.IAccountChooserProvider;
import app.activity.base.ViewState;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.FormattedTextView;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.util.BaseUIUtil;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;

import text.CoreUtils;

import utils.PrivacyModeSnackbar;

import webdriver.WebAppType;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment<TaxOptimizerWebAppSubscription>
        implements IAccountChooserProvider, ConfigMenuProvider {

    /**
     * Bundle keys for the two visibility flags, so a recreated fragment restores them instead of
     * working out the mode again.
     */
    private static final String ACCOUNT_CHOICER_VIEW_VISIBLE_KEY = "account_choicer_visible";
    private static final String ACCOUNT_LABEL_VISIBLE_KEY = "account_label_visible";

    private ViewGroup m_accountChooserContainer;
    private AccountChoicerHolder m_accountChooserAdapter;
    /**
     * Set once in onCreateViewGuarded, from accountChoicerMode on first creation or from saved
     * state afterwards, and read by setAccountChooser. When taken from the mode, at most one of
     * the two is true.
     */
    private boolean m_accountChoicerViewVisible;
    private boolean m_accountLabelVisible;

    /**
     * WebProcessor posts this after a page is ready. It turns the chooser back on and returns the
     * close-session dialog state to INITIAL, so backPressActionForLoadedWebApp reports HIDDEN
     * again.
     */
    private final Runnable m_enableAccountChoicer = () -> {
        AccountChoicerView choicerView = getAccountChoicerView();
        if (choicerView != null) choicerView.setEnabled(true);

        BaseSubscription baseSub = getSubscription();
        if (baseSub instanceof TaxOptimizerWebAppSubscription) {
            TaxOptimizerWebAppSubscription sub = (TaxOptimizerWebAppSubscription) baseSub;
            sub.setCloseSessionDialogState(TaxOptimizerWebAppSubscription.CloseSessionDialogState.INITIAL);
        }
    };

    /**
     * Counts back presses in a row while a close-session request is pending. It resets when the
     * state is anything else, or after a dump.
     */
    private int m_suppressedBacksCount = 0;

    /**
     * Holds the enable task and a main-looper handler, so the delayed re-enable runs on the UI
     * thread.
     */
    public static class WebProcessor extends WebAppProcessor {

        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable enableAccountChoicer;

        public WebProcessor(WebDrivenHostView contextProvider, Runnable enableAccountChoicer) {
            super(contextProvider);
            this.enableAccountChoicer = enableAccountChoicer;
        }

        /**
         * Returns "undefined" when the host or its subscription is missing; otherwise it returns
         * the subscription's loggable form of the URL.
         */
        @Override public String sanitizeUrl(String url) {
            WebDrivenHostView contextProvider = this.contextProvider;
            if (contextProvider == null) return "undefined";
            WebDrivenSubscription subscr = contextProvider.subscription();
            if (subscr == null) return "undefined";
            return subscr.getLoggableUrl(url);
        }

        @Override public String getProcessorName() {
            return "TaxOptimizerWebAppFragment.WebProcessor";
        }

        @Override public void onPageReady(Integer error) {
            // Any pending enable is removed first, so repeated page-ready calls leave at most one
            // scheduled. An error leaves the chooser disabled.
            handler.removeCallbacks(enableAccountChoicer);
            if (error == null) {
                handler.postDelayed(enableAccountChoicer, 1500);
            }
            super.onPageReady(error);
        }
    }

    @Override
    public TaxOptimizerWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        Account account = currentAccount();
        // The allocation group is included only in DROPDOWN mode, the same mode in which the
        // chooser view is shown.
        boolean showAllocationGroup = accountChoicerMode() == AccountChoicerMode.DROPDOWN;
        return new TaxOptimizerWebAppSubscription(key, params, account, showAllocationGroup);
    }

    /**
     * Resolution order: with no accountAllocationId, the current account if it is selectable, else
     * the first entry from getAllocations(2L), else null. With an id, it tries a lookup by id or
     * name, then by account id. For example, an id that matches neither lookup yields null.
     */
    private Account currentAccount() {
        WebAppParams urlData = WebHtmlUtil.getWebAppUrlData(getArguments());
        String accountAllocationId = urlData != null ? urlData.getAccountAllocationId() : null;
        Account account = null;

        if (CoreUtils.isEmpty(accountAllocationId)) {

            Control control = Control.getInstance();
            Account accountFromControl = control.getCurrentAccount();

            if (accountFromControl != null && accountFromControl.isSelectable()) {
                account = accountFromControl;
            } else {

                List<Account> allocationSelections = AllocationDataHolder.getAllocations(2L);
                Account accountFromAllocationGroup = allocationSelections.size() > 0 ? allocationSelections.get(0) : null;

                if (accountFromAllocationGroup != null) {
                    account = accountFromAllocationGroup;
                }
            }
        } else {

            account = AllocationDataHolder.findAccountByIdOrName(accountAllocationId);
            if (account == null) {
                account = AllocationDataHolder.findAccountByAccountId(accountAllocationId);
            }
        }

        return account;
    }

    @Override
    public AccountChoicerMode accountChoicerMode() {

        // For example, with the primary chooser enabled, a non-empty tradeExecId gives LABEL and a
        // missing one gives DROPDOWN. With the primary chooser disabled, the mode is HIDE whatever
        // the params say.
        WebAppParams urlData = WebHtmlUtil.getWebAppUrlData(getArguments());
        boolean showLabel = (urlData != null) && CoreUtils.isNotEmpty(urlData.getTradeExecId());

        if (Control.getInstance().isPrimaryChooserEnabled()) {
            return showLabel ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN;
        }

        return AccountChoicerMode.HIDE;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {

        TaxOptimizerWebAppSubscription subscription = subscription();
        TaxOptimizerWebAppSubscription.CloseSessionDialogState dialogState =
                subscription.getCloseSessionDialogState();

        // Any state other than REQUESTED breaks the streak, so only back-to-back suppressed
        // presses are counted.
        if ( dialogState != TaxOptimizerWebAppSubscription.CloseSessionDialogState.REQUESTED) {
            m_suppressedBacksCount = 0;
        }

        switch (dialogState) {

            case INITIAL:
                return ViewState.HIDDEN;

            case REQUESTED:
                // For example, the first and second presses during a pending request return
                // DISABLED. The third pushes the count to 3, dumps subscription data, resets the
                // count to 0 and still returns DISABLED.
                m_suppressedBacksCount++;
                if (m_suppressedBacksCount > 2) {
                    subscription.dumpData();
                    m_suppressedBacksCount = 0;
                }
                return ViewState.DISABLED;

            // Has no return and falls through, so an allowed exit and any other state both return
            // VISIBLE.
            case EXIT_ALLOWED:
                // no logic to suppress is requested

            default:
                return ViewState.VISIBLE;
        }
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isPlatformFeatureEnabled();
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        // Passing the same runnable lets the processor's postDelayed and removeCallbacks act on
        // one instance across page loads.
        return new WebProcessor(this, m_enableAccountChoicer);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);

        // First creation works the flags out from the mode. After recreation the saved flags are
        // used, so a later change to the primary-chooser setting does not alter a screen that
        // already exists.
        if (savedInstanceState == null) {

            AccountChoicerMode mode = accountChoicerMode();
            m_accountChoicerViewVisible = mode == AccountChoicerMode.DROPDOWN;
            m_accountLabelVisible = mode == AccountChoicerMode.LABEL;

        } else {
            m_accountChoicerViewVisible = savedInstanceState.getBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY);
            m_accountLabelVisible = savedInstanceState.getBoolean(ACCOUNT_LABEL_VISIBLE_KEY);
        }

        // The chooser is built and shown only when accountChoicerContainerVisible() reports the
        // container as visible.
        if (accountChoicerContainerVisible()) {
            setAccountChooser(view);
            showAccountChooserInGUI(true);
        }

        return view;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        if (m_accountChooserAdapter != null) {
            AccountChoicerView view = getAccountChoicerView();
            if (view != null) view.updateAdapter();
        }

        new PrivacyModeSnackbar().showForFragment(this, contentView().findViewById(R.id.web_app_container));
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        outState.putBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY, m_accountChoicerViewVisible);
        outState.putBoolean(ACCOUNT_LABEL_VISIBLE_KEY, m_accountLabelVisible);

        super.onSaveInstanceGuarded(outState);
    }

    public void setAccountChooser(View partsView) {

        // Makes repeat calls harmless: once the holder exists, nothing happens, and no chooser is
        // built without a web view.
        if (m_accountChooserAdapter != null || webView() == null) return;

        m_accountChooserContainer = partsView.findViewById(R.id.account_selector_container);

        m_accountChooserAdapter = AccountChoicerHolder.createHolderWithFlags(
                getContext(), R.layout.account_selector_general, true, true, null, true);

        AccountChoicerView accountChoicerView = m_accountChooserAdapter.getChoicerView();
        if (accountChoicerView != null) {
            accountChoicerView.showAllocations(2L);

            // The chooser starts non-interactive, so the user cannot switch accounts until the web
            // processor's delayed task enables it after a page is ready.
            accountChoicerView.changeAccount(false);
            accountChoicerView.setEnabled(false);

            accountChoicerView.respectPrivacyMode(false);
            accountChoicerView.setVisibility(m_accountChoicerViewVisible ? View.VISIBLE : View.GONE);

            View rootView = m_accountChooserAdapter.getRootView();

            BaseUIUtil.setVisibleOrGone(BaseUIUtil.findTextView(rootView, R.id.watermark_text), showWaterMark());

            FormattedTextView accountLabel = rootView.findViewById(R.id.acc_label);

            // The label text is the subscription's account name, and a null account shows an empty
            // label. The text is left untouched when the subscription is not a
            // TaxOptimizerWebAppSubscription.
            if (m_accountLabelVisible) {
                BaseSubscription subscription = getSubscription();
                if (subscription instanceof TaxOptimizerWebAppSubscription) {
                    Account account = ((TaxOptimizerWebAppSubscription) subscription).getAccount();
                    accountLabel.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                    accountLabel.setText(account != null ? account.getName() : "");
                }
            }

            BaseUIUtil.setVisibleOrGone(accountLabel, m_accountLabelVisible);

            // The inner chooser container is hidden when neither the dropdown nor the label is
            // shown.
            boolean visible = m_accountLabelVisible || m_accountChoicerViewVisible;
            BaseUIUtil.setVisibleOrGone(rootView.findViewById(R.id.account_chooser_container), visible);

            // add chooser view to layout
            m_accountChooserAdapter.addTo(m_accountChooserContainer);

        } else {
            logger().err(".setAccountChooser account chooser can't be initialized");
        }
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        // Stays null until setAccountChooser creates the holder, so callers such as the enable
        // task check for null.
        return m_accountChooserAdapter != null ? m_accountChooserAdapter.getChoicerView() : null;
    }

    @Override
    public void showAccountChooserInGUI(boolean visible) {
        if (activity() != null) {
            // The requested visibility is combined with accountChoicerContainerVisible(), so
            // passing true cannot show a chooser that the mode hides.
            BaseUIUtil.setVisibleOrGone(m_accountChooserContainer, visible && accountChoicerContainerVisible());
        } else
            logger().err(".showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
    }

    @Override
    public String loggerName() {
        return "TaxOptimizerWebAppFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
