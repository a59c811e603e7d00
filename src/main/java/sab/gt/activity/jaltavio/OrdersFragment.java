/*
 * Shows the live orders list in a table and handles cancelling one order or all orders from it.
 * The JaltaVioSubscription holds the shared state: the RefreshableList and its order logic, the
 * search filter, the pending cancel intent and the request callbacks. onViewCreatedGuarded binds
 * the adapter to that list and applies the status filter. Single cancel runs context menu, then an
 * OCA warning or confirm dialog 12, then cancelOrder, an upgrade broadcast and
 * handleUpgradeIntent. Cancel all runs config menu, read-write dialog 31 or 134, then
 * onCreateDialog, adding a manual cancel time dialog when an account needs one.
 */
package sab.gt.activity.jaltavio;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.compat.AndroidResources;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.AllowedFeatures;
import control.Control;

import jaltavio.JaltaVioSubscription;

import app.orders.ui.OrderListAdapter;
import app.orders.ui.OrderRow;
import app.orders.ui.RefreshableList;

import orders.list.CaseInsensitiveKey;
import orders.list.FilteredOrdersLogic;
import orders.list.OrderListBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orders.OrderError;
import orders.OrderRecord2;
import orders.OrdersStatusFilter;

import app.activity.base.BaseActivity;
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import sab.gt.activity.futuredelivery.DeliveryIntentActivity;
import trading.activity.orders.OrderUiHelper;
import sab.gt.app.R;
import sab.gt.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.ManualCancelTimeDialog;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.orders.OrderStatus;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.TableAdapter;
import app.shared.util.BaseUIUtil;
import sab.gt.ui.table.TableListFragment;

import text.CoreUtils;

import utils.MessageUtils;
import utils.dialog.TwsDialogFragment;

import dialog.TwsDialogFragmentParams;

public class OrdersFragment extends TableListFragment<JaltaVioSubscription> implements ConfigMenuProvider {

    /**
     * Bundle keys written by cancelOrder into the upgrade broadcast args and read back from the
     * intent in handleUpgradeIntent, so both sides must keep using these constants.
     */
    public static final String ORDER_ID = "order_id";
    public static final String ACCOUNT_ALLOCATION_ID = "account_allocation_id";
    /**
     * Used both as the fragment tag of the OCA warning dialog and as the fragment result request
     * key that onViewCreatedGuarded listens on.
     */
    public static final String OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG = "OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG";

    private static final String SYMBOL_FILTER = "SYMBOL_FILTER";
    private static final String ACTIVITY_STORED = "ACTIVITY_STORED";
    /**
     * One tag per manual cancel time dialog kind, so that onViewCreatedGuarded can find each
     * dialog by tag after recreation and attach the matching runnable again.
     */
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";
    private static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTime";
    private static final String MANUAL_CANCEL_ALL_ORDER_TIME_TAG = "manualCancelAllOrderTime";

    /**
     * Saved state key for m_pendingCancelOrder, written in onSaveInstanceGuarded and read in
     * onViewCreatedGuarded when the single-order manual cancel dialog is still shown.
     */
    private static final String PENDING_CANCEL_ORDER = "pendingCancelOrder";

    // data
    private OrderListAdapter m_adapter;
    /**
     * Set through columnsChanged and consumed once in onResumeGuarded, which resets it and reloads
     * the columns.
     */
    private boolean m_columnsChanged;
    /**
     * Order waiting for the single-order manual cancel time dialog; set in
     * showManualCancelTimeDialog, cleared by the runnable after the cancel is sent, and carried
     * across recreation via saved state.
     */
    private Long m_pendingCancelOrder;

    @Override
    public TableAdapter adapter() {
        return m_adapter;
    }

    /**
     * Goes through getOrCreateSubscription, so this creates the subscription if it does not exist
     * yet.
     */
    public CaseInsensitiveKey filter() {
        return getOrCreateSubscription().getFilter();
    }

    @Override
    public JaltaVioSubscription createSubscription(
        BaseSubscription.SubscriptionKey key, Object... args) {
        // A missing or empty conidExchange argument leaves the descriptor null, so the
        // subscription is built without a contract.
        ContractDescriptor conidExch = null;
        Bundle exArgs = getArguments();
        String conidExchStr = exArgs != null ? exArgs.getString("sab.gt.activity.conidExchange") : null;
        if (CoreUtils.isNotEmpty(conidExchStr)) {
            conidExch = new ContractDescriptor(conidExchStr);
        }
        return new JaltaVioSubscription(conidExch, key);
    }

    /**
     * Delegates to the subscription and returns its setFilter result unchanged; force is passed
     * through as is.
     */
    public boolean filter(CaseInsensitiveKey key, boolean force) {
        return getOrCreateSubscription().setFilter(key, force);
    }

    /**
     * Cancel-all scoped by the current list's data source, reached through dialog 31; nothing is
     * sent when there is no current account, and the reply goes to the subscription's cancel-all
     * callback.
     */
    private void cancelAllInt(Long manualCancelTime) {
        Account account = Control.getInstance().getCurrentAccount();
        if (account != null) {
            OrderError error =
                OrderError.create(
                    account.getAccountId(),
                    null,
                    m_adapter.getOrderList().getDataSource(),
                    manualCancelTime);
            Control.getInstance()
                .sendOrderRequestWithCallback(
                    error, getOrCreateSubscription().getCancelAllCallback());
        }
    }

    /**
     * Cancel-all with the account code, order id -1 and no data source, reached through dialog 134
     * and m_cancelAllCallback; the reply goes to the cancel-order callback, and with no current
     * account nothing is sent.
     */
    private void cancelAllOrderInt(Long manualCancelTime) {
        Account account = Control.getInstance().getCurrentAccount();
        if (account != null) {
            OrderError error =
                OrderError.create(account.getAccountCode(), -1L, null, manualCancelTime);
            Control.getInstance()
                .sendOrderRequestWithCallback(
                    error, getOrCreateSubscription().getCancelOrderCallback());
        }
    }

    /**
     * Runs after the user confirms dialog 12 or the OCA warning, and reads the intent stored by
     * onContextItemSelected. The order is not cancelled here. An upgrade broadcast carries its id
     * and account to handleUpgradeIntent, which sends the request.
     */
    private void cancelOrder() {
        JaltaVioSubscription subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        Intent pendingIntent = subscription.getPendingIntent();
        // The pending intent is cleared before use so it is consumed once; a second confirmation
        // finds nothing and sends nothing.
        subscription.setPendingIntent(null);
        Bundle extras = null;
        Long orderId = null;
        if (pendingIntent != null) {
            extras = pendingIntent.getExtras();
            if (extras != null) {
                orderId = extras.getLong("sab.gt.act.order.orderId");
            }
        }
        if (orderId != null) {
            // cancellation is only sent when the order is still present in the current list
            RefreshableList refreshableList = subscription.getRefreshableList();
            // Assumes the list logic is a FilteredOrdersLogic, as the other casts in this class
            // do.
            FilteredOrdersLogic logic = (FilteredOrdersLogic) refreshableList.getLogic();
            if (logic == null || logic.indexOfOrder(orderId) < 0) {
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(
                            activity, R.string.ORDER_NEEDS_TO_BE_CANCELLED_NOT_FOUND, Toast.LENGTH_SHORT)
                        .show();
                }
            } else {
                // extras is non-null here, because orderId is only assigned when extras exist.
                String account = extras.getString("sab.gt.act.order.account");
                Bundle args = new Bundle();
                args.putLong(ORDER_ID, orderId);
                args.putString(ACCOUNT_ALLOCATION_ID, account);
                roRwSwitchLogic().sendUpgradeBroadcast(args);
            }
        }
    }

    /**
     * Cancels by order id alone with no account or data source; manualCancelTime is null when no
     * dialog was needed.
     */
    private void cancelOrderInt(Long orderId, Long manualCancelTime) {
        OrderError error = OrderError.create(null, orderId, null, manualCancelTime);
        Control.getInstance()
            .sendOrderRequestWithCallback(error, getOrCreateSubscription().getCancelOrderCallback());
    }

    /**
     * creates runnable which sends Cancel All Orders request with manualCancelTime
     */
    private Runnable createManualCancelAllOrderRunnable(ManualCancelTimeDialog cancelTimeDialog) {
        // The dialog value is read when the runnable runs, that is after the user confirms, not
        // when the runnable is created.
        return () -> {
            cancelAllOrderInt(cancelTimeDialog.getValuesInMilliSeconds());
        };
    }

    /**
     * creates runnable which sends Cancel All request with manualCancelTime
     */
    private Runnable createManualCancelAllRunnable(ManualCancelTimeDialog cancelTimeDialog) {
        return () -> {
            cancelAllInt(cancelTimeDialog.getValuesInMilliSeconds());
        };
    }

    /**
     * creates runnable which cancels the order with manualCancelTime
     */
    private Runnable createManualCancelRunnable(
        ManualCancelTimeDialog cancelTimeDialog, Long orderId) {
        return () -> {
            cancelOrderInt(orderId, cancelTimeDialog.getValuesInMilliSeconds());
            // Clearing the field stops onSaveInstanceGuarded from saving an order whose cancel was
            // already sent.
            m_pendingCancelOrder = null;
        };
    }

    /**
     * Builds the distinct set of accounts of rows whose status still allows cancellation, parsing
     * each row descriptor into an Account and skipping ones that don't parse. Example: three
     * cancellable rows on two accounts and one filled row give a set of two. Reads m_adapter, so
     * it needs the view to exist.
     */
    private Set<Account> getAllOrdersAccountList() {
        Set<Account> manualCancelledAccountList = new HashSet<>();
        for (OrderRow orderRow : m_adapter.getItems()) {
            OrderRecord2 order = orderRow != null ? orderRow.getOrder() : null;
            if (order != null && OrderStatus.cancellationAllowed(order.getStatusFilter())) {
                Account account = Account.parseAccount(orderRow.getDescriptor());
                if (account != null) {
                    manualCancelledAccountList.add(account);
                }
            }
        }
        return manualCancelledAccountList;
    }

    /**
     * checks whether the list of accounts has accounts requiring manual order cancellation
     */
    private boolean hasManualOrderCancelTimeAccount(Collection<Account> accounts) {
        // Returns at the first account that needs a manual cancel time; an empty collection gives
        // false.
        for (Account account : accounts) {
            if (account.isManualCancelTimeRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the OnAlertDialogFragmentListener for the dialog.
     */
    private void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable runnable) {
        // The runnable becomes the confirm action; the other two listener slots are passed as
        // null.
        dialog.setOnAlertDialogFragmentListener(
            ManualCancelTimeDialog.createOnAlertDialogFragmentListener(runnable, null, null));
        dialog.setInitialArguments();
    }

    private void showManualCancelAllOrderTimeDialog() {
        ManualCancelTimeDialog cancelTimeDialog = new ManualCancelTimeDialog();
        Runnable runnable = createManualCancelAllOrderRunnable(cancelTimeDialog);
        setCancelTimeDialogListener(cancelTimeDialog, runnable);
        // Shown on the child fragment manager so that onViewCreatedGuarded can find it by tag
        // after recreation.
        cancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
    }

    private void showManualCancelAllTimeDialog() {
        ManualCancelTimeDialog cancelTimeDialog = new ManualCancelTimeDialog();
        Runnable runnable = createManualCancelAllRunnable(cancelTimeDialog);
        setCancelTimeDialogListener(cancelTimeDialog, runnable);
        cancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_ALL_TIME_TAG);
    }

    private void showManualCancelTimeDialog(Long orderId) {
        ManualCancelTimeDialog cancelTimeDialog = new ManualCancelTimeDialog();
        // Stored before the dialog is shown so a save during the dialog keeps the order id for
        // rebinding.
        m_pendingCancelOrder = orderId;
        Runnable runnable = createManualCancelRunnable(cancelTimeDialog, orderId);
        setCancelTimeDialogListener(cancelTimeDialog, runnable);
        cancelTimeDialog.show(getChildFragmentManager(), MANUAL_CANCEL_TIME_TAG);
    }

    /**
     * Confirm action of dialog 134: when no cancellable order's account needs a manual cancel
     * time, including when there are no such accounts, it cancels at once with a null time;
     * otherwise it asks for the time first.
     */
    private final Runnable m_cancelAllCallback = () -> {
        Set<Account> accountsWithAllOrders = getAllOrdersAccountList();
        // Check if list of one of the account is required manual cancellation timeout to show the
        // dialog
        if (!accountsWithAllOrders.isEmpty()
            && hasManualOrderCancelTimeAccount(accountsWithAllOrders)) {
            showManualCancelAllOrderTimeDialog();
        } else {
            // If no, then no need to show the dialog
            cancelAllOrderInt(null);
        }
    };

    /**
     * Read from the fragment arguments; onSaveInstanceGuarded stores it only when it is not empty.
     */
    private String symbol() {
        Bundle args = getArguments();
        String symbValue = args != null ? args.getString("sab.gt.activity.symbol") : null;
        return symbValue;
    }

    /**
     * Adds the red Cancel All Orders action. When every order can be cancelled it opens a
     * read-write dialog: 31 when searching by contract and the list has a data source (scoped
     * cancel via cancelAllInt), otherwise 134 (m_cancelAllCallback). When not, it shows a toast.
     */
    public void addCancelAllOrdersConfigItem(List<PageConfigContext> list) {
        PageConfigContext context =
            new PageConfigContext(
                AndroidResources.getString(R.string.CANCEL_ALL_ORDERS),
                PageConfigContext.PageConfigType.ACTION,
                () -> {
                    JaltaVioSubscription subscription = getOrCreateSubscription();
                    RefreshableList refreshableList = subscription.getRefreshableList();
                    OrderListBase logic = (OrderListBase) refreshableList.getLogic();
                    // No logic component means there is no list to check yet, so the action does
                    // nothing.
                    if (logic == null) {
                        return;
                    }
                    if (logic.allOrdersCancellable()) {
                        if (isSearchByConIdEx() && refreshableList.getDataSource() != null) {
                            roRwSwitchLogic().showRwDialog(31);
                        } else {
                            roRwSwitchLogic().showRwDialog(134);
                        }
                    } else {
                        Context ctx = getContext();
                        if (ctx != null) {
                            Toast.makeText(
                                    ctx,
                                    AndroidResources.getString(R.string.NO_LIVE_ORDERS_TO_CANCEL),
                                    Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                },
                null,
                "CancelAllOrders",
                R.drawable.ic_cancel_red);
        // The item is created enabled.
        context.setEnabled(true);
        // The same attribute colours both the text and the icon.
        Integer colorAttr = R.attr.fg_red_100;
        context.setTextColorAttr(colorAttr);
        context.setIconColorAttr(colorAttr);
        list.add(context);
    }

    /**
     * Returns true here; being public and non-final, a subclass can override it to skip the OCA
     * warning in onContextItemSelected.
     */
    public boolean allowOcaWarningDialog() {
        return true;
    }

    /**
     * Replaces the contract on the existing or newly created subscription.
     */
    public void changeConidEx(ContractDescriptor conidEx) {
        getOrCreateSubscription().setContractDescriptor(conidEx);
    }

    public void columnsChanged(boolean val) {
        m_columnsChanged = val;
    }

    // ==== ConfigMenu ===================================================================

    @Override
    public List<PageConfigContext> configItemsList() {
        // In contract search mode the menu holds only Cancel All Orders (always added) and Manage
        // Columns. Otherwise Cancel All is added unless the arguments hide it, then Manage
        // Columns, a separator and the Only Show Pending check box.
        List<PageConfigContext> list = new ArrayList<>();
        if (isSearchByConIdEx()) {
            addCancelAllOrdersConfigItem(list);
            list.add(
                new PageConfigContext(
                    AndroidResources.getString(R.string.MANAGE_COLUMNS),
                        PageConfigContext.PageConfigType.ACTION,
                        this::onColumnsConfigure,
                        null,
                        "Columns"));
            return list;
        }
        if (!OrdersTradesUtils.isCancelAllHidden(getArguments())) {
            addCancelAllOrdersConfigItem(list);
        }
        list.add(
            new PageConfigContext(
                AndroidResources.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION,
                this::onColumnsConfigure,
                null,
                "Columns"));
        list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        // The check box is shown checked when the list's current status filter does not show all
        // orders.
        boolean isOnlyPending =
            OrdersStatusFilter.showAll(
                    ((FilteredOrdersLogic) getOrCreateSubscription().getRefreshableList().getLogic())
                        .getStatusFilter())
                == false;
        list.add(
            new PageConfigContext(
                AndroidResources.getString(R.string.ONLY_SHOW_PENDING),
                PageConfigContext.PageConfigType.CHECK_BOX,
                this::onOrdersTypeToggle,
                isOnlyPending,
                "OnlyShowPending"));
        return list;
    }

    public OrderListAdapter createAdapter(RefreshableList list) {
        return new OrderListAdapter(this, list);
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        // The upgrade intent arriving here carries the args built in cancelOrder. When the base
        // logic does not handle it, allocation accounts go through the manual cancel time dialog
        // and others are cancelled directly with no time; the intent is then reported as handled.
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "OrdersFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean handleUpgradeIntent(Activity activity, Intent intent) {
                if (super.handleUpgradeIntent(activity, intent)) {
                    return true;
                }
                // Long.MIN_VALUE is the default if the intent has no order id extra.
                Long orderId = intent.getLongExtra(ORDER_ID, Long.MIN_VALUE);
                String account = intent.getStringExtra(ACCOUNT_ALLOCATION_ID);
                if (Account.isAllocationAccount(account)) {
                    showManualCancelTimeDialog(orderId);
                } else {
                    cancelOrderInt(orderId, null);
                }
                return true;
            }
        };
    }

    public boolean isSearchByConIdEx() {
        return OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    // ==== base =========================================================================

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public String loggerName() {
        return "OrdersFragment";
    }

    /**
     * Opens the column chooser for a result; a call to columnsChanged(true) makes the next
     * onResumeGuarded reload the columns.
     */
    public void onColumnsConfigure() {
        ColumnLayout layout = BaseLayoutManager.getOrdersLayout();
        WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), layout);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The Cancel Order item is matched by its title text, the one set in onCreateContextMenu,
        // not by item id.
        if (CoreUtils.objectsEqual(item.getTitle(), AndroidResources.getString(R.string.CANCEL_ORDER))) {
            Activity activity = getActivity();
            if (activity != null) {
                boolean showWarningDialog = false;

                Intent intent = item.getIntent();
                if (intent != null) {
                    // -1 marks an intent without an order id, which skips the OCA check and goes
                    // to the plain confirmation.
                    long pendingOrderId = intent.getLongExtra("sab.gt.act.order.orderId", -1L);
                    if (pendingOrderId != -1L) {
                        JaltaVioSubscription subscription = getOrCreateSubscription();
                        Map<Long, OrderRecord2> map =
                            ((FilteredOrdersLogic) subscription.refreshableList.getLogic())
                                .getOrderModel()
                                .getOrdersById();
                        if (map != null) {

                            // The warning is needed when allowOcaWarningDialog allows it and the
                            // chosen order has linked orders among all orders known to the model.
                            showWarningDialog =
                                allowOcaWarningDialog()
                                    && OrderUiHelper.hasLinkedOrder(
                                        new ArrayList<>(map.values()), map.get(pendingOrderId));
                        }
                    }
                }

                // Stored before either dialog opens, since cancelOrder reads it back from the
                // subscription after confirmation.
                getOrCreateSubscription().setPendingIntent(item.getIntent());

                if (showWarningDialog) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    Fragment fragment =
                        fragmentManager.findFragmentByTag(OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG);
                    // The tag lookup keeps a second tap from stacking another warning dialog on
                    // one already shown.
                    if (fragment == null) {
                        TwsDialogFragment.newInstance(TwsDialogFragmentParams.createDefault(), null)
                            .show(
                                fragmentManager,
                                OrdersFragment.OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG);
                    }
                } else {
                    // Dialog 12 is the yes/no confirmation built in onCreateDialog.
                    activity.showDialog(12);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
        // The casts assume the menu comes from the list registered in onViewCreatedGuarded.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;
        super.onCreateContextMenu(menu, v, menuinfo);
        int pos = info.position;
        List<OrderRow> items = m_adapter.getItems();
        // The position is checked against the current item count, since the adapter may have
        // changed since the long press.
        OrderRow row = items.size() > pos ? items.get(pos) : null;
        OrderRecord2 order = row != null ? row.getOrder() : null;
        if (order != null && OrderStatus.cancellationAllowed(order.getStatusFilter())) {
            MenuItem cancelMenu =
                menu.add(0, 0, 0, AndroidResources.getString(R.string.CANCEL_ORDER));
            Intent intent = new Intent();
            // The order id and row descriptor put here are read back in cancelOrder under the same
            // keys, the descriptor serving as the account.
            intent.putExtra("sab.gt.act.order.orderId", row.orderId());
            intent.putExtra("sab.gt.act.order.account", row.getDescriptor());
            cancelMenu.setIntent(intent);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity parent) {
        // Dialog 31 is the contract-scoped cancel all; like m_cancelAllCallback, it adds the
        // manual cancel time dialog only when some account needs it, but it sends through
        // cancelAllInt.
        if (id == 31) {
            return BaseUIUtil.createDefaultDialog(
                () -> {
                    Set<Account> accountsWithAllOrders = getAllOrdersAccountList();

                    if (!accountsWithAllOrders.isEmpty()
                        && hasManualOrderCancelTimeAccount(accountsWithAllOrders)) {
                        showManualCancelAllTimeDialog();
                    } else {
                        // If no, then no need to show the dialog
                        cancelAllInt(null);
                    }
                },
                parent);
        }
        if (id == 134) {
            return BaseUIUtil.createDefaultDialog(m_cancelAllCallback, parent);
        } else if (id == 12) {
            return BaseUIUtil.createMessageDialog(
                parent,
                AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                R.string.YES,
                R.string.NO,
                this::cancelOrder,
                () -> {
                    JaltaVioSubscription subscription = getSubscription();
                    if (subscription != null) {
                        subscription.setPendingIntent(null);
                    }
                    // Clears the stored cancel and removes dialog 12, so the next showDialog(12)
                    // builds it anew through onCreateDialog.
                    parent.removeDialog(12);
                }
                );
        } else {
            return super.onCreateDialog(id, bundle, parent);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public View onCreateViewGuarded(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params come from the list setup rather than a
        // container.
        View v = inflater.inflate(R.layout.live_orders_adv, null);
        return v;
    }

    /** Handles order filtration. */
    public void onFilter() {
        // Copies the subscription's filter key into the logic's search text, a null filter
        // clearing it, and resubscribes so the list reloads with that text.
        JaltaVioSubscription subscription = getOrCreateSubscription();
        FilteredOrdersLogic logic =
            (FilteredOrdersLogic) subscription.getRefreshableList().getLogic();
        if (logic != null) {
            CaseInsensitiveKey filter = subscription.getFilter();
            logic.setSearchText(filter != null ? filter.getKey() : null);
            logic.subscribe();
        } else {
            logger().err(".onFilter can't filter. Logic component was not found");
        }
    }

    public void onItemClickInternal(View view, OrderRow row) {
        OrderRecord2 order = row.getOrder();
        String conidExchange = order != null ? order.getInstrumentKey() : null;
        Activity activity = getActivity();
        // Needs both an instrument key and a BaseActivity; otherwise the click is logged and a
        // toast says there is not enough data.
        if (conidExchange != null && (activity instanceof BaseActivity)) {
            // Orders that can still be cancelled open a read-write screen: internal builds show an
            // unsupported bottom sheet for sec types outside the multi-leg set, delivery orders
            // open the delivery screen and the rest open the order editor. Other orders are opened
            // through the subscription.
            if (OrderUtils.canCancelOrder(order.getStatusFilter())) {
                SecType secType = SecType.fromCode(order.getMarket());
                if (AllowedFeatures.isInternalBuild()
                        && !SecType.isInMultiLegSet(secType, order.isCancelable())) {
                    UnsupportedOrderBottomSheetFragment bottomSheetFragment =
                            UnsupportedOrderBottomSheetFragment.newInstance(order);
                    bottomSheetFragment.show(getParentFragmentManager());
                } else if (order.isDelivery()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sab.gt.activity.conidExchange", order.getInstrumentKey());
                    Intent intent =
                            BaseUIUtil.createIntentWithExtras(
                                    getContext(), DeliveryIntentActivity.class, bundle);
                    roRwSwitchLogic().startRwAsync(intent);
                } else {
                    Intent intent = BaseOrderEditFragment.getStartIntent(activity, order, null, null);
                    roRwSwitchLogic().startRwAsync(intent);
                }
            } else {
                getOrCreateSubscription().openOrder(order);
            }
        } else {
            logger()
                .err(
                    ".m_listItemClick.onItemClick Click on order without conidExch: "
                        + row.getOrder()
                        + " activity: "
                        + activity);
            Toast.makeText(
                    activity, AndroidResources.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT)
                .show();
        }
    }

    /** Toggles show all / pending filters */
    public void onOrdersTypeToggle() {
        // Flips the persisted show-all setting, then applies it with a new request so the list
        // reloads.
        AppConfig config = AppConfig.instance;
        config.setShowAllOrders(!config.getShowAllOrders());
        onShowAllSwitch(true);
    }

    @Override
    public void onResumeGuarded() {

        // Rebuilds the order ids: saved ids plus ids the adapter marked as added replace the
        // logic's id list, and ids marked as removed go into the order mask. Example: saved ids
        // {1, 2}, added {3}, removed {2} give ids [1, 2, 3] and mask [2].
        List<Long> replaceIds = new ArrayList<>();
        List<Long> ids = new ArrayList<>(JaltaVioSubscription.getSavedOrderIds());
        List<Long> addedIds = m_adapter.getPendingActions().getAddedOrderIds();
        if (!MessageUtils.isEmptyCollection(addedIds)) {
            ids.addAll(addedIds);
        }
        List<Long> removedIds = m_adapter.getPendingActions().getRemovedOrderIds();
        if (!MessageUtils.isEmptyCollection(removedIds)) {
            replaceIds.addAll(removedIds);
        }
        FilteredOrdersLogic logic =
            (FilteredOrdersLogic) getOrCreateSubscription().getRefreshableList().getLogic();
        logic.replaceOrderIds(ids);
        logic.addToOrderMask(replaceIds);

        super.onResumeGuarded();
        // The column reload runs once per columnsChanged(true), and the flag is reset first.
        if (m_columnsChanged) {
            m_columnsChanged = false;
            getOrCreateSubscription().reloadColumns();
        }
        // Pending adapter changes are applied last, after the logic update and the base resume.
        m_adapter.applyChanges();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        String iSymb = symbol();
        if (CoreUtils.isNotEmpty(iSymb)) {
            outState.putString(SYMBOL_FILTER, iSymb);
        }
        // Always written, marking that this fragment saved state at least once.
        outState.putBoolean(ACTIVITY_STORED, true);
        if (m_pendingCancelOrder != null) {
            outState.putLong(PENDING_CANCEL_ORDER, m_pendingCancelOrder);
        }
        super.onSaveInstanceGuarded(outState);
    }

    /**
     * Applies the all / pending status filter and optionally sends the corresponding order request.
     */
    public void onShowAllSwitch(boolean doRequest) {
        OrderListBase logic =
            (OrderListBase) getOrCreateSubscription().getRefreshableList().getLogic();
        // Contract search always uses NONE; otherwise the persisted setting chooses ALL or NONE.
        // With doRequest false only the filter changes, as in onViewCreatedGuarded before any
        // subscribe.
        OrdersStatusFilter filter =
            isSearchByConIdEx()
                ? OrdersStatusFilter.NONE
                : (AppConfig.instance.getShowAllOrders()
                    ? OrdersStatusFilter.ALL
                    : OrdersStatusFilter.NONE);
        logic.setStatusFilter(filter);
        if (doRequest) {
            logic.subscribe();
        }
    }

    @Override
    public void onViewCreatedGuarded(View rootView, Bundle bundle) {
        View headerWrapper = findViewById(R.id.table_header_wrapper);
        if (headerWrapper != null) {
            headerWrapper.setVisibility(View.GONE);
        }
        // The adapter is created here and set as the list's listener; every method using m_adapter
        // relies on this having run.
        RefreshableList list = getOrCreateSubscription().getRefreshableList();
        ListView listView = getList();
        m_adapter = createAdapter(list);
        list.setListener(m_adapter);
        listView.setNestedScrollingEnabled(true);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(m_listItemClick);
        BaseUIUtil.setupEmptyStateFromView(rootView, listView, m_adapter);
        onShowAllSwitch(false);
        registerForContextMenu(listView);
        View emptyView = rootView.findViewById(R.id.empty_list_view_text);
        if (emptyView != null) {
            // The empty-state text spans the full screen width.
            emptyView.getLayoutParams().width = BaseUIUtil.getScreenWidth(getActivity());
        }
        ManualCancelTimeDialog fragmentDialog =
            (ManualCancelTimeDialog) getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG);
        // The single-order dialog is only rebound when saved state exists, because the order id
        // comes from that bundle.
        if (fragmentDialog != null && bundle != null) {
            m_pendingCancelOrder = bundle.getLong(PENDING_CANCEL_ORDER);
            Runnable runnable = createManualCancelRunnable(fragmentDialog, m_pendingCancelOrder);
            setCancelTimeDialogListener(fragmentDialog, runnable);
        }
        ManualCancelTimeDialog fragmentCancelAllDialog =
            (ManualCancelTimeDialog)
                getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_TIME_TAG);
        if (fragmentCancelAllDialog != null) {
            Runnable runnable = createManualCancelAllRunnable(fragmentCancelAllDialog);
            setCancelTimeDialogListener(fragmentCancelAllDialog, runnable);
        }
        ManualCancelTimeDialog fragmentAllOrdersCancelTimeDialog =
            (ManualCancelTimeDialog)
                getChildFragmentManager().findFragmentByTag(MANUAL_CANCEL_ALL_ORDER_TIME_TAG);
        if (fragmentAllOrdersCancelTimeDialog != null) {
            Runnable runnable = createManualCancelAllOrderRunnable(fragmentAllOrdersCancelTimeDialog);
            setCancelTimeDialogListener(fragmentAllOrdersCancelTimeDialog, runnable);
        }
        // Results of the OCA warning arrive here under its tag and go to cancelOrder; they are
        // bound to this fragment's lifecycle.
        getChildFragmentManager()
            .setFragmentResultListener(
                OCA_CANCEL_WARNING_DIALOG_FRAGMENT_TAG,
                this,
                (requestKey, result) -> {
                    // result code 1 means the warning was confirmed
                    if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                        cancelOrder();
                    }
                });
    }

    private final AdapterView.OnItemClickListener m_listItemClick =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against the adapter shrinking between the tap and its handling; inactive
                // rows ignore clicks.
                if (m_adapter.getCount() > position) {
                    OrderRow row = (OrderRow) m_adapter.getItem(position);
                    if (!row.isInactive()) {
                        onItemClickInternal(view, row);
                    }
                } else {
                    logger().err(".m_listItemClick.onItemClick Adapter size changed since click event");
                }
            }
        };
}
