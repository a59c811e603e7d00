package trading.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountAnnotateData;
import app.activity.base.BaseActivity;
import app.activity.contractdetails.ContractOrdersEmptyState;
import app.activity.trades.TradingSettingsActivity;
import app.compat.AndroidResources;
import app.contract2.SecType;
import app.dialogs.BaseInfoDialog;
import app.dialogs.NoticeDialog;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.ManualCancelTimeDialog;
import app.shared.activity.orders.OrderDataParcelable;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderSummaryRow;
import app.shared.chart.ChartTraderHost;
import app.shared.chart.ChartTraderLinePriceType;
import app.shared.util.BaseUIUtil;
import app.watchlist.QuotePersistentItem;
import control.AllowedFeatures;
import control.Control;
import control.Record;
import kotlin.Pair;
import messages.InvalidDataException;
import orders.Order;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.RoutingSpec;
import impact.state.OrderPreviewRequest;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * The classic order entry screen (OrderEditActivity's fragment): the order ticket of
 * OrderEntryDataHolder, preview / transmit / cancel buttons, the account and funds rows, the
 * child orders list and, with chart trader on, the chart in the right sliding panel. The order
 * logic is OrderEditSubscription's presenter; this fragment shows its state.
 */
public class OrderEditFragment extends BaseOrderEditFragment<OrderEditSubscription, OrderEntryDataHolder>
        implements ChartTraderHost {

    private static final String TAG_FRAC_SHARES_HELP = "FRAC_SHARES_HELP";
    private static final String TAG_MID_PRICE_HELP = "MID_PRICE_HELP";

    private OrderEditState m_orderEditState = new OrderEditState();
    private boolean m_cashQuantityAdShown;
    private boolean m_sharesAdShown;
    private boolean m_priceCapChangedByUser;
    private View m_previewButton;
    private View m_transmitButton;
    private View m_cancelButton;
    private View m_pricePanel;
    private TextView m_messageView;
    private TextView m_buyingPowerLabel;
    private TextView m_buyingPowerValue;
    private View m_fundsOnHoldContainer;
    private TextView m_fundsOnHoldValue;
    private View m_fractionsAd;
    private View m_recInvAds;
    private TextView m_recInvAdsText;
    private View m_bondDescription;

    // BaseOrderEditFragment / SharedBaseFragment

    @Override
    public FragmentActivity activity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            logger().err(".activity: fragment is not attached");
        }
        return activity;
    }

    @Override
    public String loggerName() {
        return "OrderEditFragment";
    }

    @Override
    public String getNameForLog() {
        return "Order edit";
    }

    @Override
    public ActivityStateMask activityStateMask() {
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    @Override
    public boolean activitySupportsWideScreen() {
        return true;
    }

    @Override
    public void notifyRootContainerIfNeeded() {
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? ((BaseActivity) activity).createSubscriptionKey() : super.createSubscriptionKey();
    }

    /**
     * The presenter's builder reads: close position (CLS flag), cash entry, the predefined
     * account, OCA secondary order (OCA flag) and the account id the order was started for.
     */
    @Override
    public OrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        String accountId = m_intentData != null ? m_intentData.getStringExtra("sab.gt.act.order.account") : null;
        String predefinedAccount = predefinedAccountData() != null ? predefinedAccountData().accountId() : null;
        // No launcher of this screen asks for cash-quantity entry up front.
        return new OrderEditSubscription(key, this, m_record, m_side, MessageUtils.boolOrDefault(m_closePosition, false),
                false, predefinedAccount, m_initialOrderType, m_initialDominantPrice, accountId, isOCASecondaryOrder());
    }

    @Override
    public OrderEditState orderEditState() {
        return m_orderEditState;
    }

    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        OrderEditState state = restoreOrderEditState(savedInstanceState);
        if (state != null) {
            m_orderEditState = state;
        }
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void childNavigation(boolean enabled) {
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setChildNavigation(enabled);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_entry, container, false);
        onBaseCreateViewGuarded(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_previewButton = view.findViewById(R.id.oe_preview_button);
        m_transmitButton = view.findViewById(R.id.oe_transmit_button);
        m_cancelButton = view.findViewById(R.id.oe_cancel_order_button);
        m_pricePanel = view.findViewById(R.id.pricePanelContainer);
        m_messageView = view.findViewById(R.id.oe_message);
        m_buyingPowerLabel = view.findViewById(R.id.buyingPowerLabelTextView);
        m_buyingPowerValue = view.findViewById(R.id.buyingPowerValueTextView);
        m_fundsOnHoldContainer = view.findViewById(R.id.funds_on_hold_container);
        m_fundsOnHoldValue = view.findViewById(R.id.funds_on_hold_value);
        m_fractionsAd = view.findViewById(R.id.fractions_ad);
        m_recInvAds = view.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = view.findViewById(R.id.recurring_investment_ads_text);
        m_bondDescription = view.findViewById(R.id.bond_description);
        if (m_previewButton != null) {
            m_previewButton.setOnClickListener(v -> requestOrderPreview());
        }
        if (m_transmitButton != null) {
            m_transmitButton.setOnClickListener(v -> onTransmitClicked());
        }
        if (m_cancelButton != null) {
            m_cancelButton.setOnClickListener(v -> showDialog(12));
        }
        if (m_recInvAds != null) {
            m_recInvAds.setOnClickListener(v -> openRecurringInvestments());
        }
        if (m_fractionsAd != null) {
            m_fractionsAd.setOnClickListener(v -> showFractionalSharesHelpDialog());
        }
        // The presenter exists before the ticket: the ticket's conditions panel asks it for its
        // rules loader.
        OrderEditSubscription subscription = getOrCreateSubscription();
        setAndInitDataHolder(new OrderEntryDataHolder(new OrderEditProvider(this)));
        addOvernightTradingAdIfNeeded(view, subscription.getOrderRules());
        if (isEditMode()) {
            // The child orders of an edited order are listed under the ticket.
            ContractOrdersEmptyState childOrders = subscription.ensureChildOrdersTable(orderId());
            if (childOrders != null && getList() != null) {
                initOrdersList(childOrders);
            }
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle state) {
        onBaseSaveInstanceGuarded(state);
        m_orderEditState.setSide(m_side);
        saveOrderDataDirtyFlags();
        state.putParcelable("sab.gt.act.order.edit_state", m_orderEditState);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        setRecordListener(true);
        setSnapshotListenerIfNeeded();
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.resumeFragment(this);
        }
    }

    @Override
    public void processOrderRules(OrderRulesResponse rules, char side) {
        if (getActivityIfSafe() == null) {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            // Rules that arrive before the ticket exists are applied on resume (Base.onResumeGuarded).
            return;
        }
        holder.applyRules(rules, side);
        updateFromDefaultData(rules.getOrderRulesType());
        holder.onRefresh();
        updateFractionsAd();
        checkButtons();
        addOvernightTradingAdIfNeeded(getView(), rules);
    }

    /** The algo config arrived: the ticket's fields show the algo choices again. */
    @Override
    public void processIbalgoConfig() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.refreshFields();
        }
    }

    /** The parameters of the chosen algo arrived: the fields show them. */
    @Override
    public void processIbalgoParameters() {
        processIbalgoConfig();
    }

    /** Preview, transmit and cancel follow the order's state and the ticket's validity. */
    @Override
    public void checkButtons() {
        OrderEntryDataHolder holder = dataHolder();
        OrderEditSubscription subscription = getSubscription();
        if (holder == null || subscription == null) {
            return;
        }
        boolean done = isOrderDone(subscription.getOrderState());
        boolean enabled = !done && (!isEditMode() || holder.validateAll());
        BaseUIUtil.setVisibleOrGone(m_previewButton, !done);
        BaseUIUtil.setVisibleOrGone(m_transmitButton, !done);
        if (m_previewButton != null) {
            m_previewButton.setEnabled(enabled);
        }
        if (m_transmitButton != null) {
            m_transmitButton.setEnabled(enabled && !holder.isReadOnly());
        }
        BaseUIUtil.setVisibleOrGone(m_cancelButton, !done && isEditMode() && cancelIsAllowed());
    }

    @Override
    public void resetSliders() {
        runOnUiThread(this::checkButtons);
    }

    /** Transmits when the ticket validates; otherwise its message is shown. */
    @Override
    public void transmitOrder() {
        OrderEntryDataHolder holder = dataHolder();
        OrderEditSubscription subscription = getSubscription();
        if (holder == null || subscription == null) {
            return;
        }
        String errorMessage = holder.buildErrorMessage().toString();
        if (CoreUtils.isNotEmpty(errorMessage)) {
            subscription.setMessageState(errorMessage);
            return;
        }
        subscription.validateOrder();
        if (subscription.isOrderValid()) {
            subscription.submitOrder();
        }
    }

    /** Transmit asks for the confirmation dialog (11, which then transmits) when that is on. */
    private void onTransmitClicked() {
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null && subscription.presenter.isConfirmEnabled()) {
            showDialog(11);
        } else {
            transmitOrder();
        }
    }

    private void requestOrderPreview() {
        OrderEntryDataHolder holder = dataHolder();
        OrderEditSubscription subscription = getSubscription();
        if (holder == null || subscription == null) {
            logger().err(".requestOrderPreview: incomplete data");
            return;
        }
        String errorMessage = holder.buildErrorMessage().toString();
        if (CoreUtils.isNotEmpty(errorMessage)) {
            subscription.setMessageState(errorMessage);
        } else {
            subscription.requestOrderPreview();
        }
    }

    @Override
    public void updateContactOrders() {
        updateOrdersTableHeight();
    }

    @Override
    public void openOrderEditActivity(OrderRecord2 order, Double price) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(getStartIntent(activity, order, null, price));
        }
    }

    @Override
    public void onOrderDone(String status) {
        BaseUIUtil.setVisibleOrGone(m_previewButton, false);
        BaseUIUtil.setVisibleOrGone(m_transmitButton, false);
        BaseUIUtil.setVisibleOrGone(m_cancelButton, false);
    }

    /** A submitted order goes on to the post-trade screen when the build has one, else closes. */
    @Override
    public void onOrderSubmitted(Activity activity, Long orderId, String source) {
        if (orderId != null && Control.getInstance().getCacheManager().supportsOrderStatusScreen()) {
            Bundle args = requireArguments();
            args.putLong("sab.gt.act.order.orderId", orderId);
            orderId(orderId);
            startPostTrade();
        }
        activity.finish();
    }

    @Override
    public void updateRecurringInvestmentAds(Record record) {
        if (m_recInvAds == null) {
            return;
        }
        if (showRecurringInvestmentAds(record)) {
            m_recInvAdsText.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.RI_ORDER_ADS_3, record.symbol()), Html.FROM_HTML_MODE_LEGACY));
            m_recInvAds.setVisibility(View.VISIBLE);
        } else {
            m_recInvAds.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFromRecordImpl(Record record) {
        super.updateFromRecordImpl(record);
        updateRecentlyVisited(record);
        updateRecurringInvestmentAds(record);
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.updateSession(record);
        }
    }

    @Override
    public int overnightBannerLayoutId() {
        return R.layout.order_entry_overnight_banner;
    }

    @Override
    public void hideOvernightTradingAd() {
        Fragment adFragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View view = getView();
        if (view != null && adFragment != null) {
            getParentFragmentManager().beginTransaction().remove(adFragment).commit();
            BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.OvernightTradingAdContainer), false);
        }
    }

    @Override
    public void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse orderRules) {
        // Flag 201 suppresses the ad; it needs display-only rules with a URL and an allowed switch.
        if (rootView == null || BaseInfoDialog.isFlagged(201) || orderRules == null
                || orderRules.getPriceIncrementRules() == null
                || !CoreUtils.isNotEmpty(orderRules.getPriceIncrementRules().getUrl())
                || !orderRules.isDisplayOnly() || !allowOvernightTradingSwitch()) {
            return;
        }
        LinearLayout adContainer = rootView.findViewById(R.id.OvernightTradingAdContainer);
        if (adContainer == null) {
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
        if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
            LinearLayout fragmentContainer = adContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
            getParentFragmentManager().beginTransaction()
                    .add(fragmentContainer.getId(),
                            OvernightTradingAdFragment.newInstance(orderRules.getPriceIncrementRules().getUrl()),
                            OvernightTradingAdFragment.getTAG())
                    .commit();
        }
    }

    /** Confirms the overnight switch; declining puts the previous time in force back. */
    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle args) {
        QuotePersistentItem contract = contractDetails();
        if (contract == null) {
            return null;
        }
        boolean disabling = isOvernight();
        NoticeDialog dialog = new NoticeDialog(getActivity(), 200, true, false);
        dialog.setMessageRes(disabling ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
        dialog.setPositiveButton(AndroidResources.getString(R.string.YES), () -> {
            if (getActivityIfSafe() != null) {
                switchOvernightTrading(args.getBoolean("sab.gt.act.order.overnight_trading_enable_or_disable"));
            }
        });
        dialog.setNegativeButton(AndroidResources.getString(R.string.NO), () -> {
            OrderEntryDataHolder holder = dataHolder();
            RoutingSpec previous = (RoutingSpec) args.getSerializable("sab.gt.act.order.overnight_trading.rollback.tif");
            if (holder != null) {
                holder.updateRouting(holder.isOvernightSession(), previous);
            }
        });
        return dialog;
    }

    // Members OrderEditActivity, OrderEditProvider, OrderEditSubscription and the help sheets call

    public boolean cashQuantityAdShown() {
        return m_cashQuantityAdShown;
    }

    public void cashQuantityAdShown(boolean shown) {
        m_cashQuantityAdShown = shown;
    }

    public boolean sharesAdShown() {
        return m_sharesAdShown;
    }

    public void sharesAdShown(boolean shown) {
        m_sharesAdShown = shown;
        updateFractionsAd();
    }

    /** The order the ticket describes, for the presenter to preview, validate or send. */
    public Order createOrderRequest(boolean checkOnly, boolean collectWarnings) throws InvalidDataException {
        Order order = dataHolder().buildOrder(record().conidExchange(), m_localOrderId);
        order.setOrigin(orderOrigin());
        // An edit of a working order carries its id (Order's "created" slot, sent as ORDER_ID):
        // the server then modifies that order instead of placing a new one.
        Long orderId = orderId();
        if (orderId != null && orderId != 0L) {
            order.setCreatedAt(orderId);
        }
        return order;
    }

    public void setOrderSize(double size) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.applyEnteredValue(size);
        }
    }

    public void onQuantityChanged(Double quantity) {
        updateFractionsAd();
        checkButtons();
    }

    public void setMessageState(String message) {
        runOnUiThread(() -> {
            if (m_messageView != null) {
                m_messageView.setText(message);
                BaseUIUtil.setVisibleOrGone(m_messageView, CoreUtils.isNotEmpty(message));
            }
        });
    }

    public void setBuyingPowerAvailableFunds(OrderSummaryRow summary) {
        runOnUiThread(() -> {
            if (m_buyingPowerValue != null && m_buyingPowerLabel != null) {
                Pair<? extends CharSequence, ? extends CharSequence> row = summary.buildRow(record());
                m_buyingPowerLabel.setText(row.getFirst());
                m_buyingPowerValue.setText(row.getSecond());
            }
        });
    }

    public void setFundsOnHold(String value, AccountAnnotateData annotateData) {
        runOnUiThread(() -> {
            boolean show = CoreUtils.isMeaningful(value) && AllowedFeatures.showFundsOnHoldSetting.isEnabled(true);
            BaseUIUtil.setVisibleOrGone(m_fundsOnHoldContainer, show);
            if (show && m_fundsOnHoldValue != null) {
                m_fundsOnHoldValue.setText(value);
            }
        });
    }

    public void setPricePanelVisibility(boolean visible) {
        runOnUiThread(() -> BaseUIUtil.setVisibleOrGone(m_pricePanel, visible));
    }

    public void clearFailedOrderState() {
        super.clearFailedOrderState();
        checkButtons();
    }

    public void collapseOrderPreview() {
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setPreviewVisible(false);
        }
    }

    public void updateAttachedOrders() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null && holder.getPanelController() != null) {
            holder.getPanelController().refreshPanel();
        }
    }

    public void onOcaGroupChanged() {
        updateAttachedOrders();
        checkButtons();
    }

    public boolean isOcaValidationPreviewRequestInProcess() {
        OrderEditSubscription subscription = getSubscription();
        return subscription != null && subscription.isOcaValidationPreviewRequestInProcess();
    }

    /** The OCA validation preview came back: its messages show, the buttons follow. */
    public void onOCAValidationPreviewResult(OrderPreviewRequest.OrderPreviewResponse response) {
        runOnUiThread(this::checkButtons);
    }

    public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response) {
        checkButtons();
    }

    public void onAccountsListChanged() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null) {
            holder.onAccountChanged();
        }
    }

    public void onOrderStatusRequestFailed(String message) {
        setMessageState(message);
        checkButtons();
    }

    public void requestClarification() {
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.refreshOrder();
        }
    }

    /** Opens the trading settings for this contract; the ticket is kept for the return when asked. */
    public void openTradingSettingsActivity(boolean saveDataOnStop) {
        if (saveDataOnStop) {
            OrderDataParcelable data = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
            Bundle args = getArguments();
            if (data != null && args != null) {
                args.putParcelable("sab.gt.act.order.orderData", data);
            }
        }
        startTradingSettings(record() != null ? record().conidExchange() : null);
    }

    public void openTradingSettingsOnDecisionMakerPage() {
        startTradingSettings("DECISION_MAKER");
    }

    private void startTradingSettings(String page) {
        Intent intent = TradingSettingsActivity.getStartingIntent(getActivity(), page, false);
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void showManualOrderTimeWarningDialog(Account account) {
        // Accounts whose orders carry a manual order time ask for it when selected.
        if (account != null && account.isManualCancelTimeRequired() && getActivityIfSafe() != null
                && getParentFragmentManager().findFragmentByTag(MANUAL_CANCEL_TIME_TAG) == null) {
            ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
            dialog.setInitialArguments();
            dialog.show(getParentFragmentManager(), MANUAL_CANCEL_TIME_TAG);
        }
    }

    public void showPresetInfo() {
        showPresetsErrorMessageIfNeeded();
    }

    /** Bonds show their description row. */
    public void showBondDescriptionIfNeeded() {
        Record record = record();
        BaseUIUtil.setVisibleOrGone(m_bondDescription, record != null && SecType.BOND.equals(SecType.fromCode(record.secTypeCode())));
    }

    public void showFractionalSharesHelpDialog() {
        if (getActivityIfSafe() != null && getParentFragmentManager().findFragmentByTag(TAG_FRAC_SHARES_HELP) == null) {
            new FracSharesHelpBottomSheet().show(getParentFragmentManager(), TAG_FRAC_SHARES_HELP);
        }
    }

    public void invokeMidPriceHelpDialog() {
        runOnUiThread(this::showMidPriceHelpDialog);
    }

    public void showMidPriceHelpDialog() {
        if (getActivityIfSafe() != null && getParentFragmentManager().findFragmentByTag(TAG_MID_PRICE_HELP) == null) {
            new MidPriceHelpBottomSheet().show(getParentFragmentManager(), TAG_MID_PRICE_HELP);
        }
    }

    public void markPriceCapAsChangedByUser() {
        m_priceCapChangedByUser = true;
    }

    public boolean isPriceCapChangedByUser() {
        return m_priceCapChangedByUser;
    }

    /** The quantity goes to share mode with fractions: the ad has done its work. */
    public void enableFracShares() {
        OrderEntryDataHolder holder = dataHolder();
        if (holder != null && holder.isCashOrder()) {
            holder.toggleQuantityMode();
        }
        sharesAdShown(true);
    }

    /** The fractions ad shows for fractional order types until it has been shown. */
    public void updateFractionsAd() {
        runOnUiThread(() -> {
            OrderEntryDataHolder holder = dataHolder();
            OrderType type = holder != null ? holder.getOrderTypeInfo() : null;
            BaseUIUtil.setVisibleOrGone(m_fractionsAd, !m_sharesAdShown && type != null && type.isFractionalQuantity());
        });
    }

    public void updateSnapshotButton() {
        OrderEditSubscription subscription = getSubscription();
        ChartPriceSelectSubscription chart = subscription != null ? subscription.getOrderPreviewView() : null;
        if (chart != null) {
            chart.setActive(isSnapshotRecordEligible());
        }
    }

    public void syncPageConfigMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    /** Opens the post-trade screen for the order this screen placed. */
    public void startPostTrade() {
        Activity activity = getActivity();
        Long orderId = orderId();
        if (activity != null && orderId != null) {
            Intent intent = new Intent(activity, PostTradeExperienceActivity.class);
            intent.putExtras(requireArguments());
            intent.putExtra("sab.gt.act.order.orderId", orderId);
            intent.putExtra("sab.gt.activity.conidExchange", record().conidExchange());
            activity.startActivity(intent);
        }
    }

    // Chart trader: the chart in the right sliding panel moves the ticket's prices

    /** The sliding pane the activity wraps the content in when chart trader is on, else null. */
    public SlidingPaneLayout slidingPanel() {
        Activity activity = getActivity();
        View pane = activity != null ? activity.findViewById(R.id.sliding_panel) : null;
        return pane instanceof SlidingPaneLayout ? (SlidingPaneLayout) pane : null;
    }

    @Override
    public void closeRightPanel() {
        SlidingPaneLayout pane = slidingPanel();
        if (pane != null) {
            pane.closePane();
        }
    }

    @Override
    public void showChartTrader(boolean show) {
        SlidingPaneLayout pane = slidingPanel();
        if (pane != null) {
            if (show) {
                pane.openPane();
            } else {
                pane.closePane();
            }
        }
    }

    /** The chart fragment (re)attached: it moves this ticket's prices and follows its account. */
    public void syncChartPriceSelectSubscription(ChartPriceSelectFragment chartFragment) {
        chartFragment.priceSelectProvider(this);
        OrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setOrderPreviewView((ChartPriceSelectSubscription) chartFragment.getOrCreateSubscription());
            chartFragment.onOeChange(dataHolder(), orderId(), subscription.getOrderRules());
        }
    }

    @Override
    public void setPrice(ChartTraderLinePriceType priceType, double price) {
        OrderEntryBase field = priceField(priceType);
        if (field != null) {
            field.setValue(price);
            checkButtons();
        }
    }

    @Override
    public Object getCurrentPrice(ChartTraderLinePriceType priceType) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return null;
        }
        switch (priceType) {
            case limit:
                return holder.getLimitPrice();
            case stop:
                return holder.getStopPrice();
            case trigger:
                return holder.getTriggerPrice();
            default:
                return holder.getPriceCap();
        }
    }

    /** A snapshot is asked for only where the market data is snapshot-only. */
    @Override
    public boolean requestSnapshot() {
        if (!isSnapshotRecordEligible()) {
            return false;
        }
        setSnapshotListenerIfNeeded();
        return true;
    }

    private OrderEntryBase priceField(ChartTraderLinePriceType priceType) {
        OrderEntryDataHolder holder = dataHolder();
        if (holder == null) {
            return null;
        }
        for (OrderEntryBase entry : holder) {
            boolean match;
            switch (priceType) {
                case limit:
                    match = entry.getClass() == app.shared.activity.orders.PriceParamItem.class;
                    break;
                case stop:
                    match = entry.getClass() == app.shared.activity.orders.PrimaryPriceItem.class;
                    break;
                case priceCap:
                    match = entry.getClass() == app.shared.activity.orders.AlgoOrderParamItem.class;
                    break;
                default:
                    match = false;
            }
            if (match) {
                return entry;
            }
        }
        return null;
    }
}
