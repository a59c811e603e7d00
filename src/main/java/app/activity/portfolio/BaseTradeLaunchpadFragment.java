/*
 * Bottom sheet of trade shortcuts: it lists recent records and opens contract details, orders and
 * trades pages, recurring investments and order search, closing itself after each of these. Its
 * subscription is looked up by a key built from the concrete class name, or created by the
 * subclass when none exists, and cached in m_subscription. The view is inflated from layoutId,
 * then initUI sets up the recents list and initAdapter fills it from the subscription's records;
 * updateAdapter and updateFromRecord refresh it later. Subscription lifecycle steps are handed to
 * a FragmentDelegate created in onCreate.
 */
package app.activity.portfolio;

import app.config.AppServices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.client.SubscriptionManager;
import app.contract.state.ContractSelectedParcelable;
import app.jaltavio.ActivityCallbacks;
import app.activity.base.BaseActivity;
import app.activity.base.FragmentDelegate;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.ResultCallback;
import app.shared.util.SelectContractIntents;
import app.watchlist.QuotePersistentItem;

import control.Control;
import control.Record;

import java.util.List;

import sab.gt.app.R;
import sab.gt.shared.logos.CompanyLogoLoader;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import sso.AssoAuthenticator;

public abstract class BaseTradeLaunchpadFragment<T extends RecurringInvestmentSubscription> extends TwsBottomSheetDialogFragment
        implements RecurringPortfolioHost {

    /**
     * Null until initAdapter runs, which is why updateAdapter and updateFromRecord check it.
     */
    protected @Nullable PortfolioRecordAdapter m_recentsAdapter;

    /**
     * Shown only when the subscription has records.
     */
    private @Nullable View m_recentPanel;
    private RecyclerView m_recentRecyclerView;
    protected T m_subscription;
    /**
     * Named after the concrete subclass, so each launchpad type has its own subscription key.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey;
    private FragmentDelegate m_logic;

    protected View m_content;

    public static final String TAG = "trade_launchpad";
    public static final CompanyLogoLoader.CompanyLogoType RECENT_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.MARK_SMALL;

    /**
     * getClass() gives the runtime subclass, so the key name differs per subclass.
     */
    public BaseTradeLaunchpadFragment() {
        String keyName = getClass().getName();
        m_subscriptionKey = new BaseSubscription.SubscriptionKey(keyName);
    }

    /**
     * Looks up a registered subscription by key first and creates one only when none is found; the
     * result is cached, so later calls return the same object.
     */
    @Override
    public @NonNull T getSubscription() {
        if (null == m_subscription) {
            m_subscription = (T) SubscriptionManager.findSubscription(subscriptionKey());
            if (null == m_subscription) {
                m_subscription = createSubscription(subscriptionKey());
            }
        }

        return m_subscription;
    }

    public abstract T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey);

    /**
     * Must run after initUI, which sets m_recentRecyclerView. Builds the adapter from the
     * subscription's records, makes a tap on a record open its contract details, and shows the
     * recent panel only when there are records.
     */
    private void initAdapter() {
        T subscription = getSubscription();
        if (subscription == null) {
            return;
        }

        List<Record> records = subscription.getRecordList();
        m_recentsAdapter = createRecentAdapter(records, requireContext(), subscription);
        m_recentRecyclerView.setAdapter(m_recentsAdapter);

        m_recentsAdapter.setItemClickListener((adapter, item, view) -> {
            Record record = (Record) item;
            openContractDetails(record);
        });

        m_recentPanel = m_content.findViewById(R.id.recent_panel);
        showRecentPanel(records.size(), false);
    }

    public abstract PortfolioRecordAdapter createRecentAdapter(List<Record> recentRecords, Context context, T subscription);

    /**
     * Searches inside the inflated content; before the view is created it logs with a stack trace
     * and returns null.
     */
    @Override
    public View findViewById(int id) {
        if (m_content != null) {
            return m_content.findViewById(id);
        }
        logger().err("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        return null;
    }

    /**
     * Comes from the delegate, so it needs onCreate to have run.
     */
    @Override
    public Activity getActivityIfSafe() {
        return m_logic.getFragmentActivity();
    }

    @Override
    public abstract RecurringInvestmentSubscription.CounterCallback getCounterCallback();

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Needs m_content, so it can run only after the view is inflated.
     */
    public void initUI() {
        m_recentRecyclerView = m_content.findViewById(R.id.recents_list);
        m_recentRecyclerView.setHasFixedSize(true);
        m_recentRecyclerView.setItemAnimator(null); // disable item animations
    }

    public abstract int layoutId();

    public abstract @Nullable BaseSubscription locateSubscription();

    public abstract void startSearchScreenForContractDetails();

    @Nullable
    @Override
    public String loggerName() {
        return "BaseTradeLaunchpadFragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view and resume callbacks, which all call into it.
        m_logic = new FragmentDelegate(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = layoutInflater.inflate(layoutId(), container, false);
        return m_content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_logic.releaseSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onSaveState();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onResumeSubscription();
        // Recurring investment accounts are loaded if needed each time the sheet resumes.
        RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onStopSubscription();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onDestroyHook();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        initAdapter();
    }

    /**
     * Builds a quote item from the record's symbol, security type and underlying and starts the
     * contract details activity with it; the sheet is dismissed even when there is no activity.
     */
    public void openContractDetails(Record record) {
        QuotePersistentItem item = new QuotePersistentItem(record.getSymbol());
        item.setSecType(record.getSecType());
        item.setUnderlying(record.getUnderlyingSymbol());

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, AppServices.getInstance().getContractDetailsActivity());
            intent.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(item));
            activity.startActivity(intent);
        } else {
            logger().err(".openContractDetails failed. Activity is null");
        }
        dismiss();
    }

    /**
     * Opens the orders and trades page for pageType as a transparent screen that is not the root.
     */
    public void openTransactions(OrdersTradesPageType pageType, BaseActivity activity) {
        OrdersTradesIntentBuilder intentBuilder = new OrdersTradesIntentBuilder(pageType);
        activity.startActivity(intentBuilder.setOpenInRoot(false).setTransparent(true).buildIntent(activity));
    }

    @Override
    public abstract void updateRecurringInvestmentData();

    /**
     * The host activity gets the click first when it implements ActivityCallbacks; transactions
     * are opened here only if it does not handle it. The sheet is dismissed in every case.
     */
    public void ordersAndTradesClickProcessing(OrdersTradesPageType pageType) {
        BaseActivity a = (BaseActivity)getActivity();

        boolean handled = false;
        if (a instanceof ActivityCallbacks) {
            handled = ((ActivityCallbacks)a).processTradeLaunchpadClick(pageType);
        }

        if (!handled) {
            if (a != null) {
                openTransactions(pageType, a);
            } else {
                logger().err("Can't open transactions screen, activity is null");
            }
        }

        this.dismiss();
    }

    /**
     * With no recurring investments, opens the SSO browser at the recurring investment request and
     * dismisses; otherwise opens the RECURRING orders and trades page. Without an activity it only
     * logs and the sheet stays open.
     */
    public void recurringClickProcessing() {
        RecurringInvestmentManager manager = RecurringInvestmentManager.getInstance();
        if (manager.getRecurringInvestmentCount() == 0) {
            Activity activity = getActivityIfSafe();
            if (activity != null) {
                AssoAuthenticator.openSsoBrowser(activity, RecurringInvestmentManager.getBaseRequest());
                this.dismiss();
            } else {
                logger().err(".recurringClickProcessing Error occurred. Activity is null");
            }
        } else {
            ordersAndTradesClickProcessing(OrdersTradesPageType.RECURRING);
        }
    }

    public void setSubscription(T subscription) {
        this.m_subscription = subscription;
    }

    /**
     * The panel is visible for any non-zero size and gone for zero.
     */
    public void showRecentPanel(int size, boolean animate) {
        BaseUIUtil.setVisibleOrGone(m_recentPanel, size != 0);
    }

    /**
     * The callback opens the order contract selection screen for action with multiple selection.
     * The sheet is dismissed before the activity is checked; an inactive account goes through
     * RoRwSwitchLogic first, otherwise the screen opens at once.
     */
    public void startSearchScreenForOrder(char action) {
        ResultCallback resultCallback = param -> {
            Context context = (Context) param;
            if (context != null) {
                Intent s = SelectContractIntents.orderEditIntent(context, action, null, false, OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
                context.startActivity(s);
            }
        };

        dismiss();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (Control.getInstance().isAccountInactive()) {
                // Ro account, show ro rw dialog...
                RoRwSwitchLogic.startIfAuthorized(activity, resultCallback);
            } else {
                // Open the search screen directly
                resultCallback.onResult(activity);
            }
        } else {
            logger().err(".startSearchScreenForOrder failed. Activity is null");
        }
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    /**
     * Re-reads the record count to show or hide the panel, then redraws the whole list.
     */
    public void updateAdapter() {

        T subscription = getSubscription();

        int size = (subscription == null ? 0 : subscription.getRecordList().size());

        showRecentPanel(size, false);

        if (m_recentsAdapter != null) {
            m_recentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwarded to the adapter only after initAdapter has created it.
     */
    @Override
    public void updateFromRecord(Record record) {
        if (m_recentsAdapter != null) {
            m_recentsAdapter.updateFromRecord(record);
        }
    }
}
