/*
 * Container fragment that holds one web app child fragment and the account selector state it
 * shares with that child. Its AccountSelectorSubscription keeps the selected account, a LiveData
 * flag for the chooser's visibility, and a switch that stops account changes from being passed on.
 * When the view is created, the child is found by its tag or created and added at once; its
 * arguments then get the initial allocation id and the in-app change flag, and the chooser flag is
 * observed for the view's lifetime. An account callback updates the subscription, then the child,
 * then onAccountUpdated. Most other fragment callbacks go to the child when it exists and to the
 * default behaviour otherwise.
 */
package sab.gt.activity.melneno.restapiwebapp.common;

import account.Account;
import account.AccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import app.activity.base.IAccountChooserProvider;
import sab.gt.activity.main.RootContainerActivity;
import app.activity.webdriver.WebDrivenFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.AccountChoicerView;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

import utils.BackPressAction;
import utils.MessageUtils;

public abstract class BaseContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment<?>> extends BaseFragment<BaseContainerForWebAppWithAccountSelector.AccountSelectorSubscription> implements ConfigMenuProvider, RootContainerActivity.RootFragment, IAccountChooserProvider {

    /**
     * Null until onViewCreatedGuarded runs; each method that forwards to it checks for null first,
     * so calls made earlier get the base behaviour, an empty value or nothing.
     */
    protected ChildFragmentType m_childFragment;
    /**
     * The child is added under this tag, and the lookup by it reuses a child that already exists
     * instead of adding a second web app.
     */
    public static final String WEBAPP_FRAGMENT_TAG = "childWebappFragment";

    // This and the accountListener is need to propagate allocations to the nested fragment. In particular to the web fragment.
    private final AccountListener m_accountListener = acc -> {
        // The raw account is first mapped through supportedAllocation, which returns it unchanged
        // unless a subclass overrides it.
        Account account = supportedAllocation(acc);

        AccountSelectorSubscription subs = getSubscription();
        if (subs != null && !subs.accountChangeEnabled) {
            // The page's configure menu is open: the account stays as selected until it closes.
            return;
        }
        // Without a subscription only an error is logged; the child and onAccountUpdated are still
        // told about the account.
        if(subs != null){
            subs.setSelectedAccount(account);
        } else {
            MessageUtils.logError("BaseContainerForWebAppWithAccountSelector.m_accountListener can't set new account due subscription is null");
        }

        if(m_childFragment != null){
            m_childFragment.accountSelected(account);
        }

        onAccountUpdated(account);
    };

    public final AccountListener accountListener(){
        return m_accountListener;
    }

    @Override
    public AccountSelectorSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new AccountSelectorSubscription(key);
    }

    public static class AccountSelectorSubscription extends BaseSubscription {
        public Account selectedAccount;
        /**
         * Starts visible only when Control reports more than one account at the moment the
         * subscription is built.
         */
        public final MutableLiveData<Boolean> accountChooserVisible = new MutableLiveData<>(!Control.getInstance().accounts().isSingleAccount());

        public AccountSelectorSubscription(BaseSubscription.SubscriptionKey key) {
            super(key, true);
        }

        public Account getSelectedAccount(){
            return selectedAccount;
        }

        @Override
        public void onRelease() {
            // not used here.
        }

        @Override
        public void onBindActivity(Activity a) {
            // not used here.
        }

        @Override
        public void onSubscribe() {
            // not used here.
        }

        public final void observeAccountChooser(LifecycleOwner owner, Observer<Boolean> observer){
            accountChooserVisible.observe(owner, observer);
        }

        /** Off while the page's configure menu is open: account changes are not passed on, so the selected account stays. */
        public boolean accountChangeEnabled = true;

        public void setAccountChangeEnabled(boolean enabled) {
            accountChangeEnabled = enabled;
        }

        public void setSelectedAccount(Account account){
            this.selectedAccount = account;
        }

        /**
         * Observers get the value through LiveData.setValue, so this must run on the main thread;
         * a request to show is stored as hidden when Control reports a single account.
         */
        public void setAccountChooserShown(boolean accountChooserFlag){
            // don't cause react if the same
            if(MessageUtils.boolOrDefault(accountChooserVisible.getValue(), accountChooserFlag) == accountChooserFlag){
                return;
            }
            // we may set it visible only if there's more than 1 account. Otherwise it doesn't make sense.
            accountChooserVisible.setValue(accountChooserFlag && !Control.getInstance().accounts().isSingleAccount());
        }

        @Override
        public void onUnbindActivity(Activity t) {
            // not used here.
        }
    }

    @Override
    public void storagePermissionsChanged(boolean enabled) {
        // The child takes the call instead of the base; the base handles it only while no child
        // exists.
        if(m_childFragment != null){
            m_childFragment.storagePermissionsChanged(enabled);
        } else {
            super.storagePermissionsChanged(enabled);
        }
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        // False until a child exists.
        return (m_childFragment != null && m_childFragment.supportsBottomSheetConfigMenu());
    }

    public int layout(){
        // The layout must contain the view with fragmentHolderId, otherwise adding the child has
        // no holder view and the transaction fails.
        return R.layout.imp_dashboard;
    }

    @Override
    public boolean allowThreeDotMenu() {
        if(m_childFragment != null){
            return m_childFragment.allowThreeDotMenu();
        }
        return super.allowThreeDotMenu();
    }

    @Override
    public boolean allowGlobalSearch() {
        if(m_childFragment != null){
            return m_childFragment.allowGlobalSearch();
        }
        return super.allowGlobalSearch();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        if(m_childFragment != null){
            return m_childFragment.allowNotificationsOnToolbar();
        }
        return super.allowNotificationsOnToolbar();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        if(m_childFragment != null){
            return m_childFragment.navigationType(toolbar);
        }
        return super.navigationType(toolbar);
    }

    @Override
    public boolean reconfigureIfNeeded(FragmentActivity t, Bundle savedInstanceState) {
        if(m_childFragment != null){
            return m_childFragment.reconfigureIfNeeded(t, savedInstanceState);
        }
        return super.reconfigureIfNeeded(t, savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        if(m_childFragment != null){
            // With a child, only its answer counts; the interface default applies only before the
            // child exists.
            return m_childFragment.onBackPressed();
        }
        return RootContainerActivity.RootFragment.super.onBackPressed();
    }

    @Override
    public void beforeThreeDotMenuAction() {
        if(m_childFragment != null){
            // Without a child nothing runs, as there is no base call here.
            m_childFragment.beforeThreeDotMenuAction();
        }
    }

    /**
     * Called only when no child carries WEBAPP_FRAGMENT_TAG; the result is added to the holder and
     * then receives the account arguments.
     */
    public abstract ChildFragmentType createChildWebAppFragment();

    public int fragmentHolderId(){
        return R.id.web_app_fragment_holder;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing root view is returned as it is, so the layout is inflated only when rootView
        // has none.
        View v = rootView();
        if(v == null){
            v = inflater.inflate(layout(), container, false);
        }
        return v;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Only ensures the subscription exists; the child and the chooser observer are set up
        // later, when the view is created.
        getOrCreateSubscription();
    }

    /**
     * Hook called last by the account listener, after the subscription and the child have the
     * account; empty by default.
     */
    public void onAccountUpdated(Account account){

    }

    /**
     * Whether the web app may change the account; {@code true} by default.
     */
    public boolean changeAccountInApp(){
        return true;
    }

    public Account initialAccountValue(){
        // The subscription can be missing here, in which case the root account counts as null.
        AccountSelectorSubscription subscription = getSubscription();
        Account rootAccount = subscription != null ? subscription.getSelectedAccount() : null;
        Account currentAccount = Control.getInstance().getCurrentAccount();
        // Example: the selected account is A and Control's current one is B; with
        // changeAccountInApp true the result is B, and with it false the result is A. With no
        // selected account the result is Control's current one, and when both are the same account
        // that account is returned.
        return
            // if we can change the account on the fly let's use the current one
            changeAccountInApp() && currentAccount != rootAccount ? currentAccount
            // otherwise try the root account
            : rootAccount != null ? rootAccount
                // otherwise let's use the current from control
                : currentAccount;
    }

    /**
     * Mapping hook for the account listener; an override can return a different account, while the
     * base returns the input.
     */
    public Account supportedAllocation(Account raw){
        return raw;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Reusing a child still held by the child fragment manager keeps one web app per container
        // after recreation.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(WEBAPP_FRAGMENT_TAG);
        if(fragment != null){
            m_childFragment = (ChildFragmentType) fragment;
        } else {
            m_childFragment = createChildWebAppFragment();
            // creatorActivity is set before the add; commitNowAllowingStateLoss performs the
            // transaction at once and does not fail if the state has already been saved.
            m_childFragment.creatorActivity(getActivity());
            getChildFragmentManager().beginTransaction()
                .add(fragmentHolderId(), m_childFragment, WEBAPP_FRAGMENT_TAG)
                .commitNowAllowingStateLoss();
        }

        // This also runs for a reused child, so its existing arguments are kept and get the
        // current initial account each time the view is created.
        Bundle args = m_childFragment.getArguments();
        if(args == null){
            args = new Bundle();
        }
        Account initialAccount = initialAccountValue();
        // The allocation id is null when no account is known.
        args.putString("account.selected.allocation", initialAccount != null ? initialAccount.allocationId() : null);
        args.putBoolean("account.app.change", changeAccountInApp());
        m_childFragment.setArguments(args);

        // The observer is tied to the view lifecycle owner, so it stops with this view and a new
        // view registers a fresh one; LiveData passes the current value when the observer becomes
        // active, so the chooser gets its starting visibility at once.
        AccountSelectorSubscription subscription = getOrCreateSubscription();

        // set the account chooser visibility
        subscription.observeAccountChooser(getViewLifecycleOwner(), this::showAccountChooserInGUI);

        // Subclass hook that runs after the child, its arguments and the observer are in place.
        postOnViewCreatedGuarded(view, savedInstanceState);
    }

    public void postOnViewCreatedGuarded(View view, Bundle savedInstanceState){

    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity a) {
        if(m_childFragment != null){
            return m_childFragment.onCreateDialog(id, bundle, a);
        }
        return super.onCreateDialog(id, bundle, a);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle){
        if(m_childFragment != null){
            return m_childFragment.onPrepareDialog(id, dialog, bundle);
        }
        return super.onPrepareDialog(id, dialog, bundle);
    }

    @Override
    public View findViewById(int id) {
        // The container's own views are searched first and the child's second, so an id present in
        // both resolves to the container's view.
        View v = super.findViewById(id);
        if(v == null && m_childFragment != null){
            v = m_childFragment.findViewById(id);
        }
        return v;
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(m_childFragment != null){
            m_childFragment.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    @Override
    public boolean isNavigationRoot() {
        if(m_childFragment != null){
            return m_childFragment.isNavigationRoot();
        }
        return RootContainerActivity.RootFragment.super.isNavigationRoot();
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        if(m_childFragment != null){
            return m_childFragment.onNavMenuClick(view);
        }

        return RootContainerActivity.RootFragment.super.onNavMenuClick(view);
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        if(m_childFragment != null){
            return m_childFragment.isPrivacyModeToggleEnabled();
        }

        return RootContainerActivity.RootFragment.super.isPrivacyModeToggleEnabled();
    }

    public void onNewIntent(Intent intent) {
        if(m_childFragment != null){
            m_childFragment.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The base handles the result first; the child then receives the same result as well.
        super.onActivityResultGuarded(requestCode, resultCode, data);

        if(m_childFragment != null){
            m_childFragment.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Always a new list, empty without a child, so callers can add to it without changing the
        // child's list.
        List<PageConfigContext> result = new ArrayList<>();
        List<PageConfigContext> childContext = m_childFragment != null ? m_childFragment.configItemsList() : null;
        if(childContext != null){
            result.addAll(childContext);
        }

        return result;
    }

    @Override
    public boolean configItemsPresent() {
        return m_childFragment != null && m_childFragment.configItemsPresent();
    }

    public ChildFragmentType childWebAppFragment(){
        return m_childFragment;
    }

    public BackPressAction getChildBackPressAction(){
        return m_childFragment != null ? m_childFragment.backPressAction(): BackPressAction.defaultAction();
    }

    public List<String> displayRules(){
        // A RestWebAppFragment child supplies its own rules; any other child falls back to the web
        // app params read from the container's arguments, and without a child or params the result
        // is null.
        if(m_childFragment instanceof RestWebAppFragment){
            return ((RestWebAppFragment<?>) m_childFragment).displayRules();
        }

        if(m_childFragment != null){
            Bundle args = getArguments();
            WebAppParams params = WebHtmlUtil.getWebAppUrlData(args);
            if(params != null){
                return params.getDisplayRules();
            }
        }

        return null;
    }

    @Override
    public String getTitle() {
        // Empty title until the child exists.
        return m_childFragment != null ? m_childFragment.getTitle() : "";
    }

    @Override
    public void creatorActivity(Activity t) {
        super.creatorActivity(t);

        // Passed to a child that already exists; a child created later is given getActivity() when
        // it is created instead.
        if(m_childFragment != null){
            m_childFragment.creatorActivity(t);
        }
    }

    /**
     * Registered as the chooser flag observer, so it is called with each value the subscription's
     * LiveData delivers while the view is alive.
     */
    @Override
    public abstract void showAccountChooserInGUI(boolean show);
    @Override
    public abstract AccountChoicerView getAccountChoicerView();
}
