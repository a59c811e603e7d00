/*
 * Shows the account screen as a ViewPager2 of account tables with tabs, an account selector and a
 * sub-allocation selector. onViewCreatedGuarded builds the pager adapter from the subscription's
 * account data, restores the tab saved in AppConfig and wires the listeners. After that,
 * accountAdapter() resolves to the table of the pager's current page, so the table-based methods
 * need the view created first. The subscription tracks the selected page and the sub-allocation
 * name. onDestroy dismisses any open Switch To dialog and detaches the data-type listener.
 */
package app.activity.account;

import account.Account;
import account.AccountListener;
import account.AllocationDataHolder;

import accountdata.AccountDataTypes;
import accountdata.AccountPage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager2.widget.ViewPager2;

import app.activity.base.BaseActivity;

import app.client.Client;

import app.compat.AndroidResources;

import app.root.UiHelper;

import app.shared.activity.base.BaseSubscription;

import app.shared.persistent.AppConfig;

import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.SubAllocationChooserView;
import app.shared.ui.component.ToggleGroup;

import app.shared.ui.table.TableAdapter;
import app.shared.ui.table.TableController;

import app.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import compliance.AccountData;
import compliance.AccountTable;
import compliance.WatermarkOverlay;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.PageConfigContext;

import shared.app.BaseTwsPlatform;

import sab.gt.ui.table.TableListFragment;

import ssoserver.SsoAction;

import sso.AssoAuthenticator;

import text.CoreUtils;

import utils.StringVector;
import utils.TwsLocalBroadcastObserver;

public class AccountFragment extends TableListFragment<AccountSubscription> implements ToggleGroup.ToggleGroupHost,
        RootContainerActivity.RootFragment {

    /**
     * Reacts only to data-type changes. It looks up the watermark overlay of the current table
     * and, if there is one, posts a disclaimer update to the UI thread using the subscription's
     * current data type and the given flag; it is registered in onViewCreatedGuarded and removed
     * in onDestroy.
     */
    private final AccountDataTypes.AccountDataTypeListener m_accountDataTypeChangeListener = new AccountDataTypes.AccountDataTypeListener() {
        @Override
        public void onPageChanged(AccountPage page) {
        }
        @Override
        public void onAccountDataTypeChanged(boolean isDNWaccount) {
            final WatermarkOverlay overlay = accountAdapterOf(AccountFragment.this).getPendingAccountView();
            if (overlay != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlay.updateDisclaimer(getSubscription().getAccountData().getDataType(), isDNWaccount);
                    }
                });
            }
        }
    };

    /**
     * Created in onViewCreatedGuarded; supplies tables, page titles and account data, and
     * createSubscription reads it, so a subscription can only be built once it exists.
     */
    private AccountPagerAdapter m_pageAdapter;
    private ViewPager2 m_viewPager;
    private AccountChoicerHolder m_accountChooser;
    private AccountChoicerHolder m_subAllocationChooser;
    private List<PageConfigContext> m_pageConfigContexts;
    /**
     * Time in milliseconds of the last Manage browser launch; it starts at zero, so the first tap
     * always opens.
     */
    private long m_lastTimeOpenBrowser;
    /**
     * Open Switch To dialog, kept so the pick handler and onDestroy can dismiss it; null when none
     * is showing.
     */
    private Dialog m_switchToDialog;


    @Override
    public TableAdapter adapter() {
        return accountAdapter();
    }

    @Override
    public void bindTable() {
        bindTable(getList(), adapter());
    }

    /**
     * The list view is not used; binding only reloads the current table.
     */
    @Override
    public void bindTable(ListView listView, TableController adapter) {
        adapter.reload();
    }

    @Override
    public AccountSubscription createSubscription(BaseSubscription.SubscriptionKey id, Object... context) {
        return new AccountSubscription(id, m_pageAdapter.getAccount());
    }

    @Override
    public void onToggle(Object t) {
        // The toggle values are the pages' ids.
        AccountPage page = findById((String) t);

        // The page looked up just above is null when no page has that id. The listener runs first
        // with false, so the current overlay's disclaimer is refreshed before the subscription
        // switches pages.
        m_accountDataTypeChangeListener.onAccountDataTypeChanged(false);
        getSubscription().setSelectedPage(page);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = rootView();

        // Reuses the existing root view when there is one, and inflates account_fl otherwise.
        if (null == v) {
            v = inflater.inflate(R.layout.account_fl, container, false);
        }

        return v;
    }

    @Override
    public void onViewCreatedGuarded(final View view, Bundle savedInstanceState) {
        final AccountSubscription s = locateSubscription();
        // Account data is null when no subscription exists yet and is passed to the pager adapter
        // as is.
        final AccountData d = null != s ? s.getAccountData() : null;

        m_viewPager = view.findViewById(R.id.viewPager);
        m_pageAdapter = new AccountPagerAdapter(this, view, d);

        m_pageAdapter.attachPager(m_viewPager);

        TabLayout tabs = rootView().findViewById(R.id.tabLayout);
        TabLayoutMediator mediator = new TabLayoutMediator(tabs, m_viewPager, (tab, position) ->
                tab.setText(m_pageAdapter.getPageTitle(position)));

        mediator.attach();

        // Must follow the adapter attach, since the cached tab name is resolved through the
        // adapter.
        setCurrentPage();

        final AccountData accountData = m_pageAdapter.getAccount();
        m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the page id so setCurrentPage can reopen the same tab next time.
                AppConfig.instance.setAccountTabName(pageAdapterOf(AccountFragment.this).getPage(position).getId());

                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });

        m_accountChooser = AccountChoicerHolder.createHolderDefaults(getContext(), true, !displayAccLabelForSingleUser());

        ViewGroup container = (ViewGroup) rootView().findViewById(R.id.account_selector_container);
        m_accountChooser.addTo(container);

        m_subAllocationChooser = AccountChoicerHolder.createHolderWithFlags(getContext(),
                R.layout.suballocation_selector, false, true, null, true);
        container = (ViewGroup) rootView().findViewById(R.id.subAllocation_selector_container);
        m_subAllocationChooser.addTo(container);

        // Registered on the adapter's account data, the same object onDestroy detaches it from.
        accountData.addAccountDataTypeListener(m_accountDataTypeChangeListener);

        // Comes after the pager adapter exists because createSubscription reads the adapter's
        // account.
        getOrCreateSubscription();

        LifecycleOwner lco = getViewLifecycleOwner();

        // Added to the view's lifecycle owner rather than the fragment's, so the observer follows
        // this view's lifecycle.
        lco.getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.SCROLL_UP_ACTION"), (context, intent) -> {
            ListView listView = view.findViewById(listId());

            // When the list is absent from the view, the broadcast is ignored.
            if (null != listView) {
                listView.smoothScrollToPosition(-10);
            }

            return Unit.INSTANCE;
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != m_switchToDialog) {
            m_switchToDialog.dismiss();
            m_switchToDialog = null;
        }

        // Null when the view was never created; otherwise the listener is detached and every table
        // refreshed.
        if (null != m_pageAdapter) {
            m_pageAdapter.getAccount().removeAccountDataTypeListener(m_accountDataTypeChangeListener);
            m_pageAdapter.refreshAllTables();
        }
    }

    /**
     * These static accessors let anonymous listeners reach the adapter and the current table
     * through the outer fragment.
     */
    public static AccountPagerAdapter pageAdapterOf(AccountFragment fragment) {
        return fragment.m_pageAdapter;
    }

    public static AccountTable accountAdapterOf(AccountFragment fragment) {
        return fragment.accountAdapter();
    }

    /**
     * The result follows the selected tab. Both fields must already be set by
     * onViewCreatedGuarded.
     */
    private AccountTable accountAdapter() {
        return m_pageAdapter.getTable(m_viewPager.getCurrentItem());
    }

    /**
     * True only when the cache manager is active and the holder has a single account, and
     * additionally there are only model sub-accounts, a single account with default, or child
     * accounts under the current account.
     */
    private static boolean displayAccLabelForSingleUser() {
        Control cntrl = Control.getInstance();
        AllocationDataHolder adh = Control.getInstance().getAllocationHolder();
        return (cntrl.getCacheManager().isActive() &&
        adh.isSingleAccount() && (adh.hasOnlyModelSubAccounts()
            || adh.hasSingleAccountWithDefault() || adh.hasChildAccounts(cntrl.getCurrentAccount())));
    }

    /**
     * Linear scan of AccountPage.PAGES by id; returns null when nothing matches.
     */
    private static AccountPage findById(String id) {
        for (AccountPage ap : AccountPage.PAGES) {
            if (ap.getId().equals(id)) {
                return ap;
            }
        }

        return null;
    }

    private void setCurrentPage() {
        String cachedName = AppConfig.instance.getAccountTabName();

        // A blank cached name, or one the adapter does not know (index -1), leaves the pager on
        // its default item; a known tab is selected without animation.
        if (CoreUtils.isNotBlank(cachedName)) {
                int cachedIndex = m_pageAdapter.indexOfPage(cachedName);

                if (cachedIndex != -1) {
                    m_viewPager.setCurrentItem(cachedIndex, false);
                }
            }
    }

    @Override
    public void onPauseGuarded() {
        // Both choosers are created in onViewCreatedGuarded, so they can still be null here.
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        if (m_subAllocationChooser != null) {
            m_subAllocationChooser.onPause();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        if (m_subAllocationChooser != null) {
            m_subAllocationChooser.onResume();
        }
        super.onResumeGuarded();
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.ACCOUNT);
    }

    @Override
    public Context context() {
        return getContext();
    }

    @Override
    public boolean supportsWideScreen() {
        return false;
    }

    @Override
    public int listId() {
        return R.id.account_list;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Only dialog id 82 is handled; any other id returns false and gets no menu update.
        if (id != 82) {
            return false;
        }

        final ConfigMenuCallback pd = (ConfigMenuCallback) dialog;
        final List<Pair<String, Boolean>> items = new ArrayList<>();
        // Item order is fixed. Manage comes first, paired with the logged-in state, and Switch To
        // comes second, paired with whether the current table's filter has more than one entry.
        items.add(new Pair<>(AndroidResources.getString(R.string.MANAGE), Client.getInstance().isLoggedIn())); // index 0
        items.add(new Pair<>(AndroidResources.getString(R.string.SWITCH_TO),
                accountAdapter().getModel().getFilter().size() > 1) // index 1
        );
        pd.onMenuItemsChanged(items);

        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The list is built once and cached, so later calls return the same list. If the activity
        // is not a BaseActivity on the first call, the empty list is the one that stays cached.
        if (m_pageConfigContexts == null) {
            m_pageConfigContexts = new ArrayList<>();

            final FragmentActivity fa = getActivity();
            if (!(fa instanceof BaseActivity)) {
                return m_pageConfigContexts;
            }
            final BaseActivity activity = (BaseActivity) fa;

            // Manage is left out when isCnBuild() is true.
            if (!AllowedFeatures.isCnBuild()) {
                final Runnable action = () -> {
                    long time = System.currentTimeMillis();
                    // Ignores repeat taps within three seconds. Example: after a launch at 10000
                    // ms, a tap at 12000 is ignored (10000 < 9000 is false), and a tap at 13500
                    // opens the browser (10000 < 10500).
                    if (m_lastTimeOpenBrowser < time - 3000) {
                        m_lastTimeOpenBrowser = time;
                        AssoAuthenticator.openSsoBrowser(activity, SsoAction.ACCOUNT_SETTINGS);
                    }
                };
                final PageConfigContext manageConfig = new PageConfigContext(AndroidResources.getString(R.string.MANAGE),
                        PageConfigContext.PageConfigType.ACTION, action, null, "Manage");
                m_pageConfigContexts.add(manageConfig);
            }

            final Runnable switchAction = () -> {
                final AlertDialog.Builder builder = BaseUIUtil.newAlertDialogBuilder(getContext());
                builder.setCancelable(true).setTitle(AndroidResources.getString(R.string.SWITCH_TO));

                // The choices are the current table's filter entries, with its selected
                // sub-allocation index preselected.
                final StringVector items = accountAdapter().getModel().getFilter();
                builder.setSingleChoiceItems(items.toStringArray(), accountAdapter().getSelectedSubAllocationIndex(), (di, i) -> {
                    final String item = items.getItem(i);

                    // The chosen entry is upper-cased before it is applied. The columns and
                    // subscription are updated before the dialog closes.
                    accountAdapter().setSubAllocation(item.toUpperCase());
                    notifyColumnChange();
                    m_switchToDialog.dismiss();
                    m_switchToDialog = null;
                });

                m_switchToDialog = builder.create();
                m_switchToDialog.setCanceledOnTouchOutside(true);
                m_switchToDialog.show();
            };
            final PageConfigContext switchConfig = new PageConfigContext(AndroidResources.getString(R.string.SWITCH_TO),
                    PageConfigContext.PageConfigType.ACTION, switchAction, null, "SwitchTo");
            m_pageConfigContexts.add(switchConfig);


            // Shared actions follow, then a separator, with the privacy mode entry last.
            UiHelper.addConvertCurrencyConfig(activity, m_pageConfigContexts);
            UiHelper.addCloseCashPositionsConfig(activity, m_pageConfigContexts, "clsacsh");
            UiHelper.addCloseAllPositionsConfig(activity, m_pageConfigContexts, false);

            m_pageConfigContexts.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
            UiHelper.addPrivacyModeConfig(activity, m_pageConfigContexts);
        }

        return m_pageConfigContexts;
    }

    /**
     * Needs the sub-allocation chooser from onViewCreatedGuarded. Registers the listener, selects
     * the initial account and syncs the adapter's selection.
     */
    public void addSubAllocationListener(AccountListener listener, Account initAccount) {
        AccountChoicerView choicerView = m_subAllocationChooser.getChoicerView();
        choicerView.addAccounListener(listener);
        choicerView.selectedAccount(initAccount);
        choicerView.updateAdapterSelection();
    }

    public void updateSubAllocationChooser() {
        // The account chooser refresh is posted only in the single-user label case, and its null
        // check runs on the UI thread when the task executes.
        if (displayAccLabelForSingleUser()) {
            BaseTwsPlatform.runOnUi(() -> {
                if (m_accountChooser != null) {
                    m_accountChooser.refresh();
                }
            });
        }

        if (m_subAllocationChooser != null) {
            // Casts the sub-allocation chooser's view and posts its adapter update to the UI
            // thread.
            final SubAllocationChooserView choicerView = (SubAllocationChooserView)
                    m_subAllocationChooser.getChoicerView();
            BaseTwsPlatform.runOnUi(new Runnable() {
                @Override
                public void run() {
                    choicerView.updateAdapter();
                }
            });
        }
    }

    public void notifyColumnChange() {
        // Columns are updated before the sub-allocation name is copied into the subscription, and
        // listeners are notified last.
        AccountTable table = accountAdapter();
        table.updateColumns();
        getSubscription().setSubAllocationName(table.getSubAllocationName());
        table.notifyChange();
    }
}
