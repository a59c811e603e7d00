/*
 * Runs the order entry and order edit screen. Launch arguments and saved state are read into
 * fields, and a data holder of order entry rows is connected to a presenter (the subscription),
 * which supplies order rules, order state and market-data records. Dialogs and the cancel,
 * transmit and exit actions are routed from here. The setup order matters: onCreateGuarded reads
 * the arguments, contract, record and restart intent; onBaseCreateViewGuarded reads extras, saved
 * order data and the local order id; setAndInitDataHolder binds the holder; then the resume
 * callbacks apply rules and either saved or default data before the main order is refreshed on the
 * UI thread. Overnight trading is switched by restarting the activity with another contract, and
 * closed overnight banner ids are carried across restarts. A nested download mediator fetches a
 * PDF cost report and, when the download fails, fetches an error explanation before reporting.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import cancelorder.CancelOrderDialog;

import app.config.AppServices;

import app.contract.state.ContractSelectedParcelable;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.AllowedFeatures;
import control.ContractKey;
import control.Control;
import control.OrderTicket;
import control.Record;

import cookie.CookieReader;

import app.dialogs.BaseInfoDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.NoticeDialog;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import httprequester.HttpRequestTask;
import httprequester.HttpRequester;

import impact.state.ImpactFlags;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.orders.oca.OcaManager;

import orders.AttachOrderDisplayStatus;
import orders.OrderDisplayModel;
import orders.OrderRecord2;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.OrdersListener;
import orders.TimeInForce;

import org.json.JSONObject;

import app.recent.RecentVisitedStore;

import app.records.RecordHolder;
import records.RecordListener;

import res.StringIds;
import res.ViewIds;

import app.activity.base.AsyncUiHost;
import app.activity.contractdetails.SsoTradingUtils;
import trading.activity.orders.OvernightTradingScheduleResponse;
import shared.app.BaseTwsPlatform;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orders.OrderStatus;
import app.shared.persistent.AppConfig;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.AlertDialogFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.DismissCallback;
import app.shared.util.PermissionsManager;
import app.shared.util.SelectContractIntents;
import app.shared.web.DownloadManagerMediator;
import app.shared.web.OpenDownloadedContentBcastReceiver;

import sso.AssoAuthenticator;

import ssoserver.SsoAction;

import app.compat.AndroidResources;

import text.CoreUtils;
import text.Logger;

import utils.BaseLogger;
import utils.DebugSettings;
import utils.DelayedTask;
import utils.MessageUtils;
import utils.StringCallback;

import app.watchlist.QuotePersistentItem;

/**
 * Generic over the presenter type T and the entry data holder type H. Subclasses supply the
 * layout, banner, rules-processing and transmit hooks declared abstract below. The class listens
 * for market-data records, and it passes itself as the CancelHost of each ManualCancelHandler it
 * creates.
 */
public abstract class BaseOrderEditFragment<T extends BaseOrderEditPresenter, H extends BaseOrderEntryDataHolder>
        extends ContractOrdersFragment<T>
        implements RecordListener, ManualCancelHandler.CancelHost {
    /**
     * Market-data fields subscribed for the contract record. createFlagHolders wraps this set in a
     * new IntFlags for each RecordHolder built by setRecordListener and
     * setSnapshotListenerIfNeeded.
     */
    protected static final IntFlags FLAGS = new IntFlags(
            MarketDataField.FieldIdAlias0,
            MarketDataField.FieldId0,
            MarketDataField.FieldId1,
            MarketDataField.FieldId2,
            MarketDataField.FieldId3,
            MarketDataField.FieldId4,
            MarketDataField.FieldId5,
            MarketDataField.FieldId6,
            MarketDataField.FieldId48,
            MarketDataField.FieldId8,
            MarketDataField.FieldId9,
            MarketDataField.FieldId15,
            MarketDataField.FieldId16,
            MarketDataField.FieldId51,
            MarketDataField.FieldId20,
            MarketDataField.FieldId72,
            MarketDataField.FieldId93,
            MarketDataField.FieldId451,
            MarketDataField.FieldId18,
            MarketDataField.FieldId14,
            MarketDataField.FieldId19,
            MarketDataField.FieldId249,
            MarketDataField.FieldId184,
            MarketDataField.FieldId50,
            MarketDataField.FieldId183,
            MarketDataField.FieldId470,
            MarketDataField.FieldId471,
            MarketDataField.FieldId23,
            MarketDataField.FieldId162,
            MarketDataField.FieldId478,
            MarketDataField.FieldId578,
            MarketDataField.FieldId565,
            MarketDataField.FieldId589,
            MarketDataField.FieldId590,
            MarketDataField.FieldId135,
            MarketDataField.FieldId447
    );
    /**
     * Argument key. The main order updater writes false under it once the bound order state
     * reports isAllowed.
     */
    protected static final String FORCE_SUBMIT_MODE = "force_submit_mode";
    public static final String OCA_ORDERS_CHANGE_ACCOUNT_DISCARD_ORDER = "OCA_ORDERS_CHANGE_ACCOUNT_DISCARD_ORDER";
    public static final String PENDING_OCA_ORDER_LIST_FRAGMENT_TAG = "PENDING_OCA_ORDER_LIST_FRAGMENT_TAG";
    public static final String MANUAL_CANCEL_ALL_TIME_TAG = "manualCancelAllTimeTag";
    public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";
    public static final String YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES = "YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES";
    /**
     * The three tags below let the show methods skip showing a dialog that is already added. They
     * also let onViewCreatedGuarded find restored dialogs again and reattach m_alertDialogListener
     * to them.
     */
    private static final String ORDER_CONDITIONS_REMOVE_DIALOG_TAG = "ORDER_CONDITIONS_REMOVE_DIALOG_TAG";
    private static final String ACCOUNT_NOT_SELECTED_DIALOG_TAG = "ACCOUNT_NOT_SELECTED_DIALOG_TAG";
    private static final String OCA_REMOVE_DIALOG_TAG = "OCA_REMOVE_DIALOG_TAG";
    /**
     * Contract taken from the arguments in onCreateGuarded. updateFromRecordImpl can replace it
     * with one built from a record when its underlying is empty.
     */
    protected ContractSelectedParcelable m_contract;

    /**
     * Set only by setAndInitDataHolder. onResumeGuarded, updateFromSavedState and the main order
     * updater dereference it without a null check, so it must be set before those run.
     */
    protected H m_dataHolder;
    /**
     * Set in onCreateGuarded from the initial dominant price extra. When that extra is absent, it
     * holds Double.MAX_VALUE.
     */
    protected Double m_initialDominantPrice;

    protected OrderTypeToken m_initialOrderType;
    /**
     * Copy of the fragment arguments wrapped in an Intent, so the typed getXxxExtra readers with
     * defaults can be used on them.
     */
    protected Intent m_intentData;
    /**
     * Identifies the order locally. It comes from saved state, or the OCA child order id when
     * editing an OCA secondary order, or else the elapsedRealtime clock as a decimal string.
     */
    protected String m_localOrderId;

    /**
     * A non-empty group id marks an OCA secondary order. The child id then separates editing an
     * existing child from creating a new one.
     */
    protected String m_ocaGroupChildOrderId;
    protected String m_ocaGroupId;

    /**
     * Order side character, either 'B' or 'S' for the branches below, defaulting to 'B'.
     * setAndInitDataHolder replaces it with the side held by the restored edit state when that
     * side is not '\0'.
     */
    protected char m_side;
    protected String m_comboConidex;
    protected Record m_record;
    /**
     * Absolute value of the size extra, so a size of -100 passed for a sell becomes 100. It is 0
     * when no intent data is present.
     */
    protected double m_predefinedSize;
    protected Boolean m_closePosition;
    protected Boolean m_closeSide;
    /**
     * Order data waiting to be applied. onPostResumeGuarded applies it and sets it to null, so it
     * is applied once. onResumeGuarded can refill it from the arguments.
     */
    protected OrderDataParcelable m_orderData;
    /**
     * Parameters of the OCA child order being edited, loaded from OcaManager, with saved attach
     * and peg-best statuses laid over them.
     */
    protected OrderDataParcelable m_ocaSavedOrderData;
    /**
     * Spacer view whose height setupToIncreaseOeHeight keeps in step with the order entry layout.
     */
    protected View m_placeHolder;
    private static final String SAVED_STATE_ADDED_TO_RECENT = "SAVED_STATE_ADDED_TO_RECENT";
    protected String m_origin;
    /**
     * Order being edited. Null or 0 means a new order; isEditMode needs a non-null, non-zero
     * value.
     */
    private Long m_orderId;
    protected String m_partitionId;
    /**
     * Named through getNameForLog, so every subclass logs under its own name.
     */
    protected final BaseLogger m_logger = new BaseLogger(getNameForLog());

    private static final String SHOW_OVERNIGHT_TRADING_BANNER = "SHOW_OVERNIGHT_TRADING_BANNER";

    /**
     * Created at most once, when the banner stub is first inflated. After that it is only updated.
     */
    private OvernightBannerController m_overnightController;
    /**
     * Saved and restored with instance state, so updateRecentlyVisited records the contract once
     * per screen even after recreation.
     */
    private boolean m_addedToRecentItems = false;
    /**
     * Banner ids that were closed. showOvernightTradingBanner returns false for any id held here.
     * The set is saved with instance state and also passed into restart intents.
     */
    private final Set<String> m_showOvernightTradingBanner = new HashSet<>();

    /**
     * Built at the end of onCreateGuarded. switchOvernightTrading edits this same object before a
     * restart, and getRestartIntent hands it out.
     */
    private Intent m_restartIntent;
    private PredefinedAccount m_predefinedAccountData;
    private QuotePersistentItem m_contractDetails;
    private TextView m_tradingIneligibilityReasonsTextView;
    private View m_tradingIneligibilityReasonsContainer;
    /**
     * Discard-changes confirmation. It is created in onViewCreatedGuarded, released in
     * onDestroyViewGuarded, and returned for dialog id 20.
     */
    private NoticeDialog m_exitDialog;

    public BaseOrderEditFragment() {
    }

    /**
     * Opens the editor for an existing order. The contract is built from the record's fields, the
     * order's route code is passed as the partition id, and no origin is set.
     */
    public static Intent getStartIntent(
            Context ctx,
            OrderRecord2 r,
            Boolean sameRecord,
            Double dominantPrice
    ) {
        Character side = r.getSideCode();
        Long orderId = r.getOrderId();
        ContractSelectedParcelable contract = getContractData(r);
        return getStartIntent(ctx, sameRecord, dominantPrice, contract, side, orderId, null, r.getRouteCode());
    }

    /**
     * Builds the launch intent. With an order id, the dominant price goes under the plain dominant
     * price key; without one, it goes under the initial dominant price key, which onCreateGuarded
     * reads. Any non-null sameRecord, including false, stores true. The partition id is stored
     * under the market data availability key, which onCreateGuarded hands to the record.
     */
    public static Intent getStartIntent(
            final Context context,
            final Boolean sameRecord,
            final Double dominantPrice,
            final ContractSelectedParcelable contractData,
            final Character side,
            final Long orderId,
            String source,
            String partitionId
    ) {
        Intent intent = new Intent(context, AppServices.factory().orderEditActivity());
        intent.putExtra("sab.gt.contractdetails.data", contractData);
        intent.putExtra("sab.gt.act.contractdetails.orderSide", side);
        // Order id and dominant price are only added when present, so a new order launched with a
        // price of 12.5 carries just the initial price extra.
        if (orderId != null) {
            intent.putExtra("sab.gt.act.order.orderId", orderId);
            if (dominantPrice != null) {
                intent.putExtra("sab.gt.act.order.dominant_price", dominantPrice);
            }
        } else if (dominantPrice != null) {
            intent.putExtra("sab.gt.act.order.initial_dominant_price", dominantPrice);
        }
        if (sameRecord != null) {
            intent.putExtra("sab.gt.activity.orders.sameRecord", true);
        }
        if (CoreUtils.isNotEmpty(source)) {
            intent.putExtra("sab.gt.act.contractdetails.orderOrigin", source);
        }
        if (CoreUtils.isNotEmpty(partitionId)) {
            intent.putExtra("sab.gt.form.quotes.mktDataAvailability", partitionId);
        }
        return intent;
    }

    /**
     * Download outcome callback for the cost report. A failure counts a failed view on the
     * presenter's order model, and a success counts a view attempt. Both do nothing when there is
     * no presenter or no model.
     */
    private final StringCallback m_downloadCallBack = new StringCallback() {

        @Override
        public void onFailure(final String failureMsg) {
            final BaseOrderEditPresenter subscription = getSubscription();
            final ImpactFlags model = subscription != null ? subscription.getOrderModel() : null;
            if (model != null) {
                model.addViewFailed();
            }
        }

        @Override
        public void onSuccess(final Object result) {
            handleSuccess((String) result);
        }

        public void handleSuccess(final String result) {
            final BaseOrderEditPresenter subscription = getSubscription();
            final ImpactFlags model = subscription != null ? subscription.getOrderModel() : null;
            if (model != null) {
                model.addViewAttempt();
            }
        }
    };

    /**
     * Intent for an order in an OCA group. It carries only the contract, side and the two OCA ids.
     * A non-empty childOrderId makes isOCASecondaryOrderEdit true, while a null one makes the
     * screen a new OCA secondary order.
     */
    public static Intent createIntentForOCAGroupOrder(
            Activity activity,
            ContractSelectedParcelable contractData,
            char side,
            String ocaGroupId,
            String childOrderId
    ) {
        Intent intent = new Intent(activity, AppServices.factory().orderEditActivity());
        intent.putExtra("sab.gt.contractdetails.data", contractData);
        intent.putExtra("sab.gt.act.contractdetails.orderSide", side);
        intent.putExtra("sab.gt.act.order.oca_group_id", ocaGroupId);
        intent.putExtra("sab.gt.act.order.oca_child_order_id", childOrderId);
        return intent;
    }

    @Override
    public abstract FragmentActivity activity();

    public abstract void addOvernightTradingAdIfNeeded(View oeView, OrderRulesResponse presets);

    /**
     * Only new orders may switch, and only when the contract and arguments exist. A non-overnight
     * contract can always switch. An overnight contract can switch only when a previous contract
     * is stored to return to.
     */
    public boolean allowOvernightTradingSwitch() {
        QuotePersistentItem contract = contractDetails();
        Bundle args = getArguments();
        return !isEditMode() && contract != null && args != null
                && (!contract.getContractId().isOvernight() || args.getParcelable("sab.gt.contractdetails.data.previous") != null);
    }

    public int bottomPanelExtraPadding() {
        return 0;
    }

    /**
     * Cancelling needs a logged-in session, an order state that has a source, and a status
     * reference that OrderStatus says allows cancellation.
     */
    @Override
    public boolean cancelIsAllowed() {
        return Control.getInstance().isLoggedIn()
                && getSubscription().getOrderState().hasSource()
                && OrderStatus.cancellationAllowed(getSubscription().getOrderState().getReference());
    }

    /**
     * Needs a data holder, because the cancel is issued for the holder's account. The fragment
     * itself is passed as the handler's CancelHost.
     */
    public void cancelOrder() {
        ManualCancelHandler manualCancelHandler = new ManualCancelHandler(this);
        H dataHolder = dataHolder();
        if (dataHolder != null) {
            manualCancelHandler.handleCancel(dataHolder.getAccount());
        }
    }

    @Override
    public OrdersListener cancelOrderProcessor() {
        return getSubscription().getOrderConfig();
    }

    /**
     * Called through CancelHost when a manual cancel begins; the presenter resets its fragment
     * state.
     */
    @Override
    public void cancelStarted() {
        getSubscription().resetFragment();
    }

    public void checkButtons() {
        //do nothing
    }

    /**
     * Passes the current status reference as a string, or null when there is none, to the string
     * overload. Nothing happens without a presenter.
     */
    public void checkOrderIsDone() {
        BaseOrderEditPresenter subscription = getSubscription();
        if (subscription != null) {
            Object status = subscription.getOrderState().getReference();
            checkOrderIsDone(status != null ? status.toString() : null);
        }
    }

    /**
     * A new local id is generated only when one already exists. Clearing the order id makes
     * isEditMode false, so the screen is treated as a new order again.
     */
    public void clearFailedOrderState() {
        if (m_localOrderId != null) {
            m_localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }
        orderId(null);
    }

    /**
     * An empty id falls back to the id for the holder's current order mode. If that is also empty,
     * nothing is recorded. With remember set, the dismissal is stored in settings, and
     * initializeOvernightBannerVisibilityState reads it back the next time the screen is created.
     */
    public void closeOvernightTradingBanner(String bannerId, boolean remember) {
        if (CoreUtils.isEmpty(bannerId)) {
            bannerId = overnightTradingBannerId();
        }

        if (CoreUtils.isNotEmpty(bannerId)) {
            m_showOvernightTradingBanner.add(bannerId);
            if (remember) {
                AppServices.settings().dismissBanner(bannerId);
            }
        }
    }

    public QuotePersistentItem contractDetails() {
        return m_contractDetails;
    }

    public IntFlags createFlagHolders() {
        return new IntFlags(FLAGS);
    }

    /**
     * Rebuilds the launch extras from the current arguments so the activity can be restarted into
     * the same order. sameRecord is always true and the order id defaults to 0. The combo conid
     * and partition id are copied only when non-empty.
     */
    public Intent createIntentForRestart() {
        Intent intent = new Intent(getContext(), getActivity().getClass());
        Bundle args = new Bundle(getArguments());
        // A fresh request id keeps each restart intent distinct from the one that started the
        // current activity.
        intent.putExtra("sab.gt.intent.counter", AsyncUiHost.nextRequestId());
        intent.putExtra("sab.gt.contractdetails.data",
                (ContractSelectedParcelable) args.getParcelable("sab.gt.contractdetails.data"));
        intent.putExtra("sab.gt.contractdetails.data.previous",
                (ContractSelectedParcelable) args.getParcelable("sab.gt.contractdetails.data.previous"));
        intent.putExtra("sab.gt.act.contractdetails.orderSize", args.getDouble("sab.gt.act.contractdetails.orderSize"));
        intent.putExtra("sab.gt.act.contractdetails.orderSide", args.getChar("sab.gt.act.contractdetails.orderSide"));
        intent.putExtra("sab.gt.act.contractdetails.orderClose", args.getBoolean("sab.gt.act.contractdetails.orderClose"));
        intent.putExtra("sab.gt.activity.orders.sameRecord", true);
        intent.putExtra("sab.gt.form.quotes.mktDataAvailability",
                args.getString("sab.gt.form.quotes.mktDataAvailability"));
        intent.putExtra("sab.gt.act.contractdetails.orderOrigin", args.getString("sab.gt.act.contractdetails.orderOrigin"));
        intent.putExtra("sab.gt.act.order.orderId", args.getLong("sab.gt.act.order.orderId", 0L));
        intent.putExtra("sab.gt.act.order.oca_group_id", args.getString("sab.gt.act.order.oca_group_id"));
        intent.putExtra("sab.gt.act.order.oca_child_order_id", args.getString("sab.gt.act.order.oca_child_order_id"));
        intent.putExtra("sab.gt.act.order.account.data", args.getSerializable("sab.gt.act.order.account.data"));

        String comboConId = args.getString("sab.gt.activity.order.open.combo.conid");
        if (CoreUtils.isNotEmpty(comboConId)) {
            intent.putExtra("sab.gt.activity.order.open.combo.conid", comboConId);
        }

        String partitionId = args.getString("sab.gt.pportfolio.partition.id");
        if (CoreUtils.isNotEmpty(partitionId)) {
            intent.putExtra("sab.gt.pportfolio.partition.id", partitionId);
        }

        // Takes a snapshot of the closed banners at the time of the call. switchOvernightTrading
        // writes them again because banners may be closed after onCreateGuarded built this intent.
        intent.putExtra(SHOW_OVERNIGHT_TRADING_BANNER, m_showOvernightTradingBanner
                .toArray(new String[0]));

        return intent;
    }

    public abstract AlertDialog createOvernightTradingSwitchDialog(Bundle args);

    public H dataHolder() {
        return m_dataHolder;
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return m_dialogDismissListener;
    }

    /**
     * Attached to every dialog in onPrepareDialog. On dismissal it calls setControlsEnabled(false)
     * on the presenter.
     */
    private final DialogInterface.OnDismissListener m_dialogDismissListener =
            different -> getSubscription().setControlsEnabled(false);

    public BaseOrderEditFragment<T, H>.EUCostsDownloadManagerMediator downloadManagerMediator() {
        return m_downloadManagerMediator;
    }

    /**
     * The mediator's host never reports a pending request, so clearPendingRequest has nothing to
     * clear. Download results go to m_downloadCallBack.
     */
    protected final BaseOrderEditFragment<T, H>.EUCostsDownloadManagerMediator m_downloadManagerMediator =
            new EUCostsDownloadManagerMediator(
                    new DownloadManagerMediator.DownloadHost() {
                        @Override
                        public void clearPendingRequest() {
                        }

                        @Override
                        public boolean hasPendingRequest() {
                            return false;
                        }

                        @Override
                        public Activity getActivity() {
                            return BaseOrderEditFragment.this.getActivity();
                        }
                    },
                    new BaseLogger(BaseOrderEditFragment.class.getSimpleName() + ".DownloadManagerMediator"),
                    m_downloadCallBack
            );

    /**
     * Looks up the live record by the contract's extended conid.
     */
    public Record findRecord(ContractSelectedParcelable contract) {
        return Control.getInstance().findRecord(contract.conidEx());
    }

    public abstract String getNameForLog();

    public OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext destination) {
        return this.dataHolder().toParcelable(destination);
    }

    /**
     * When market data is snapshot-only, a record fetched by conidEx is used instead of the one
     * held since onCreateGuarded.
     */
    public Record getRecordOrSnapshot() {
        return isSnapshotRecordEligible() ? getSnapshotRecord() : m_record;
    }

    public Record getSnapshotRecord() {
        return Control.getInstance().getRecordByConidEx(m_record.getConidEx());
    }

    /**
     * Clears info dialog flag 201 before hiding the ad.
     */
    public void hideAndSuppressOvernightTradingAd() {
        BaseInfoDialog.clearFlag(201);
        hideOvernightTradingAd();
    }

    public abstract void hideOvernightTradingAd();

    /**
     * A trading schedule is taken from the presenter only when the holder is overnight eligible
     * and the banner for the current mode is not closed; otherwise it stays null. The stub is
     * inflated once, and only with a schedule, a layout id that is neither zero nor max int, and a
     * view. An existing controller is updated either way, so it also receives null when these
     * conditions fail.
     */
    public void inflateOvernightBannerIfNeeded(View view) {
        H dataHolder = this.dataHolder();
        OvernightTradingScheduleResponse tradingSchedule = null;
        if (dataHolder != null && dataHolder.isOvernightEligible() && showOvernightTradingBanner()) {
            BaseOrderEditPresenter subscription = getSubscription();
            if (subscription != null) {
                tradingSchedule = subscription.getTradingSchedule();
            }
        }
        int layoutId = overnightBannerLayoutId();
        if (tradingSchedule != null && !CoreUtils.isZeroOrMaxInt(layoutId) && m_overnightController == null && view != null) {
            ViewStub overnightStub = view.findViewById(ViewIds.overnight_banner_stub);
            overnightStub.setLayoutResource(layoutId);
            m_overnightController = new OvernightBannerController(overnightStub.inflate(), this);
        }
        if (m_overnightController != null) {
            m_overnightController.updateBanner(tradingSchedule);
        }
    }

    /**
     * Runs after onCreateGuarded, which fills m_intentData and m_contract. Missing intent data
     * leaves defaults: size 0, both close flags false, order id 0.
     */
    public void onBaseCreateViewGuarded(View view, Bundle savedInstanceState) {

        m_contractDetails = m_contract != null ? m_contract.getQuoteItem() : null;

        m_predefinedSize = m_intentData != null ? Math.abs(m_intentData.getDoubleExtra("sab.gt.act.contractdetails.orderSize", 0d)) : 0d;
        m_closePosition = m_intentData != null && m_intentData.getBooleanExtra("sab.gt.act.contractdetails.orderClose", false);
        m_closeSide = m_intentData != null && m_intentData.getBooleanExtra("sab.gt.act.contractdetails.orderCloseSide", false);
        m_origin = m_intentData != null
                ? m_intentData.getStringExtra("sab.gt.act.contractdetails.orderOrigin")
                : null;
        // An order id from the intent wins. The saved id below is used only when the intent gave
        // 0.
        m_orderId = m_intentData != null ? m_intentData.getLongExtra("sab.gt.act.order.orderId", 0L) : 0L;
        m_partitionId = m_intentData != null ? m_intentData.getStringExtra("sab.gt.pportfolio.partition.id") : null;
        m_ocaGroupId = m_intentData != null ? m_intentData.getStringExtra("sab.gt.act.order.oca_group_id") : null;
        m_ocaGroupChildOrderId = m_intentData != null ? m_intentData.getStringExtra("sab.gt.act.order.oca_child_order_id") : null;
        m_predefinedAccountData = m_intentData != null && m_intentData.hasExtra("sab.gt.act.order.account.data") ?
                (PredefinedAccount) m_intentData.getSerializableExtra("sab.gt.act.order.account.data") : null;
        // Restores what onBaseSaveInstanceGuarded wrote. Closed banner ids are merged into the
        // set, and duplicates are ignored by the set.
        if (savedInstanceState != null) {
            m_localOrderId = savedInstanceState.getString("sab.gt.act.order.localOrderId");
            m_orderData = savedInstanceState.getParcelable("sab.gt.act.order.orderData");
            if (m_orderId == 0L) {
                m_orderId = savedInstanceState.getLong("sab.gt.act.order.orderId");
            }
            m_addedToRecentItems = savedInstanceState.getBoolean(SAVED_STATE_ADDED_TO_RECENT, false);
            String[] banners = savedInstanceState.getStringArray(SHOW_OVERNIGHT_TRADING_BANNER);
            if (banners != null) {
                m_showOvernightTradingBanner.addAll(Arrays.asList(banners));
            }
        }

        // Editing an existing OCA child loads its parameters from OcaManager. Attach and peg-best
        // statuses from saved data overwrite them only when they parse to a status that is not
        // null, so an in-progress status survives recreation.
        if (isOCASecondaryOrderEdit()) {
            m_ocaSavedOrderData = OrderDataParcelable.fromOrder(
                    OcaManager.getInstance().getChildOrder(m_ocaGroupChildOrderId).getOrderParams()
            );

            if (m_orderData != null) {
                AttachOrderDisplayStatus savedOrderDataStatus =
                        AttachOrderDisplayStatus.parse(m_orderData.getAttachStatus());
                if (savedOrderDataStatus != null && savedOrderDataStatus.getStatus() != null) {
                    m_ocaSavedOrderData.setAttachStatus(m_orderData.getAttachStatus());
                }

                AttachOrderDisplayStatus savedPegBestSecondaryOrderDataStatus =
                        AttachOrderDisplayStatus.parse(m_orderData.getPegBestStatus());
                if (savedPegBestSecondaryOrderDataStatus != null && savedPegBestSecondaryOrderDataStatus.getStatus() != null) {
                    m_ocaSavedOrderData.setPegBestStatus(m_orderData.getPegBestStatus());
                }
            }
        }
        // Runs after the saved-state restore, so a saved id is kept. Otherwise an OCA child edit
        // reuses the child order id, and anything else gets a clock-based id.
        if (m_localOrderId == null) {
            m_localOrderId = isOCASecondaryOrderEdit() ?
                    m_ocaGroupChildOrderId
                    : Long.toString(SystemClock.elapsedRealtime());
        }

        m_placeHolder = view.findViewById(ViewIds.order_place_holder);

        // Called last because the banner check needs the holder and presenter state set above.
        inflateOvernightBannerIfNeeded(view);
    }

    /**
     * Besides the bundle, the order data is also written into the arguments, where onResumeGuarded
     * can find it. It is kept in m_orderData as well, so the next onPostResumeGuarded applies it
     * again.
     */
    public void onBaseSaveInstanceGuarded(Bundle outState) {
        outState.putString("sab.gt.act.order.localOrderId", m_localOrderId);
        outState.putBoolean(SAVED_STATE_ADDED_TO_RECENT, m_addedToRecentItems);
        outState.putStringArray(SHOW_OVERNIGHT_TRADING_BANNER,
                m_showOvernightTradingBanner.toArray(new String[0]));

        OrderDataParcelable saveData = getOrderData(OrderDataParcelable.ParcelableContext.SAVE_STATE);
        if (saveData != null) {
            outState.putParcelable("sab.gt.act.order.orderData", saveData);
            Bundle args = getArguments();
            if (args != null) {
                args.putParcelable("sab.gt.act.order.orderData", saveData);
            }
            m_orderData = saveData;
        }
        if (m_orderId != null) {
            outState.putLong("sab.gt.act.order.orderId", m_orderId);
        }
    }

    /**
     * Builds the dialog for a numeric id. Ids not handled here, or cases that produced null, fall
     * through to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity factory) {
        Dialog dialog = null;

        switch (id) {
            case 16:
                dialog = getSubscription().createWarningDialog();
                break;

            case 20:
                // Returns the instance built in onViewCreatedGuarded, so it is null after
                // onDestroyViewGuarded.
                dialog = m_exitDialog;
                break;

            case 13:
                dialog = getSubscription().createErrorDialog();
                break;

            // Confirming runs transmitOrder; the unlocker calls setControlsEnabled(false) on the
            // presenter.
            case 11: {
                dialog = BaseUIUtil.createConfirmationDialog(getContext(), StringIds.transmit_confirmation,
                        ORDER_TRANSMITER, TRANSMIT_UNLOCKER);
                dialog.setCancelable(true);
                break;
            }
            // Internal builds use CancelOrderDialog, and other builds use a yes/no question. Both
            // run cancelOrder on confirm.
            case 12: {
                if (AllowedFeatures.isInternalBuild()) {
                    dialog = new CancelOrderDialog(factory, 12, ORDER_CANCELER);
                } else {
                    dialog = BaseUIUtil.createQuestionDialog(
                            getActivity(),
                            AndroidResources.getString(StringIds.cancel_order_question),
                            StringIds.yes,
                            StringIds.no,
                            ORDER_CANCELER,
                            null);
                }
                break;
            }
            // Needs args holding the trading currency and price magnifier; they fill the formatted
            // message. Only an OK button is shown, and it has no action.
            case 165: {
                String tradingCurrency = args.getString("sab.gt.order.rule.trading.currency");
                String magnifier = args.getString("sab.gt.order.rule.price.magnifier");

                ConfirmDialog sharesDialog = new ConfirmDialog(factory, 165, null, null,
                        AndroidResources.getFormattedString(StringIds.order_quantity_must_be_shares,
                                new Object[]{tradingCurrency, magnifier}));
                sharesDialog.setNegativeButton(null, null);
                sharesDialog.setPositiveButton(AndroidResources.getString(StringIds.ok), null);
                dialog = sharesDialog;
                break;
            }
            // The args come from showPresetsErrorMessageIfNeeded, carrying the message under
            // ERROR_MESSAGE.
            case 124: {
                dialog = InvalidPresetsDialog.create(factory, args);
                break;
            }
            // The args come from switchToOvernightTrading.
            case 200: {
                dialog = createOvernightTradingSwitchDialog(args);
                break;
            }
            default:
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args, factory);
        }
        return dialog;
    }

    /**
     * First setup step. The subclass restores its edit state from the bundle before anything reads
     * it.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initOrderEditState(savedInstanceState);
        }

        // The arguments are copied into an Intent here. The banner state below reads the banner
        // extra from it, so this step must come first.
        m_intentData = new Intent();
        m_intentData.putExtras(getArguments());

        initializeOvernightBannerVisibilityState(savedInstanceState);

        m_contract = ContractSelectedParcelable.fromIntentNonNull(m_intentData);
        // Falls back to a buy when the side extra is missing.
        m_side = m_intentData.getCharExtra("sab.gt.act.contractdetails.orderSide", 'B');
        m_record = findRecord(m_contract);
        m_comboConidex = m_intentData.getStringExtra("sab.gt.activity.order.open.combo.conid");

        // Double.MAX_VALUE marks a missing extra. When the value is missing, zero or max, the type
        // starts as LIMIT; otherwise it is UNSPECIFIED. For example, no extra gives LIMIT with
        // MAX_VALUE stored, while 12.5 gives UNSPECIFIED with 12.5 stored.
        Double dominantPrice = m_intentData.getDoubleExtra("sab.gt.act.order.initial_dominant_price", Double.MAX_VALUE);
        if (MessageUtils.isNullOrZeroOrMax(dominantPrice)) {
            m_initialDominantPrice = dominantPrice;
            m_initialOrderType = OrderTypeToken.LIMIT;
        } else {
            m_initialDominantPrice = dominantPrice;
            m_initialOrderType = OrderTypeToken.UNSPECIFIED;
        }

        // This is the partition id that getStartIntent stored under the availability key; it
        // overrides the record's market data availability.
        String source = m_intentData.getStringExtra("sab.gt.form.quotes.mktDataAvailability");
        if (CoreUtils.isNotEmpty(source)) {
            m_record.setMarketDataAvailability(source);
        }

        // Built last, after every argument above has been read.
        m_restartIntent = createIntentForRestart();
    }

    /**
     * Builds a quote item from an order record's fields. The locate code is used for both the
     * underlying and the listing name.
     */
    private static ContractSelectedParcelable getContractData(OrderRecord2 r) {
        return new ContractSelectedParcelable(
                new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(r.getInstrumentKey()))
                        .withUnderlying(r.getLocateCode())
                        .withCategory(r.getCounterparty())
                        .withSecType(r.getMarket())
                        .withListingName(r.getLocateCode())
                        .withDescriptions(r.getTradingCurrency(), r.getSecurityType(), r.getCountry(), r.getPortfolioCode())
                        .withTradeClass(r.getExchangeCode()).build()
        );
    }

    /**
     * Forms the union of closed ids saved in instance state, ids 221 and 222 dismissed for good in
     * settings, and ids passed in by a restart intent.
     */
    private void initializeOvernightBannerVisibilityState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] banners = savedInstanceState.getStringArray(SHOW_OVERNIGHT_TRADING_BANNER);
            if (banners != null) {
                m_showOvernightTradingBanner.addAll(Arrays.asList(banners));
            }
        }
        String suggestedBannerId = String.valueOf(221);
        if (AppServices.settings().isBannerDismissed(suggestedBannerId)) {
            m_showOvernightTradingBanner.add(suggestedBannerId);
        }
        String routeBannerId = String.valueOf(222);
        if (AppServices.settings().isBannerDismissed(routeBannerId)) {
            m_showOvernightTradingBanner.add(routeBannerId);
        }
        if (m_intentData != null && m_intentData.hasExtra(SHOW_OVERNIGHT_TRADING_BANNER)) {
            String[] banners = m_intentData.getStringArrayExtra(SHOW_OVERNIGHT_TRADING_BANNER);
            if (banners != null) {
                m_showOvernightTradingBanner.addAll(Arrays.asList(banners));
            }
        }
    }

    /**
     * The exit dialog's dismiss action is removed and the dialog dropped before the view goes
     * away. The holder's onDismiss runs after the superclass teardown.
     */
    @Override
    public void onDestroyViewGuarded() {
        if (m_exitDialog != null) {
            m_exitDialog.setDismissAction(null);
            m_exitDialog = null;
        }
        super.onDestroyViewGuarded();
        DismissCallback dataHolder = dataHolder();
        if (dataHolder != null) {
            dataHolder.onDismiss();
        }
    }

    public abstract void onOrderSubmitted(Activity activity, Long orderId, String source);

    /**
     * Uncommitted modifications are cleared first. Saved data then takes priority and is consumed.
     * Defaults are bound only for a new order whose rules have arrived and whose presenter has no
     * pending order. Dirty flags restored from the edit state are applied afterwards, so they are
     * not overwritten by the binding.
     */
    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        H dataHolder = dataHolder();
        if (dataHolder == null) {
            return;
        }
        BaseOrderEditPresenter subscription = getSubscription();
        OrderRulesResponse response = subscription != null ? subscription.getOrderRules() : null;

        dataHolder.clearModifications();

        if (m_orderData != null) {
            updateFromSavedState(m_orderData);
            m_orderData = null;
        } else {
            if (m_orderId == null && response != null && !subscription.isOrderPending()) {
                updateFromDefaultData();
            }
        }

        restoreOrderDataDirtyFlagsIfNeeded();
        updateMainOrderFromOrderData();
        checkButtons();
    }

    /**
     * Every dialog shown through this host gets the shared dismiss listener.
     */
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        dialog.setOnDismissListener(m_dialogDismissListener);
        return super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Rules are applied to a holder only once, tracked by isResponseReceived. Order data saved
     * into the arguments is picked up here when nothing was restored.
     */
    @Override
    public void onResumeGuarded() {
        BaseOrderEditPresenter subscription = getSubscription();
        OrderRulesResponse response = null;
        if (subscription != null) {
            response = subscription.getOrderRules();
        }
        if (response != null && !m_dataHolder.isResponseReceived()) {
            m_dataHolder.applyRules(response, m_side);
        }


        Bundle args = getArguments();
        if (m_orderData == null && args != null) {
            m_orderData = args.getParcelable("sab.gt.act.order.orderData");
        }
        if (subscription != null) {
            // NamedRunnable equality is by name. A pending action matching exit or full search is
            // swapped for this fragment's own instance, whose run refers to this fragment.
            Runnable pendingAction = subscription.getPendingAction();
            if (CoreUtils.objectsEqual(pendingAction, m_exit)) {
                subscription.setPendingAction(m_exit);
            } else if (CoreUtils.objectsEqual(pendingAction, m_fullSearch)) {
                subscription.setPendingAction(m_fullSearch);
            }

            // The exit dialog must exist here; onViewCreatedGuarded creates it before resume.
            updateExitDialogAction(subscription.getPendingAction());
        }
        RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(requireContext());

    }

    /**
     * The exit dialog's Yes button runs whatever action the presenter holds at the moment of the
     * click, not the action set when the dialog was built.
     */
    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_exitDialog = new NoticeDialog(getActivity(), 20) {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                setMessageRes(StringIds.discard_changes_question);
                setNegativeButton(AndroidResources.getString(StringIds.no), null);
                setPositiveButton(AndroidResources.getString(StringIds.yes), this::runPendingAction);
                super.onCreate(savedInstanceState);
            }

            public final void runPendingAction() {
                BaseOrderEditPresenter subscription = getSubscription();
                Runnable pendingAction = subscription != null ? subscription.getPendingAction() : null;
                if (pendingAction != null) {
                    pendingAction.run();
                }
            }
        };
        m_tradingIneligibilityReasonsContainer = view.findViewById(ViewIds.trading_ineligibility_container);
        m_tradingIneligibilityReasonsTextView = view.findViewById(ViewIds.trading_ineligibility_text);

        // After recreation the fragment manager restores these dialogs; they are given this
        // fragment's listener again so their buttons still act.
        Fragment conditionsRemoveFragment = activity().getSupportFragmentManager().findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG);
        if (conditionsRemoveFragment != null) {
            ((AlertDialogFragment) conditionsRemoveFragment).setOnAlertDialogFragmentListener(m_alertDialogListener);
        }

        Fragment ocaRemoveFragment = activity().getSupportFragmentManager().findFragmentByTag(OCA_REMOVE_DIALOG_TAG);
        if (ocaRemoveFragment != null) {
            ((AlertDialogFragment) ocaRemoveFragment).setOnAlertDialogFragmentListener(m_alertDialogListener);
        }
    }

    /**
     * Passes the presenter's order id as the "order" parameter of the single sign-on action.
     * getOrCreateSubscription ensures a presenter exists.
     */
    public void openForecastTrader() {
        SsoAction action = SsoAction.forEventTrader();
        action.addParams(Collections.singletonMap("order", getOrCreateSubscription().getOrderId().toString()));
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AssoAuthenticator.openSsoBrowser(activity, action);
        } else {
            logger().err("openForecastTrader. Can't open SSO action. Activity is null");
        }
    }

    /**
     * Without an account nothing happens. Otherwise the order ad flag is turned off before the
     * request is sent, even when no activity is available.
     */
    public void openRecurringInvestments() {
        Account account = dataHolder().getAccount();
        if (account != null) {
            AppConfig.instance.setRecurringInvestmentsOrderAds(false);
        } else {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RecurringInvestmentManager.sendConIdRequest(activity, record().getDescriptorInfo().getConid(), account.getAccountId());
        } else {
            logger().err("createOrModifyRecurringInvestment. Can't open SSO action. Activity is null");
        }
    }

    public abstract OrderEntryState orderEditState();

    public String orderOrigin() {
        return m_origin;
    }

    public abstract int overnightBannerLayoutId();

    /**
     * OVT mode maps to banner id 221 and OND to 222. Any other mode, or no holder, returns null.
     */
    public String overnightTradingBannerId() {
        H dataHolder = m_dataHolder;
        TimeInForce mode = dataHolder != null ? dataHolder.getOrderMode() : null;
        if (CoreUtils.objectsEqual(mode, TimeInForce.OVT)) {
            return String.valueOf(221);
        }

        if (CoreUtils.objectsEqual(mode, TimeInForce.OND)) {
            return String.valueOf(222);
        }

        return null;
    }

    public String partitionId() {
        return m_partitionId;
    }

    public PredefinedAccount predefinedAccountData() {
        return m_predefinedAccountData;
    }

    public abstract void processIbalgoConfig();

    public abstract void processIbalgoParameters();

    public abstract void processOrderRules(final OrderRulesResponse response, char side);

    public Record record() {
        return m_record;
    }

    /**
     * A verification message from the holder is shown instead of requesting the preview.
     * pendingPreview is set before asking for storage permission. If no request was needed it is
     * cleared and the preview is requested at once; otherwise storagePermissionsChanged resumes
     * the preview once permission is granted.
     */
    public void requestOrderPreviewWithIbkrEuCostReport() {
        BaseOrderEditPresenter subscription = locateSubscription();
        if (subscription != null) {
            String message = null;
            H dataHolder = dataHolder();
            if (dataHolder != null) {
                message = dataHolder.getVerificationMessage(BaseOrderEntryDataHolder.VerificationType.Regular);
            }
            if (CoreUtils.isNotEmpty(message)) {
                subscription.setMessageState(message);
            } else {
                subscription.setPendingPreview(true);
                boolean permissionRequested = PermissionsManager.requestStoragePermissions(activity());
                if (!permissionRequested) {
                    subscription.setPendingPreview(false);
                    subscription.requestOrderPreviewWithIbkrEuCostReport();
                } else {
                    MessageUtils.logError("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
                }
            }
        } else {
            MessageUtils.logError("BaseOrderEditFragment: failed to request Order Preview for IBKR EU Cost Report since no order subscription available.");
        }
    }

    /**
     * When a banner may be shown, the schedule is requested from the presenter. Otherwise the
     * banner is refreshed directly, and that path always has a null schedule.
     */
    public void requestOvernightTradingSchedule() {
        H dataHolder = dataHolder();
        if (dataHolder != null) {
            if (dataHolder.isOvernightEligible() && showOvernightTradingBanner()) {
                BaseOrderEditPresenter subscription = getSubscription();
                if (subscription != null) {
                    subscription.requestTradingSchedule();
                }
            } else {
                showOvernightBannerIfNeeded();
            }
        }
    }

    /**
     * Only a JSON built by the holder triggers a rules request. A null result from the holder, or
     * no holder, sends nothing.
     */
    public void requestSecondaryRules(OrderRulesType ruleType, boolean saveConfigs) {
        H dataHolder = dataHolder();
        JSONObject jsor = null;
        if (dataHolder != null) {
            jsor = dataHolder.buildJson(ruleType, saveConfigs);
        }
        if (jsor != null) {
            getOrCreateSubscription().onOrderRules(ruleType, jsor);
        }
    }

    public abstract void resetSliders();

    /**
     * Finishes the activity and starts it again with the stored restart intent. Without one, the
     * current intent is reused with a fresh request counter. The work is posted to the UI thread
     * when called from elsewhere.
     */
    public void restartActivityWithRestartIntent() {
        Runnable action = () -> {
            Activity activity = this.getActivity();
            if (activity != null) {
                Intent restartIntent = this.restartIntent();
                if (restartIntent != null) {
                    activity.finish();
                    activity.startActivity(restartIntent);
                } else {
                    Intent intent = activity.getIntent();
                    intent.putExtra("sab.gt.intent.counter", AsyncUiHost.nextRequestId());
                    activity.finish();
                    this.startActivity(intent);
                }
            } else if (DebugSettings.getInstance().isLoggingEnabled()) {
                this.logger().warning(".restartActivityWithRestartIntent not executed. Activity is null");
            }
        };
        if (CookieReader.isMainThread()) {
            action.run();
        } else {
            this.runOnUiThread(action);
        }
    }

    public Intent restartIntent() {
        return m_restartIntent;
    }

    /**
     * Each entry becomes active if it already was, or if its saved flag is set. Flags are matched
     * by index, so the saved array must hold at least as many entries as the holder. They are
     * cleared afterwards, so the restore happens once.
     */
    public void restoreOrderDataDirtyFlagsIfNeeded() {
        OrderEntryState orderEditState = orderEditState();
        if (orderEditState == null) {
            return;
        }
        boolean[] flags = orderEditState.getFlags();
        BaseOrderEntryDataHolder dataHolder = dataHolder();
        if (flags != null && dataHolder != null) {
            for (int i = 0; i < dataHolder.size(); ++i) {
                OrderEntryBase current = dataHolder.get(i);
                current.setActive(current.isActive() || flags[i]);
                current.onRefresh();
            }
            orderEditState.setFlags(null);
        }
    }

    /**
     * The caller picks the subclass type E. A missing state is logged and null is returned.
     */
    public <E extends OrderEntryState> E restoreOrderEditState(Bundle savedInstanceState) {
        E editState = savedInstanceState.getParcelable("sab.gt.act.order.edit_state");

        if (editState == null) {
            MessageUtils.logError(getClass().getSimpleName() + ".onCreateGuarded sab.gt.act.order.edit_state was not found in bundle");
        }

        return editState;
    }

    /**
     * Records one active flag per holder entry, in holder order, for
     * restoreOrderDataDirtyFlagsIfNeeded to read back.
     */
    public void saveOrderDataDirtyFlags() {
        OrderEntryState orderEditState = orderEditState();
        if (orderEditState == null) {
            return;
        }
        BaseOrderEntryDataHolder dataHolder = dataHolder();

        boolean[] flags = new boolean[dataHolder.size()];
        for (int i = 0; i < dataHolder.size(); ++i) {
            flags[i] = dataHolder.get(i).isActive();
        }

        orderEditState.setFlags(flags);
    }

    /**
     * The holder stays hidden until the main order updater makes it visible.
     */
    public void setAndInitDataHolder(final H dataHolder) {
        m_dataHolder = dataHolder;
        m_dataHolder.setVisible(false);
        // onBaseCreateViewGuarded stores 0 when no order id was passed; a present zero id is
        // cleared to null and new-order mode is used. Any other value selects edit mode.
        if (!CoreUtils.isEmptyObject(m_orderId) && MessageUtils.isZero(m_orderId)) {
            orderId(null);
            initWithNewOrderMode();
        } else {
            initWithOrderEditMode();
        }

        // A side kept in the restored edit state overrides the launch side. orderEditState must be
        // non-null here.
        char side = orderEditState().getSide();
        if (side != '\0') {
            m_side = side;
        }
        m_logger.log(" (for " + m_contract.getQuote().toString() + "). Side: " + m_side, true);
        // Only a buy or sell side is pushed into the holder.
        if (m_side == 'B' || m_side == 'S') {
            initWithOrderSide(m_side);
        }
        if (m_dataHolder != null) {
            m_dataHolder.attachFragment(this);
        }
    }

    /**
     * Registers this fragment as the record listener with the market-data fields. With force set,
     * it registers only when the presenter has no current order state yet.
     */
    public void setRecordListener(boolean force) {
        BaseOrderEditPresenter subscription = getSubscription();
        if (!force || subscription.getCurrentOrderState() == null) {
            IntFlags flags = createFlagHolders();
            subscription.updateOrderState(new RecordHolder(this, flags));
        }
    }

    /**
     * Only for snapshot-only data, and only once per presenter. The snapshot listener forwards
     * records to updateFromRecord.
     */
    public void setSnapshotListenerIfNeeded() {
        if (isSnapshotRecordEligible() && getOrCreateSubscription().getDefaultOrderState() == null) {
            IntFlags flags = createFlagHolders();
            getSubscription().setDefaultOrderState(new RecordHolder(m_snapshotListenable, flags));
        }
    }

    /**
     * On every layout pass the placeholder is sized to the space below the dynamic layout. For
     * example, an order entry view spanning 0 to 1200 with the dynamic layout starting at 900 and
     * no extra padding gives 300. The size is set only when it changed, so the layout request does
     * not repeat without end.
     */
    public void setupToIncreaseOeHeight(final View oe, final View dynamicLayout) {
        if (m_placeHolder != null) {
            oe.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> {
                        int requiredHeight = oe.getBottom() - oe.getTop() - dynamicLayout.getTop() + bottomPanelExtraPadding();
                        if (m_placeHolder.getLayoutParams().height != requiredHeight) {
                            m_placeHolder.getLayoutParams().height = requiredHeight;
                            m_placeHolder.requestLayout();
                        }
                    }
            );
        }
    }

    /**
     * Shown once at a time thanks to the tag check. No listener is set, since its only button just
     * closes it.
     */
    public void showAccountNotSelectedDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setArguments(AlertDialogFragment.createFragmentBundle(
                209,
                null,
                AndroidResources.getString(StringIds.account_not_selected),
                AndroidResources.getString(StringIds.ok),
                null
        ));
        FragmentManager fm = activity().getSupportFragmentManager();

        if (fm.findFragmentByTag(ACCOUNT_NOT_SELECTED_DIALOG_TAG) == null) {
            alertDialog.show(fm, ACCOUNT_NOT_SELECTED_DIALOG_TAG);
        }
    }

    /**
     * Request code 216; a positive button makes m_alertDialogListener clear the staged orders.
     */
    public void showOcaRemoveDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setOnAlertDialogFragmentListener(m_alertDialogListener);
        alertDialog.setArguments(AlertDialogFragment.createFragmentBundle(
                216,
                AndroidResources.getString(StringIds.remove_oca_title),
                AndroidResources.getString(StringIds.remove_oca_message),
                AndroidResources.getString(StringIds.remove_oca),
                AndroidResources.getString(StringIds.cancel),
                true
        ));
        FragmentManager fm = activity().getSupportFragmentManager();

        if (fm.findFragmentByTag(OCA_REMOVE_DIALOG_TAG) == null) {
            alertDialog.show(fm, OCA_REMOVE_DIALOG_TAG);
        }
    }

    /**
     * Request code 208; a positive button makes m_alertDialogListener clear the order conditions.
     */
    public void showOrderConditionsRemoveDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setOnAlertDialogFragmentListener(m_alertDialogListener);
        alertDialog.setArguments(AlertDialogFragment.createFragmentBundle(
                208,
                AndroidResources.getString(StringIds.remove_conditions_title),
                AndroidResources.getString(StringIds.remove_conditions_message),
                AndroidResources.getString(StringIds.remove_conditions),
                AndroidResources.getString(StringIds.cancel),
                true
        ));
        FragmentManager fm = activity().getSupportFragmentManager();

        if (fm.findFragmentByTag(ORDER_CONDITIONS_REMOVE_DIALOG_TAG) == null) {
            alertDialog.show(fm, ORDER_CONDITIONS_REMOVE_DIALOG_TAG);
        }
    }

    public void showOvernightBannerIfNeeded() {
        inflateOvernightBannerIfNeeded(rootView());
    }

    /**
     * True when no banner id applies to the current mode, or when that id has not been closed. For
     * example, mode OVT with "221" in the set gives false.
     */
    public boolean showOvernightTradingBanner() {
        String bannerId = overnightTradingBannerId();
        return CoreUtils.isEmpty(bannerId) || !m_showOvernightTradingBanner.contains(bannerId);
    }

    /**
     * Impact-only builds never show the ads. An existing recurring investment turns the ad flag
     * off for good. Otherwise the flag, a stock record, an eligible account and finished loading
     * are all required.
     */
    public boolean showRecurringInvestmentAds(Record r) {
        if (AllowedFeatures.isImpactOnly()) {
            return false;
        }
        boolean result = AppConfig.instance.getRecurringInvestmentsOrderAds();
        if (result && RecurringInvestmentManager.getInstance().getRecurringInvestmentCount() > 0) {
            AppConfig.instance.setRecurringInvestmentsOrderAds(false);
            return false;
        }
        result = result
                && r.isStock()
                && m_dataHolder != null
                && RecurringInvestmentManager.getInstance().isAccountEligible(m_dataHolder.getAccount())
                && !RecurringInvestmentManager.getInstance().isLoading();

        return result;
    }

    public char side() {
        return m_side;
    }

    public RecordListener snapshotListenable() {
        return m_snapshotListenable;
    }

    /**
     * Once permission is granted, the pending download restarts and any preview deferred by
     * requestOrderPreviewWithIbkrEuCostReport is requested again on the main thread.
     */
    @Override
    public void storagePermissionsChanged(boolean permissionsGranted) {
        super.storagePermissionsChanged(permissionsGranted);
        if (permissionsGranted) {
            m_downloadManagerMediator.restartDownload();
            BaseOrderEditPresenter subscription = getSubscription();
            if (subscription != null && subscription.isPendingPreview()) {
                BaseTwsPlatform.runOnMainThread(this::requestOrderPreviewWithIbkrEuCostReport);
            }
        }
    }

    /**
     * Edits the stored restart intent in place, then restarts. sameRecord is set to false and the
     * closed banners are written again. The restart happens only when the current contract's
     * overnight state differs from the requested one, so switching an overnight contract on again
     * does nothing.
     */
    public void switchOvernightTrading(boolean switchOn) {
        Intent restart = restartIntent();
        if (restart != null) {
            restart.putExtra("sab.gt.activity.orders.sameRecord", false);
            restart.putExtra(SHOW_OVERNIGHT_TRADING_BANNER, m_showOvernightTradingBanner
                    .toArray(new String[0]));
            ContractSelectedParcelable current = restart.getParcelableExtra("sab.gt.contractdetails.data");
            ContractDescriptor id = current.getSymbol();
            if ((id.isOvernight() ^ switchOn)) {
                // A stored previous contract is swapped back in, with the current one becoming
                // previous, so switching back and forth toggles between the two contracts.
                Parcelable previous = restart.getParcelableExtra("sab.gt.contractdetails.data.previous");
                if (previous != null) {
                    //do not create non-existing derived contract but restart with previous
                    restart.putExtra("sab.gt.contractdetails.data", previous);
                    restart.putExtra("sab.gt.contractdetails.data.previous", current);
                } else {
                    //create derived contract
                    final ContractDescriptor derivedId =
                            new ContractDescriptor(id.getConid(), switchOn ? "OVERNIGHT" : "SMART");
                    final QuotePersistentItem derived = new QuotePersistentItem.QuotePersistentItemBuilder(derivedId)
                            .fromItem(current.getQuoteItem())
                            .withConIdEx(derivedId)
                            .withTradeClass(switchOn ? "OVERNIGHT" : null)
                            .withSourceLabel(!switchOn ? null : "OVERNIGHT").build();
                    restart.putExtra("sab.gt.contractdetails.data", new ContractSelectedParcelable(derived));
                    restart.putExtra("sab.gt.contractdetails.data.previous", current);
                }
                restartActivityWithRestartIntent();
            }
        }
    }

    public void switchToOvernightTrading() {
        QuotePersistentItem contract = contractDetails();
        if (contract != null && !contract.getContractId().isOvernight() && allowOvernightTradingSwitch()) {
            H dataHolder = dataHolder();
            // A holder that validates, with flag 200 unset, gets the confirmation dialog 200
            // first. In every other case the switch happens straight away.
            if (dataHolder != null && dataHolder.validateAll() && !BaseInfoDialog.isFlagged(200)) {
                Bundle args = new Bundle();
                args.putBoolean("sab.gt.act.order.overnight_trading_enable_or_disable", true);
                showDialog(200, args);
            } else {
                switchOvernightTrading(true);
            }
        }
    }

    public abstract void transmitOrder();

    @Override
    public abstract void updateContactOrders();

    /**
     * A null action means exit. The action is stored on the presenter so onResumeGuarded can
     * restore it, and it is also set on the exit dialog.
     */
    public void updateExitDialogAction(final Runnable pendingAction) {
        Runnable action = pendingAction;
        if (action == null) {
            action = m_exit;
        }

        BaseOrderEditPresenter subscription = getSubscription();
        if (subscription != null) {
            subscription.setPendingAction(action);
        }
        m_exitDialog.setDismissAction(action);
    }

    /**
     * Record callbacks are moved onto the UI thread because the handler updates views.
     */
    @Override
    public void updateFromRecord(final Record currentRecord) {
        runOnUiThread(() -> updateFromRecordImpl(currentRecord));
    }

    public void updateFromRecordImpl(final Record currentRecord) {

        // Ineligibility reasons are shown only for a record SsoTradingUtils calls positive that
        // has reasons; in every other case the container is hidden.
        if (SsoTradingUtils.isPositive(currentRecord)) {
            String[] reasons = currentRecord.getIneligibilityReasons();
            if (reasons != null) {

                m_tradingIneligibilityReasonsContainer.setVisibility(View.VISIBLE);
                m_tradingIneligibilityReasonsTextView.setText(SsoTradingUtils.joinHtmlLines(reasons));
            } else {
                m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
            }
        } else {
            m_tradingIneligibilityReasonsContainer.setVisibility(View.GONE);
        }

        // A contract with an empty underlying is replaced by one built from the record, but only
        // when the record has an underlying.
        if (m_contract == null || (CoreUtils.isEmpty(m_contract.getQuoteItem().getUnderlying()) || CoreUtils.isEmpty(m_contract.getQuoteItem().getUnderlying()))) {
            if (CoreUtils.isNotEmpty(currentRecord.getUnderlying())) {
                // backfill the contract data from the record
                m_logger.warning(String.format("Replaced contract data '%s' by '%s'", m_contract, (m_contract = ContractSelectedParcelable.fromRecord(currentRecord))));
            }
        }
    }

    /**
     * Requires m_dataHolder to be set.
     */
    public void updateFromSavedState(OrderDataParcelable data) {
        m_dataHolder.setOrder(data);
    }

    public void updateMainOrderFromOrderData() {
        runOnUiThread(m_mainOrderUpdater);
    }

    /**
     * Runs on the UI thread after resume. It acts only when the live activity's order state is an
     * adapter with a source.
     */
    private final Runnable m_mainOrderUpdater = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivityIfSafe();

            if (activity == null) {
                MessageUtils.logError("OrderEditFragment.onOrderSubmitted ignored: activity is missing or dead");
                return;
            }

            BaseOrderEditPresenter subscription = getSubscription();
            OrderDisplayModel orderState = subscription != null ? subscription.getOrderState() : null;

            if (orderState instanceof OrderDisplayModel.OrderDisplayAdapter && orderState.hasSource()) {
                Bundle args = requireArguments();
                // The order id goes into the arguments and into the restart intent, so a recreated
                // or restarted screen reopens the same order in edit mode.
                args.putLong("sab.gt.act.order.orderId", subscription.getOrderId());

                if (orderState.isAllowed()) {
                    args.putBoolean(FORCE_SUBMIT_MODE, false);
                }

                Intent intent = getRestartIntent(BaseOrderEditFragment.this);
                intent.putExtra("sab.gt.act.order.orderId", subscription.getOrderId());

                // Any staged OCA orders are cleared once a real order is bound.
                OcaManager.getInstance().clear();

                // The order is bound without dirty flags. The done check runs, then a refresh, and
                // finally the holder is made visible; it stayed hidden since setAndInitDataHolder.
                m_dataHolder.bindOrderNoFlags(orderState);
                checkOrderIsDone();
                checkButtons();
                m_dataHolder.onRefresh();
                m_dataHolder.setVisible(true);
                m_dataHolder.scheduleVisibilityCheck();
            }
        }
    };

    /**
     * Records the contract once per screen, using m_addedToRecentItems, which survives recreation.
     */
    public void updateRecentlyVisited(Record record) {
        if (!m_addedToRecentItems) {
            Activity activity = getActivity();
            RecentVisitedStore.recordVisit(activity, record.getDescriptorInfo(),
                    SecType.fromCode(record.getPortfolio()));
            m_addedToRecentItems = true;
        }
    }

    public abstract void updateRecurringInvestmentAds(Record record);

    /**
     * Forwards records to updateFromRecord; setSnapshotListenerIfNeeded registers it.
     */
    private final RecordListener m_snapshotListenable = new RecordListener() {
        @Override
        public void onRecord(Record record) {
            updateFromRecord(record);
        }
    };
    private final AlertDialogFragment.AlertDialogListener m_alertDialogListener = new AlertDialogFragment.AlertDialogListener() {
        @Override
        public void onDismissed(int requestCode, DialogInterface dialog) {

        }

        @Override
        public void onCancelled(int requestCode, DialogInterface cancelled) {

        }

        @Override
        public void onButtonClicked(int requestCode, DialogInterface dialog, int button) {
            // 208 is the order conditions remove dialog and 216 the OCA remove dialog. Only the
            // positive button acts, and only when the holder provides the controller.
            if (requestCode == 208) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    OrderConditionsController controller = m_dataHolder.getConditionsController();
                    if (controller != null) {
                        controller.clearConditions();
                    }
                }
            } else if (requestCode == 216) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    OrderController panelController = m_dataHolder.getPanelController();
                    if (panelController != null) {
                        panelController.clearStagedOrders();
                    }
                }
            }
        }
    };
    /**
     * Returns the same object as restartIntent, so extras put on the result change the stored
     * intent.
     */
    public static Intent getRestartIntent(BaseOrderEditFragment fragment) {
        return fragment.m_restartIntent;
    }

    /**
     * Any non-empty group id counts, with or without a child order id.
     */
    public boolean isOCASecondaryOrder() {
        return !CoreUtils.isEmpty(m_ocaGroupId);
    }

    public boolean isNewOCASecondaryOrder() {
        return isOCASecondaryOrder() && CoreUtils.isEmpty(m_ocaGroupChildOrderId);
    }

    public boolean isOCASecondaryOrderEdit() {
        return isOCASecondaryOrder() && !CoreUtils.isEmpty(m_ocaGroupChildOrderId);

    }

    /**
     * Runnable whose equality is by name alone. Two instances created by different fragments are
     * equal when their names match, which onResumeGuarded relies on.
     */
    public abstract static class NamedRunnable implements Runnable {
        public final String name;

        public NamedRunnable(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof NamedRunnable)) {
                return false;
            } else {
                return CoreUtils.stringsEqual(((NamedRunnable) other).name, this.name);
            }
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Download mediator for the PDF cost report. It keeps the request body for error messages and
     * installs a completion receiver that adds detail to failures.
     */
    public class EUCostsDownloadManagerMediator extends DownloadManagerMediator {
        public class ExtraActionsOnFailContentBcastReceiver extends OpenDownloadedContentBcastReceiver {
            public ExtraActionsOnFailContentBcastReceiver(long downloadId
                    , StringCallback stringCallback, Logger logger) {
                super(downloadId, stringCallback, logger);
            }


            @Override
            public void downloadFailed(Context context, String downloadUrl, String reason) {
                String downloadErrorUrl = EUCostsDownloadManagerMediator.this.getUrl();
                if (CoreUtils.isNotEmpty(downloadErrorUrl)) {
                    HttpRequester httpRequester = HttpRequester.getInstance();

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json");
                    headers.put("User-Agent", "Mozilla/5.0");

                    HttpRequester.getInstance()
                            .submit(new HttpRequestTask(httpRequester, downloadErrorUrl, null, headers, null)
                                    , new StringCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            handleBytes((byte[]) result);
                                        }

                                        @Override
                                        public void onFailure(String failureMsg) {
                                            ExtraActionsOnFailContentBcastReceiver.super.downloadFailed(context,
                                                    downloadUrl
                                                    , "Can't download error report. Reason: " + failureMsg
                                                            + "Original data in request: " + getRequestData(EUCostsDownloadManagerMediator.this));
                                        }

                                        public void handleBytes(final byte[] data) {
                                            ExtraActionsOnFailContentBcastReceiver.super.downloadFailed(context,
                                                    downloadUrl
                                                    , new String(data, StandardCharsets.UTF_8)
                                                            + "Original data in request: " + getRequestData(EUCostsDownloadManagerMediator.this));

                                        }
                                    });
                } else {
                    super.downloadFailed(context, downloadUrl, reason + " Error explanation was not request from service." +
                            " URL is empty. " + "Original data in request: " + getRequestData(EUCostsDownloadManagerMediator.this));
                }
            }

            @Override
            public String getLogTag() {
                return "ExtraActionsOnFailContentBcastReceiver";
            }

        }

        public EUCostsDownloadManagerMediator(DownloadManagerMediator.DownloadHost host
                , Logger logger, final StringCallback pdfCreationCallback) {
            super(host, logger, pdfCreationCallback);
        }

        /**
         * Set by downloadPdf and read for failure messages.
         */
        public String requestData;

        public String getRequestData(EUCostsDownloadManagerMediator mediator) {
            return mediator.requestDataOrAbsent();
        }

        /**
         * Each download gets a receiver tied to this fragment's download callback and logger.
         */
        @Override
        public BroadcastReceiver createCompletionReceiver(long downloadId) {
            return new ExtraActionsOnFailContentBcastReceiver
                    (downloadId, getDownloadCallBack(BaseOrderEditFragment.this), BaseOrderEditFragment.this.logger());
        }

        /**
         * An empty or missing body is reported as ABSENT.
         */
        public final String requestDataOrAbsent() {
            return CoreUtils.isNotEmpty(this.requestData) ? this.requestData : "ABSENT";
        }

        /**
         * Stores the request body before the download starts, so a failure report can include it.
         */
        public void downloadPdf(String costReportBuildUrl, String requestData) {
            this.requestData = requestData;
            onDownloadStart(costReportBuildUrl, null, null, "application/pdf", 0L);
        }

        @Override
        public String getLoggerName() {
            return "DownloadFileListener";
        }
    }

    public abstract void onOrderDone(String status);

    /**
     * Null-tolerant; it needs a state with a source whose reference OrderStatus calls done.
     */
    public static boolean isOrderDone(OrderDisplayModel orderState) {
        return orderState != null && orderState.hasSource()
                && OrderStatus.orderDone(orderState.getReference());
    }

    /**
     * A done status activates the holder and notifies the subclass. A cancelled status, outside
     * impact-only builds, also closes the screen after 2000 ms on the UI thread.
     */
    public void checkOrderIsDone(String statusId) {
        if (OrderStatus.orderDone(statusId)) {
            m_dataHolder.activate();
            onOrderDone(statusId);
        }
        if (OrderStatus.CANCELLED.getId().equals(statusId) && !AllowedFeatures.isImpactOnly()) {
            DelayedTask.schedule("SelfDestructor", 2000L, () -> runOnUiThread(m_exit));

        }
    }

    //close activity
    private final Runnable m_exit = new NamedRunnable("exit") {
        // Does nothing once the activity is finishing. RESULT_OK is set only when the holder has
        // an active order, and the activity then finishes.
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                H holder = dataHolder();
                if (holder != null && holder.isActiveOrder()) {
                    activity.setResult(android.app.Activity.RESULT_OK);
                }
                activity.finish();
            }
        }
    };

    /**
     * Marks the presenter as loading. A holder that validates gets the discard confirmation, which
     * runs the action on Yes. Otherwise the action runs straight away.
     */
    public void navigateAway(final Runnable pendingAction) {
        BaseOrderEditPresenter subscription = getSubscription();
        if (subscription != null) {
            subscription.setOrderLoading(true);
        }
        H dataHolder = dataHolder();
        if (dataHolder != null && dataHolder.validateAll()) {
            updateExitDialogAction(pendingAction);
            m_exitDialog.showIfNeeded();
        } else {
            pendingAction.run();
        }
    }

    public void navigateAway() {
        navigateAway(m_exit);
    }

    @Override
    public Long orderId() {
        return m_orderId;
    }

    public void orderId(Long orderId) {
        m_orderId = orderId;
    }

    /**
     * Price increment errors are skipped for rules of type ON_RESUME.
     */
    public void showPresetsErrorMessageIfNeeded() {
        OrderRulesResponse rules = getSubscription().getOrderRules();
        OrderRules priceRules = rules != null ? rules.getPriceIncrementRules() : null;
        if (priceRules != null && rules.getOrderRulesType() != OrderRulesType.ON_RESUME) {
            showPresetsErrorMessageIfNeeded(priceRules);
        }
    }

    public void updateFromDefaultData() {
        updateFromDefaultData(null);
    }

    /**
     * Binds the presenter's order state with dirty flags, then checks the rules for a presets
     * error.
     */
    public void updateFromDefaultData(OrderRulesType ruleType) {
        m_dataHolder.bindOrderWithFlags(getSubscription().getOrderState(), true, ruleType);
        showPresetsErrorMessageIfNeeded();
    }

    /**
     * The presets error dialog is shown only for a new order outside OCA secondary edit mode, and
     * only when the rules carry a non-empty error.
     */
    public void showPresetsErrorMessageIfNeeded(OrderRules orderRules) {
        String message = orderRules != null ? orderRules.getError() : null;
        if (CoreUtils.isNotEmpty(message) && !isEditMode() && !isInOcaSecondaryOrderEditMode()) {
            Bundle args = new Bundle();
            args.putString("ERROR_MESSAGE", message);

            showDialog(124, args);

        }
    }

    /**
     * For example, null or 0 gives false and 4711 gives true.
     */
    public boolean isEditMode() {
        return m_orderId != null && !MessageUtils.isZero(m_orderId);
    }

    public boolean isInOcaSecondaryOrderEditMode() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        return arguments.getBoolean("sab.gt.activity.intent.is_in_oca_secondary_order_edit_mode", false);
    }

    /**
     * True when the record's market data availability is snapshot-only.
     */
    public boolean isIncompleteWithVdr() {
        return ContractKey.isSnapshotOnly(record().getMarketDataAvailability());
    }

    public boolean isClosePosition() {
        return m_closePosition;

    }

    public boolean isCloseSide() {
        return m_closeSide;
    }

    public boolean isOvernight() {
        QuotePersistentItem contract = m_contractDetails;
        return contract != null && contract.getConIdEx().isOvernight();
    }

    /**
     * The portfolio code decides when present. Without it, the descriptor's combo flag decides.
     */
    public boolean isBag() {
        OrderTicket record = record();
        if (record == null) {
            return false;
        }
        String portfolio = record.getPortfolio();

        return CoreUtils.isEmpty(portfolio)
                ? record.getDescriptorInfo().isCombo()
                : SecType.BAG.getCode().equals(portfolio);
    }

    public boolean isDataDelayed() {
        return ContractKey.DELAYED.matches(m_record.getMarketDataAvailability());
    }

    public boolean isSnapshotRecordEligible() {
        return isIncompleteWithVdr();
    }

    public String localOrderId() {
        return m_localOrderId;
    }

    /**
     * On the negative answer the presenter's controls are set via setControlsEnabled(false) and
     * the sliders are reset.
     */
    @Override
    public Runnable negativeCalBack() {
        return () -> {
            getSubscription().setControlsEnabled(false);
            resetSliders();
        };
    }


    public void initWithNewOrderMode() {
        checkButtons();
    }

    public void initWithOrderEditMode() {
        m_dataHolder.setStageLoaded();
    }

    public void initWithOrderSide(char side) {
        m_dataHolder.setSide(side);
    }

    /**
     * Run by both cancel dialogs built for id 12.
     */
    private final Runnable ORDER_CANCELER = this::cancelOrder;

    private final Runnable ORDER_TRANSMITER = this::transmitOrder;
    private final Runnable TRANSMIT_UNLOCKER = () -> getSubscription().setControlsEnabled(false);

    public abstract void initOrderEditState(Bundle savedInstanceState);

    /**
     * Pending action that opens contract search from the order screen. It is equal by name to any
     * other full search action, so onResumeGuarded can swap it.
     */
    public class FullSearchAction extends NamedRunnable {
        public String searchText;

        public FullSearchAction() {
            super("full_search");
        }

        public void setSearchText(String text) {
            searchText = text;
        }

        @Override
        public void run() {
            // An unset side falls back to buy.
            char side = m_side == 'B' || m_side == 'S' ? m_side : 'B';
            FragmentActivity activity = getActivityIfSafe();
            if (activity != null) {
                Intent fullSearch = SelectContractIntents.orderEditIntent(activity, side, searchText, true,
                        OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
                startActivity(fullSearch);
            }
        }
    }

    /**
     * Static accessor used by EUCostsDownloadManagerMediator to give its receivers this fragment's
     * download callback.
     */
    public static StringCallback getDownloadCallBack(BaseOrderEditFragment fragment) {
        return fragment.m_downloadCallBack;
    }

    /**
     * The instance that onResumeGuarded puts back on the presenter when a full search is pending.
     */
    final protected FullSearchAction m_fullSearch = new FullSearchAction();
}
