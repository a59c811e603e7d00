/*
 * Drives the order ticket for one contract. It builds the price panel, a mode-dependent bottom
 * panel with preview button, transmit slider and cancel button, estimate and buying-power rows,
 * and optional option-performance, Greek, dividend, combo-leg and overnight-trading sections.
 * Market data enters through updateFromRecordImpl and order rules through processOrderRules; both
 * feed the shared data holder and subscription, which the view code reads back. A status/modify
 * flag decides whether an existing order is shown or edited, and changing it rebuilds the bottom
 * panel. Valid orders reach the server through transmitOrderInternal, which the read/write switch
 * logic's upgrade handler calls.
 */
package sab.gt.impact.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import account.Account;
import account.AccountAnnotateData;
import app.contract.clarification.ContractClarificationUILogic;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import control.AllowedFeatures;
import control.Control;
import control.ContractKey;
import control.Record;
import control.SecurityEventType;
import crypto.ContractClarificationOrigin;
import app.dialogs.BaseInfoDialog;
import app.dialogs.NoticeDialog;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import orders.parcel.OrderLabelParcel;
import orders.Order;
import orders.OrderDisplayModel;
import orders.OrderRecord2;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimedLabel;
import colors.ColorPalette;
import ui.pricepanel.PricePanel;
import app.records.RecordListener;
import app.net.ServiceResponse;
import app.activity.base.BaseActivity;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import trading.activity.orders.OvernightTradingAdFragment;
import sab.gt.app.R;
import sab.gt.impact.options.details.ImpactOptPerfDetailFragment;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderDataParcelable;
import app.shared.activity.orders.OrderSubmitCallback;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import app.shared.activity.orders.OrderSummaryRow;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorBottomSheetDialog;
import sab.gt.shared.activity.orders.orderentry.Oe2OrderType;
import sab.gt.shared.orders.OrderStatus;
import sab.gt.shared.orders.preview.OrderPreviewBottomSheetDialogFragment;
import app.shared.persistent.AppConfig;
import app.shared.ui.AnnotationButtonBinder;
import app.shared.ui.ImpactOptionDetailDividendView;
import app.shared.ui.ImpactOptionGreekView;
import app.shared.ui.component.TwsSlider;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;
import app.shared.util.LinksUtils;
import app.shared.util.OrderPolicy;
import app.config.AppServices;
import text.CoreUtils;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.PrivacyModeSnackbar;
import app.watchlist.QuotePersistentItem;
import messages.InvalidDataException;
import kotlin.Pair;
import java.text.DecimalFormat;

/**
 * Impact order entry wrapper with price panel, info/permission bar and option info
 */
public class ImpactOrderEditFragment extends BaseOrderEditFragment<ImpactOrderSubscription, ImpactOrderEntryDataHolder>
{
    /**
     * Parcelable state saved in onSaveInstanceGuarded and replaced by initOrderEditState on
     * restore. Its control type seeds every new data holder, and its enabled field carries the
     * status-mode flag across recreation.
     */
    private ImpactOrderEditState m_orderEditState = new ImpactOrderEditState();
    private View m_orderTypeDecorationContainer;
    private TextView m_orderTypeDecorationLabel;
    private ImageView m_orderTypeDecorationIcon;
    private boolean m_isOrderStatusMode; // true - status, false - modify
    private ImpactOptionGreekView m_greekView;
    /**
     * Tag of the option performance child fragment, used by onQuantityChanged to find it again
     * after it was added in initOptPerfDetailSection.
     */
    private static final String TAG_PERFORMANCE_DETAILS = "TAG_PERFORMANCE_DETAILS";
    /**
     * Tag of the combo legs child fragment, which is added once on a fresh view creation for combo
     * records.
     */
    private static final String TAG_COMBO_LEGS = "TAG_COMBO_LEGS";
    private ContractClarificationUILogic m_contractClarificationLogic;
    private QuoteInfoPermissionView m_quoteInfoPermissionBarLogic;

    /**
     * Kept in a final field so the same listener instance is handed out each time
     * underlyingRecordListenable is called.
     */
    private final RecordListener m_underlyingSnapshotListenable = this::updateUiFromUnderlyingRecord;
    private ImpactOptionDetailDividendView m_optionDividendView;
    private View m_orderButtons;
    private Button m_openInForecastTraderButton;
    private View m_forecastTraderButtons;
    private View m_bottomPanelAdditionalInfoContainer;
    private TextView m_buyingPowerAvailableLabel;
    private TextView m_buyingPowerAvailableValue;
    private View m_cancelOrderButton;
    private TextView m_debitCreditFlagLabel;
    private View m_directedStatusPanel;
    private TextView m_directedStatusText;
    private TextView m_disclosureBtn;
    private View m_estimateAndBuyingPowerSeparator;
    private View m_estimateContainer;
    private TextView m_estimateLabel;
    private TextView m_estimateValueLabel;
    private View m_fundsOnHoldContainer;
    private TextView m_fundsOnHoldValue;
    private ImageView m_fundsOnHoldWarning;
    private TextView m_ibkrCostImpactButton;
    private View m_optPerfDetailContainer;
    private Button m_previewButton;
    private PricePanel m_pricePanel;
    private TextView m_qtyAdditionalLabel;
    private View m_recInvAds;
    private TextView m_recInvAdsText;
    private TitleHolder m_titleViewModel;
    private TextView m_totalEstimateValue;
    private TwsSlider m_transmitSlider;
    /**
     * Set once, on the first record whose market data is frozen or indicative; it is never cleared
     * here, so the draft is cleared and the snapshot listener set at most once per fragment.
     */
    private boolean m_snapshotMode = false;
    /**
     * Guards initOptPerfDetailSection so the header listener and the performance fragment are
     * attached only once, even though that method runs on every record update.
     */
    private boolean m_optPerfDetailShown = false;

    public boolean isOrderStatusMode()
    {
        // Status mode counts only while editing an existing order; with no order id the raw flag
        // is ignored and the screen acts as a new-order ticket.
        return m_isOrderStatusMode && isEditMode();
    }

    /**
     * Switching the mode re-inflates the bottom panel first, because the status and new-order
     * layouts hold different buttons and every later refresh looks them up again.
     */
    public void isOrderStatusMode(boolean f)
    {
        m_isOrderStatusMode = f;
        // Rebuilds the bottom panel views and their click listeners before the holder refresh, so
        // checkButtons below finds the new preview button and slider.
        initializeButtonsSubPanel(rootView());
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // The holder is null only before setDataHolder has run; then the holder-driven refreshes
        // are skipped and only the title and directed-route panel change.
        if (dataHolder != null)
        {
            dataHolder.updatePreviewText();
            checkButtons();
            dataHolder.onRefresh();
            dataHolder.scheduleVisibilityCheck();
        }
        setTitle();
        // The directed-route panel exists only after onViewCreatedGuarded; earlier calls skip it.
        // In status mode it shows the record's directed exchange, in modify mode it is hidden.
        if (m_directedStatusPanel != null)
        {
            if (f)
            {
                updateDirectedStatusText(m_record);
            }
            else
            {
                m_directedStatusPanel.setVisibility(View.GONE);
            }
        }
        ImpactOrderSubscription orderSubscription = getSubscription();
        // The disclaimer itself checks status mode, so leaving status mode is what allows it to
        // appear.
        if(orderSubscription != null) showHSBCOrderDisclaimer(orderSubscription.currentPreview());
    }

    @Override
    public ImpactOrderEditState orderEditState()
    {
        return m_orderEditState;
    }

    @Override
    public void setAndInitDataHolder(ImpactOrderEntryDataHolder dataHolder)
    {
        super.setAndInitDataHolder(dataHolder);
        // The control type saved with the edit state is pushed into each new holder, so a
        // recreated screen resumes with the same control type.
        dataHolder.setControlType(m_orderEditState.getControlType());
    }

    @Override
    public ImpactOrderSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args)
    {
        // A null close-position flag is treated as false. The initial order type and dominant
        // price come from the base fragment's fields.
        ImpactOrderSubscription subscription = new ImpactOrderSubscription(this, m_record,
                m_side, MessageUtils.boolOrDefault(m_closePosition, false), m_comboConidex, m_initialOrderType, m_initialDominantPrice, buildOrderOrigin());
        // A predefined size of zero means none was given, so the subscription keeps its own
        // default size.
        if (m_predefinedSize != 0)
        {
            subscription.setOrderSize(m_predefinedSize);
        }
        // For an existing order the subscription selects the account tied to that order id instead
        // of a default account.
        if (isEditMode())
        {
            subscription.selectAccount(orderId(), false);
        }
        return subscription;
    }

    public void setOrderSize(double predefinedSize)
    {
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null)
        {
            dataHolder.setQuantityValue(predefinedSize);
        }
    }

    /**
     * Order matters: the holder must be set before the subscription is created, and it is marked
     * initialized only after both exist.
     */
    public void setDataHolder(ImpactOrderEntryDataHolder dataHolder)
    {
        setAndInitDataHolder(dataHolder);
        getOrCreateSubscription();
        dataHolder.setInitialized(true);
    }

    private String buildOrderOrigin()
    {
        // Copied into a local so the null check and the read use the same instance.
        Intent intentData = m_intentData;
        if (intentData != null)
        {
            // Returns null when the intent carries no origin extra; createOrderRequest and the
            // preview arguments pass the value on unchanged.
            return intentData.getStringExtra("sab.gt.act.contractdetails.orderOrigin");
        }
        return null;
    }

    @Override
    public FragmentActivity activity() {
        // Returns null, and logs an error, once the fragment is detached.
        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            return activity;
        }
        logger().err( ".activity: attached to none-BaseActivity" );
        return null;
    }

    @Override
    public String loggerName()
    {
        return "ImpactOrderEditFragment";
    }

    @Override
    public String getNameForLog()
    {
        return "Impact Order edit";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ActivityStateMask activityStateMask()
    {
        // Only a BaseActivity host provides state flags; any other host yields null.
        if (getActivity() instanceof BaseActivity)
        {
            return ((BaseActivity)getActivity()).states();
        }
        return null;
    }

    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle args)
    {
        // No dialog is built without contract details; the caller then gets null.
        QuotePersistentItem quotePersistentItem = contractDetails();
        if (quotePersistentItem != null)
        {
            // The current enabled state decides the wording: an enabled switch means the user is
            // disabling overnight trading. The state is the ticket's (its market hours).
            ImpactOrderEntryDataHolder holder = dataHolder();
            boolean isDisablingOvernightTrading = holder != null && holder.isOvernight();
            // The numeric id and the two flags are passed through to NoticeDialog as they stand.
            NoticeDialog overnightSwitchRevertNoticeDialog = new NoticeDialog(getActivity(), 200, true, false);
            overnightSwitchRevertNoticeDialog.setMessageRes(isDisablingOvernightTrading ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
            overnightSwitchRevertNoticeDialog.setPositiveButton(AndroidResources.getString(R.string.YES),
                    () ->
                    {
                        // The dialog can outlive the fragment, so the YES action checks the
                        // activity first and only logs when the fragment is gone.
                        if (getActivityIfSafe() == null)
                        {
                            logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
                            return;
                        }
                        // The requested direction comes from the dialog arguments, not from the
                        // current holder state used for the wording.
                        switchOvernightTrading(args.getBoolean("sab.gt.act.order.overnight_trading_enable_or_disable"));
                    });
            // Declining restores the previous routing spec when the arguments carry one; otherwise
            // the overnight switch is set back to its state from before the request.
            overnightSwitchRevertNoticeDialog.setNegativeButton(AndroidResources.getString(R.string.NO),
                    () -> revertOvernightTradingSwitchPosition(isDisablingOvernightTrading, (RoutingSpec) args.getSerializable("sab.gt.act.order.overnight_trading.rollback.tif")));
            return overnightSwitchRevertNoticeDialog;
        }

        return null;
    }

    /**
     * Closes any open editor bottom sheet first, then undoes the switch in the holder. With no
     * saved routing spec the boolean restores the state the dialog captured when it opened.
     */
    private void revertOvernightTradingSwitchPosition(boolean overnightTradingEnabled, RoutingSpec previousTif)
    {
        FragmentActivity activity = activity();
        if (activity != null)
        {
            Oe2EditorBottomSheetDialog.dismissEditor(activity);
        }
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null)
        {
            if (previousTif != null)
            {
                dataHolder.restoreRoutingSpec(previousTif);
            }
            else
            {
                dataHolder.setOvernightTrading(overnightTradingEnabled);
            }
        }
    }

    @Override
    public boolean activitySupportsWideScreen()
    {
        return false;
    }

    @Override
    public int listId()
    {
        return -1;
    }

    @Override
    public void notifyRootContainerIfNeeded()
    {
    }

    @Override
    public void childNavigation(boolean enabled)
    {
    }

    @Override
    public int bottomPanelExtraPadding()
    {
        return AndroidResources.getDimensionPixels(R.dimen.impact_s);
    }

    /**
     * Clears and re-inflates the bottom panel on each call, so listeners and field references
     * always point at the current layout's views; fields for views missing from that layout become
     * null.
     */
    private void initializeButtonsSubPanel(View rootView)
    {
        ViewGroup bottomPanel = rootView.findViewById(R.id.bottomPanel);
        bottomPanel.removeAllViews();
        final int layoutId;
        // isOrderStatusMode already includes the edit-mode test, so the status layout is used only
        // when editing an existing order in status mode.
        if(isEditMode() && isOrderStatusMode())
        {
            layoutId = R.layout.impact_order_entry_bottom_panel;
        }
        else
        {
            layoutId = R.layout.impact_order_entry_bottom_panel_for_new_order;
        }
        LayoutInflater.from(getActivity()).inflate(layoutId, bottomPanel, true);
        // Buttons
        m_previewButton = bottomPanel.findViewById(R.id.oe_preview_button);
        m_transmitSlider = bottomPanel.findViewById(R.id.SliderTransmit);
        if(m_previewButton != null)
        {
            // In status mode the button reads Modify and switches the screen to modify mode;
            // otherwise it validates and opens the order preview.
            m_previewButton.setOnClickListener(v ->
            {
                if (isOrderStatusMode())
                {
                    isOrderStatusMode(false);
                }
                else
                {
                    requestOrderPreview();
                }
            });
        }
        if(m_transmitSlider != null)
        {
            m_transmitSlider.setOnSubmitListener(m_sliderListener);
        }
        ImpactOrderEntryDataHolder holder = dataHolder();
        // Slider labels and the force-preview layout need both the holder and a slider; the status
        // layout may lack the slider.
        if (holder != null && m_transmitSlider != null)
        {
            holder.updateSliderLabels(m_transmitSlider);

            adjustForcePreview();

        }

        m_cancelOrderButton = bottomPanel.findViewById(R.id.oe_cancel_order_button);
        if (m_cancelOrderButton != null)
        {
            m_cancelOrderButton.setOnClickListener(v ->
            {
                // The numeric dialog id is passed to the base class's showDialog as it stands.
                showDialog(12);
            });
        }

        // The estimate and buying-power block is shown only when not in status mode.
        boolean isVisible = !isOrderStatusMode();
        // Estimated amount
        m_bottomPanelAdditionalInfoContainer = bottomPanel.findViewById(R.id.oe_bottom_panel_additional_info_container);
        // Both bottom-panel layouts must contain the additional-info container, estimate
        // container, separator and cost-impact button, because these are used below without null
        // checks.
        m_estimateContainer = m_bottomPanelAdditionalInfoContainer.findViewById(R.id.oe_estimate_container);
        m_estimateValueLabel = bottomPanel.findViewById(R.id.oe_total_estimate);
        m_estimateLabel = bottomPanel.findViewById(R.id.oe_total_estimate_label);
        m_estimateAndBuyingPowerSeparator = bottomPanel.findViewById(R.id.oe_estimate_and_buying_power_separator);

        // make invisible initially, then work out from data
        m_estimateContainer.setVisibility(View.GONE);
        m_estimateAndBuyingPowerSeparator.setVisibility(View.GONE);
        BaseUIUtil.setVisibleOrGone(m_bottomPanelAdditionalInfoContainer, isVisible);
        // Buying power
        OrderSummaryRow orderSummaryRow = null;
        // Stays false when no subscription or summary row exists yet, which hides the currency
        // conversion disclosure button.
        boolean isCrossCurrencyInfoEnabledInConfig = false;
        ImpactOrderSubscription sub = getSubscription();
        if (sub != null)
        {
            orderSummaryRow = sub.getOrderSummary();
        }

        if (orderSummaryRow != null)
        {
            isCrossCurrencyInfoEnabledInConfig = MessageUtils.boolOrDefault(orderSummaryRow.getEnabled(),
                    false);
        }
        // Currency conversion disclosure
        m_disclosureBtn = bottomPanel.findViewById(R.id.crossCurrencyDisclosureButton);
        if(m_disclosureBtn != null)
        {
            BaseUIUtil.setVisibleOrGone(m_disclosureBtn, isCrossCurrencyInfoEnabledInConfig);
            m_disclosureBtn.setOnClickListener(v ->
            {
                LinksUtils.openFaqByIndex("disclosure_auto_curr_conv", R.string.DISCLOSURE);
            });
        }

        // cost impact button
        m_ibkrCostImpactButton = bottomPanel.findViewById(R.id.ibkrCostImpactButton);
        // The button is hidden or shown later by processOrderRules, based on the price increment
        // rules' cost-report flag.
        m_ibkrCostImpactButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());

        // Buying Power
        m_buyingPowerAvailableValue = bottomPanel.findViewById(R.id.buyingPowerValueTextView);
        m_buyingPowerAvailableLabel = bottomPanel.findViewById(R.id.buyingPowerLabelTextView);
        // The summary row yields a label/value pair for the current record; first goes to the
        // label, second to the value.
        if (m_buyingPowerAvailableValue != null && m_buyingPowerAvailableLabel != null && orderSummaryRow != null)
        {
            Pair<? extends CharSequence, ? extends CharSequence> buyingPowerSummaryForCcp = orderSummaryRow.buildRow(record());
            m_buyingPowerAvailableValue.setText(buyingPowerSummaryForCcp.getSecond());
            m_buyingPowerAvailableLabel.setText(buyingPowerSummaryForCcp.getFirst());
        }

        // Forecast Trader buttons
        m_orderButtons = bottomPanel.findViewById(R.id.order_buttons_container);
        m_forecastTraderButtons = bottomPanel.findViewById(R.id.forecast_trader_buttons_container);
        m_openInForecastTraderButton = bottomPanel.findViewById(R.id.open_in_forecast_trader_button);
        // Only some layouts have this button; its text is a link built from the feature's
        // configured name.
        if(m_openInForecastTraderButton!=null)
        {
            m_openInForecastTraderButton.setOnClickListener(btn->{
                openForecastTrader();
            });
            String content = AndroidResources.getFormattedString(R.string.FORECAST_TRADER_OPEN_AB, FeaturesHelper.EventTraderInfo.getName());
            ContractUiUtils.setLinkText(m_openInForecastTraderButton, content);
        }
        // The anchor used to grow the ticket height is the slider when present, else the
        // additional-info container when visible, else the preview button.
        setupToIncreaseOeHeight(rootView.findViewById(R.id.order_edit_bottom_panel),
                m_transmitSlider != null? m_transmitSlider :
                isVisible ? m_bottomPanelAdditionalInfoContainer : m_previewButton);
    }

    /**
     * True for options and for bag (combo) types; this picks the option wording for the side label
     * and decides whether the total estimate footer is shown.
     */
    private boolean isOptOrCombo()
    {
        SecType type = SecType.fromCode(m_record.secTypeCode());
        return SecType.isOptions(type) || SecType.isBagType(type);
    }

    private void initializePricePanel(View rootView)
    {
        ViewGroup holderView = rootView.findViewById(R.id.pricePanelContainer);
        holderView.removeAllViews();
        // The panel variant depends on status mode at the time of the call; it is created once in
        // onViewCreatedGuarded, after the mode was set.
        m_pricePanel = PricePanel.PricePanelFactory.create(isOrderStatusMode(), getActivity(), holderView);
        m_pricePanel.setLabel(underlying());
        m_pricePanel.setInfoClickListener(view -> {
            String mdAvailability = m_record != null ? m_record.marketDataAvailability() : null;
            // The info tap loads a snapshot only for frozen or indicative data and only once the
            // subscription reports ready; otherwise the tap does nothing.
            if(ContractKey.isFrozenOrIndicative(mdAvailability) && getOrCreateSubscription().isReady())
            {
                String conidExchange = m_record != null ? m_record.conidExchange() : null;
                // The snapshot is the record Control currently holds for this contract's
                // conid/exchange key.
                Record record = Control.getInstance().getRecordByConidEx(conidExchange);
                m_pricePanel.setSnapshot(record);
            }
        });
    }

    @Override
    public IntFlags createFlagHolders()
    {
        // Starts from the base class's market data fields and adds the ones this ticket's panels
        // display, plus the fallback section of the quote info/permission bar.
        IntFlags flagHolders = super.createFlagHolders()
                .add(MarketDataField.FieldId73)
                .add(MarketDataField.FieldId71)
                .add(MarketDataField.FieldId69)
                .add(MarketDataField.FieldId70)
                .add(MarketDataField.FieldId455)
                .add(MarketDataField.FieldId432)
                .add(MarketDataField.FieldId10)
                .add(MarketDataField.FieldId181)
                .add(MarketDataField.FieldId478)
                .add(MarketDataField.FieldId578)
                .add(MarketDataField.FieldId17)
                .merge(QuoteInfoPermissionView.fallbackSection);
        // Greek fields are requested only for security types that the option performance fragment
        // accepts.
        if (ImpactOptPerfDetailFragment.allowForSecType(SecType.fromCode(m_record.secType())))
        {
            flagHolders.merge(ImpactOptionGreekView.GREEK_STYLE)
                    .add(MarketDataField.FieldId447);
        }
        return flagHolders;
    }

    @Override
    public void updateFromRecordImpl(Record record)
    {
        super.updateFromRecordImpl(record);
        String mdAvailability = record.marketDataAvailability();
        // While market data is globally paused, the availability code only decides which mode is
        // logged; nothing else changes.
        if(Control.isGlobalPaused())
        {
            if(isIncompleteWithVdr())
            {
                m_logger.debug("Market Data Availability=" + mdAvailability + ". Order entry md mode: free snapshot");
            }
            else if(ContractKey.isProfessional(mdAvailability))
            {
                m_logger.debug("Market Data Availability=" + mdAvailability + ". Order entry md mode: paid snapshot");
            }
            else if(ContractKey.isPaper(mdAvailability))
            {
                m_logger.debug("Market Data Availability=" + mdAvailability + ". Order entry md mode: consolidated stream");
            }
        }
        // On the first frozen or indicative update the screen enters snapshot mode: the snapshot
        // listener is attached and any stored draft is cleared.
        if(!m_snapshotMode && ContractKey.isFrozenOrIndicative(mdAvailability))
        {
            m_snapshotMode = true;
            setSnapshotListenerIfNeeded();
            ImpactOrderSubscription sub = getSubscription();
            if (sub != null)
            {
                sub.clearDraft();
            }
        }
        boolean isSnapshotOnly = ContractKey.isSnapshotOnly(record.marketDataAvailability());
        // Dividend details are hidden whenever the availability code is snapshot-only.
        BaseUIUtil.setVisibleOrGone(m_optionDividendView, !isSnapshotOnly);
        if (m_pricePanel != null)
        {
            m_pricePanel.updateFromRecord(record);
            m_pricePanel.setLabel(underlying());
        }
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null)
        {
            // Any open editor dialog is refreshed so its values follow the new record.
            dataHolder.refreshEditorDialog();
        }
        updateRecentlyVisited(record);
        setTitle();
        String multiplier = getMultiplier();
        // The quantity helper shows the contract multiplier, taken from the snapshot when snapshot
        // data applies; with no multiplier it is hidden and keeps its old text.
        BaseUIUtil.setVisibleOrGone(m_qtyAdditionalLabel, CoreUtils.isNotEmpty(multiplier));
        if(CoreUtils.isNotEmpty(multiplier))
        {
            if(m_qtyAdditionalLabel != null) m_qtyAdditionalLabel.setText(AndroidResources.getFormattedString(R.string.SHARES_X, multiplier));
        }
        // The estimate depends on bid, ask and multiplier, so it is recomputed on every record
        // update.
        refreshTotalEstimate();
        // A null saved state here means a first showing of the section during an update adds the
        // performance fragment rather than restoring its expanded state.
        initOptPerfDetailSection(null, rootView());
        // Expects onViewCreatedGuarded to have run, because m_greekView and m_directedStatusPanel
        // are used here without null checks.
        m_greekView.bind(record);
        String newStatus = record.statusText();
        ImpactOrderSubscription sub = getSubscription();
        // An empty status text does not overwrite the status already held by the subscription.
        if(sub != null && CoreUtils.isNotEmpty(newStatus))
        {
            sub.setStatusText(newStatus);
        }
        if (isOrderStatusMode())
        {
            updateDirectedStatusText(m_record);
        }
        else
        {
            m_directedStatusPanel.setVisibility(View.GONE);
        }
        // Hides or shows the recurring investment promotion for the new record.
        updateRecurringInvestmentAds(record);
        if(m_quoteInfoPermissionBarLogic != null)
        {
            m_quoteInfoPermissionBarLogic.refresh(record);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle state)
    {
        onBaseSaveInstanceGuarded(state);
        m_orderEditState.setSide(m_side);
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // The data holder must exist when state is saved, since it is used here without a null
        // check.
        m_orderEditState.setBusy(dataHolder.isBusy());
        m_orderEditState.setControlType(dataHolder.getControlType());
        // The raw status-mode flag is stored, not the edit-mode-gated value; onViewCreatedGuarded
        // reads it back through isEnabled.
        m_orderEditState.setEnabled(m_isOrderStatusMode);
        // The holder's dirty flags are saved before the state is put in the bundle.
        saveOrderDataDirtyFlags();
        state.putParcelable("sab.gt.act.order.edit_state", m_orderEditState);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.impact_order_entry, container, false);
        onBaseCreateViewGuarded(rootView, savedInstanceState);
        m_recInvAds = rootView.findViewById(R.id.recurring_investment_ads);
        m_recInvAdsText = rootView.findViewById(R.id.recurring_investment_ads_text);
        // The promotion opens recurring investments; its visibility is managed by
        // updateRecurringInvestmentAds.
        m_recInvAds.setOnClickListener(v -> {
           openRecurringInvestments();
        });
        // The subscription may not exist yet at view creation; the overnight ad and disclaimer are
        // then added later by processOrderRules and isOrderStatusMode.
        ImpactOrderSubscription subscription = getSubscription();
        if(subscription != null)
        {
            addOvernightTradingAdIfNeeded(rootView, subscription.getOrderRules());
            showHSBCOrderDisclaimer(subscription.currentPreview());
        }
        BaseUIUtil.setTotalText(rootView.findViewById(R.id.disclaimer_link), null);
        return rootView;
    }

    private void adjustForcePreview()
    {
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // initial assumption is: Order transmit slider is visible whenever holder exists AND it allows creating an order
        boolean isForcePreviewNeeded = dataHolder == null || dataHolder.isReadOnly();
        BaseUIUtil.setVisibleOrGone(m_transmitSlider, !isForcePreviewNeeded);
        // The full-width preview button is applied only outside status mode; in status mode the
        // button keeps its layout and reads Modify.
        if(dataHolder != null && dataHolder.isReadOnly() && !isOrderStatusMode())
        {
            // apply force preview mode: preview button, that expands to the width of removed transmit slider
            if(m_previewButton != null)
            {
                ViewGroup.LayoutParams previewButtonLayoutParams = m_previewButton.getLayoutParams();
                // The rules can only be adjusted when the button sits in a RelativeLayout; other
                // parents keep the original layout.
                if(previewButtonLayoutParams instanceof RelativeLayout.LayoutParams)
                {
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) previewButtonLayoutParams;
                    relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relativeLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    relativeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    relativeLayoutParams.setMarginStart(0);
                    m_previewButton.setLayoutParams(relativeLayoutParams);
                }
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState)
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The holder and subscription must exist before isOrderStatusMode(boolean) runs below,
        // because that call refreshes the holder and rebuilds the bottom panel.
        setDataHolder(new ImpactOrderEntryDataHolder(new ImpactOrderEditCallbacks(this)));
        boolean isOrderStatusMode;
        // On a fresh start the mode comes from the intent and defaults to status mode; after
        // recreation it comes from the saved edit state, and a null state also means status mode.
        if (savedInstanceState == null &&  m_intentData != null)
        {
            isOrderStatusMode = m_intentData.getBooleanExtra("impact.orderedit.orderstatus_mode", true);
        }
        else
        {
            ImpactOrderEditState orderEditState = orderEditState();
            isOrderStatusMode = orderEditState == null || orderEditState.isEnabled();
        }
        isOrderStatusMode(isOrderStatusMode);
        // Record updates start only after the holder exists and the mode is known.
        setRecordListener(true);
        View titlePanelView = view.findViewById(R.id.titlePanel);
        m_titleViewModel = new TitleHolder(titlePanelView);
        m_titleViewModel.setBackNavigationListener(v ->
        {
            Activity activity = getActivityIfSafe();
            if(activity != null)
            {
                activity.onBackPressed();
            }
        });
        setTitle();
        View orderTypeHolder = view.findViewById(R.id.orderTypeHolder);
        TextView infoLabel = orderTypeHolder.findViewById(R.id.RowLabel);
        String contractLabel = underlying();
        SecurityEventType securityEventType = SecurityEventType.fromCode(side());
        // The row label names the side: buy wording for buys, sell wording for sells and for
        // exchange events, and the plain contract label for any other side. Options and combos use
        // their own string variants.
        if(securityEventType.isBuy())
        {
            infoLabel.setText(AndroidResources.getFormattedString(isOptOrCombo() ? R.string.IMPACT_BUY_AT_ : R.string.IMPACT_BUY_AT, contractLabel));
        }
        else if(securityEventType.isSell() || securityEventType == SecurityEventType.EXCHANGE)
        {
            infoLabel.setText(AndroidResources.getFormattedString(isOptOrCombo() ? R.string.IMPACT_SELL_AT_ : R.string.IMPACT_SELL_AT, contractLabel));
        }
        else
        {
            infoLabel.setText(contractLabel);
        }
        // Quantity Info
        View qtyLabelHolder = view.findViewById(R.id.qtyLabelHolder);
        m_qtyAdditionalLabel = qtyLabelHolder.findViewById(R.id.AdditionalLabel);
        BaseUIUtil.setVisibleOrGone(m_qtyAdditionalLabel, false);
        View totalEstimateFooter = view.findViewById(R.id.LinearLayoutTotalEstimateHolder);
        // Total Estimate Value
        if(!isOptOrCombo())
        {
            BaseUIUtil.setVisibleOrGone(totalEstimateFooter, false);
        }
        else
        {
            m_totalEstimateValue = totalEstimateFooter.findViewById(R.id.TotalEstimateValue);
            m_totalEstimateValue.setText(AndroidResources.getString(R.string.N_A));
            //options
            m_debitCreditFlagLabel = totalEstimateFooter.findViewById(R.id.debit_credit_flag);
            BaseUIUtil.setVisibleOrGone(m_debitCreditFlagLabel, false);
        }
        view.findViewById(R.id.preset_applied).setVisibility(View.GONE);
        view.findViewById(R.id.preset_applied_error).setVisibility(View.GONE);
        View rootView = rootView();
        initializeButtonsSubPanel(rootView);
        initializePricePanel(view);
        Activity activity = getActivity();
        // These two views are looked up again in the whole activity, replacing the references that
        // initializeButtonsSubPanel took from the bottom panel.
        m_buyingPowerAvailableValue = activity.findViewById(R.id.buyingPowerValueTextView);
        m_buyingPowerAvailableLabel = activity.findViewById(R.id.buyingPowerLabelTextView);
        View infoLinkView = rootView.findViewById(R.id.tif_info_link);
        final String sectype = m_record != null ? m_record.secTypeCode() : null;
        // The TIF info link is shown only for crypto contracts and opens its FAQ entry.
        if (infoLinkView != null && SecType.isCrypto(SecType.fromCode(sectype)))
        {
            infoLinkView.setVisibility(View.VISIBLE);
            infoLinkView.setOnClickListener(
                    infoLink -> LinksUtils.openFaqByIndex("crypto_buy_limit_info", 0)
            );
        }

        m_orderTypeDecorationContainer = rootView.findViewById(R.id.impact_oe_order_type_decoration);
        m_orderTypeDecorationLabel = rootView.findViewById(R.id.impact_oe_order_type_decor_text);
        m_orderTypeDecorationIcon = rootView.findViewById(R.id.impact_oe_order_type_decor_icon);
        // The order-type decoration starts hidden; refreshOrderTypeDecoration shows it once an
        // order type is known.
        m_orderTypeDecorationContainer.setVisibility(View.GONE);

        m_fundsOnHoldContainer = rootView.findViewById(R.id.funds_on_hold_container);
        m_fundsOnHoldValue = rootView.findViewById(R.id.funds_on_hold_value);
        m_fundsOnHoldWarning = rootView.findViewById(R.id.funds_on_hold_warning);
        setWatermark();
        m_contractClarificationLogic = new ContractClarificationUILogic(rootView, R.id.impact_oe_clarification_decoration);
        // The permission bar reads the snapshot record when data is frozen or indicative,
        // otherwise the live record.
        Record record = isSnapshotRecordEligible() ? getSnapshotRecord() : record();
        m_quoteInfoPermissionBarLogic = new QuoteInfoPermissionView(rootView, record, QuoteInfoPermissionView.shariahSections);
        View quoteInfoPermissionBar = rootView.findViewById(R.id.quote_info_and_permission_bar_holder);
        if (quoteInfoPermissionBar != null)
        {
            quoteInfoPermissionBar.setBackgroundColor(ColorPalette.DARK_PURPLE);
        }
        m_optPerfDetailContainer = rootView.findViewById(R.id.impact_oe_opt_perf_detail);
        initOptPerfDetailSection(savedInstanceState, rootView);
        // A record with combo legs gets the legs fragment on a fresh creation only; after
        // recreation the child fragment manager restores the one already added.
        boolean isCombo = !m_record.comboLegs().isEmpty();
        if (savedInstanceState == null && isCombo)
        {
            Bundle args = new Bundle();
            args.putString("sab.gt.activity.conidExchange", record().conidExchange());
            args.putParcelable("sab.gt.contractdetails.data", m_contract);
            ImpactComboOrderLegsFragment fragment = new ImpactComboOrderLegsFragment();
            fragment.setArguments(args);
            // commitNow adds the legs fragment at once, inside view setup, instead of on a later
            // pass.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.combo_legs_container, fragment, TAG_COMBO_LEGS)
                    .commitNow();
        }
        else
        {
            BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.combo_legs_container), false);
        }
        m_optionDividendView = rootView.findViewById(R.id.dividend_section);
        m_greekView = rootView.findViewById(R.id.greek_section);
        LinksUtils.bindFaqLink(view.findViewById(R.id.infoSign), "options_greeks");
        ImpactOrderSubscription impactOrderSubscription = getSubscription();
        // With incomplete data and VDR, the order is reloaded only when the snapshot record exists
        // and is not stale.
        if(impactOrderSubscription != null && isIncompleteWithVdr())
        {
            Record snapshotRecord = getSnapshotRecord();
            if(snapshotRecord != null && !OrderSubscriptionLogic2.isSnapshotStale(snapshotRecord))
            {
                impactOrderSubscription.reloadOrder();
            }
        }
        m_directedStatusPanel = view.findViewById(R.id.directed_exchange_panel);
        m_directedStatusText = m_directedStatusPanel.findViewById(R.id.directed_exchange_text);
        // Uses the local flag read above, which is not gated by edit mode as isOrderStatusMode()
        // is.
        if (isOrderStatusMode)
        {
            updateDirectedStatusText(m_record);
        }
        else
        {
            m_directedStatusPanel.setVisibility(View.GONE);
        }
        new PrivacyModeSnackbar().showForFragment(this, view.findViewById(R.id.coordinator));
    }

    /**
     * Initializes Option Performance detail section. The section is attached only once and only when
     * the eligibility criteria are met.
     * On attach, if state is saved, section will have collapsed/expanded state depending on the saved state;
     * otherwise, the performance detail fragment is added.
     *
     * @param savedInstanceState State of activity for initializing its components
     * @param rootView           Top level view of OE layout
     *
     * @see #setOptPerfDetailSectionExpanded(boolean)
     */
    private void initOptPerfDetailSection(Bundle savedInstanceState, View rootView)
    {
        // A null hasOptions value counts as no options, which keeps the section hidden.
        boolean hasSecurityOptions = m_record.hasOptions() != null ? m_record.hasOptions() : false;
        final SecType secType = SecType.fromCode(m_record.secTypeCode());
        boolean showSection = hasSecurityOptions && ImpactOptPerfDetailFragment.allowForSecType(secType) && !m_record.isCombo();
        // Attach Option performance detail container only if it is not already attached
        if (!m_optPerfDetailShown && showSection)
        {
            BaseUIUtil.setVisibleOrGone(m_optPerfDetailContainer, showSection);
            m_optPerfDetailShown = showSection;
            ImpactOrderSubscription subscription = getSubscription();
            if (showSection)
            {
                View perfDetailHeader = rootView.findViewById(R.id.impact_oe_opt_perf_detail_header);
                // Toggle detail section on header click
                perfDetailHeader.setOnClickListener(v -> {
                    toggleOptPerfDetail();
                });
                if (savedInstanceState == null)
                {
                    ImpactOptPerfDetailFragment fragment = new ImpactOptPerfDetailFragment();
                    ImpactOrderEntryDataHolder holder = dataHolder();
                    Double price = null;
                    // Size defaults to 1. The holder's primary editor value is used only when it
                    // is non-null, non-zero, non-max and finite; for example 3.7 becomes 3 through
                    // intValue.
                    int size = 1;
                    if(holder != null)
                    {
                        price = holder.getPrimaryEditorValue();
                        size = !MessageUtils.isNullOrZeroOrMax(price) && MessageUtils.isFiniteNonMin(price) ?
                                price.intValue() : 1;

                    }
                    // Sell orders give the fragment a negative size: side 'S' with a size of 3
                    // passes -3.
                    fragment.setData(m_record, side() == 'S' ? -Math.abs(size) : size);
                    getChildFragmentManager().beginTransaction().add(R.id.opt_performance_container,
                            fragment, TAG_PERFORMANCE_DETAILS)
                            .commit();

                }
                else
                {
                    // After recreation the fragment is already restored, so only the expanded
                    // state is applied; the subscription's dismissed flag holds that expanded
                    // state, as toggleOptPerfDetail sets it.
                    setOptPerfDetailSectionExpanded(subscription.isDismissed());
                }
                LinksUtils.bindFaqLink(m_optPerfDetailContainer.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
            }
        }
        else
        {
            // Hide if required
            BaseUIUtil.setVisibleOrGone(m_optPerfDetailContainer, showSection);
        }
    }

    /** Editing an existing order (an order id was given) whose contract record is known. */
    private boolean isOrderEditModeWithRecord()
    {
        return isEditMode() && record() != null;
    }

    /** A cancel request went out: the holder remembers it, so checkButtons hides the cancel button. */
    @Override
    public void cancelStarted()
    {
        super.cancelStarted();
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null)
        {
            dataHolder.setCancelling(true);
            checkButtons();
        }
    }

    @Override
    public void checkButtons()
    {
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // Nothing is updated before the bottom panel and holder both exist.
        if(m_previewButton == null || dataHolder == null)
        {
            return;
        }
        // Bracketed holders show the alternative button group instead of the normal order buttons.
        BaseUIUtil.setVisibleOrGone(m_orderButtons, !dataHolder.isBracketed());
        BaseUIUtil.setVisibleOrGone(m_forecastTraderButtons, (dataHolder.isBracketed()));
        boolean enabled = false;
        ImpactOrderSubscription sub = getSubscription();
        OrderDisplayModel orderState = sub != null ? sub.getOrderState() : null;
        // A finished order hides the preview, cancel and slider controls; the enabled state is
        // then left false.
        if (BaseOrderEditFragment.isOrderDone(orderState))
        {
            logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + orderState, true);
            BaseUIUtil.setVisibleOrGone(m_previewButton, false);
            BaseUIUtil.setVisibleOrGone(m_cancelOrderButton, false);
            BaseUIUtil.setVisibleOrGone(m_transmitSlider, false);
        }
        else if(m_previewButton != null)
        {
            m_previewButton.setText(isOrderStatusMode() ? R.string.MODIFY : R.string.IMPACT_PREVIEW);
            adjustForcePreview();
            // In status mode Modify is enabled only when the holder can modify and the order state
            // is editable. Outside it, a new order is always enabled, and an edit only once the
            // holder has changes.
            enabled = isOrderStatusMode() ? dataHolder.isModifiable() && orderState != null && orderState.isEditable() :
                    (!isEditMode() || dataHolder.hasChanges());
            m_previewButton.setEnabled(enabled);
            if(m_transmitSlider != null)
            {
                m_transmitSlider.setEnabled(enabled);
                dataHolder.updateSliderLabels(m_transmitSlider);
            }
            // Cancel shows only in status mode, while no cancel is in progress, and when the order
            // state has a source whose reference string allows cancellation.
            BaseUIUtil.setVisibleOrGone(m_cancelOrderButton, !dataHolder.isCancelling()
                    && orderState != null && orderState.hasSource() && isOrderStatusMode()
                    && OrderStatus.cancellationAllowed((String) orderState.getReference()));
        }
        // A ready fragment leaves the slider in its submitted state; otherwise the slider is reset
        // so it can be used again.
        if(m_transmitSlider != null && getOrCreateSubscription().isFragmentReady())
        {
            m_transmitSlider.markSubmitted();
        }
        else
        {
            resetSliders();
        }

        Activity activity = activity();
        // The disclosure button is looked up in the whole activity, and its visibility follows the
        // summary row's enabled flag, false when there is no row.
        View currencyConversionBtn = activity != null ? activity.findViewById(R.id.crossCurrencyDisclosureButton): null;
        if(currencyConversionBtn != null && sub != null)
        {
            OrderSummaryRow orderSummaryRow = sub.getOrderSummary();
            boolean isCrossCurrencyInfoEnabledInConfig = orderSummaryRow != null ?
                    MessageUtils.boolOrDefault(orderSummaryRow.getEnabled(), false) : false;
            BaseUIUtil.setVisibleOrGone(currencyConversionBtn, isCrossCurrencyInfoEnabledInConfig);
            currencyConversionBtn.setOnClickListener(v ->LinksUtils.openFaqByIndex("disclosure_auto_curr_conv", R.string.DISCLOSURE));
        }
    }

    @Override
    public void initOrderEditState(Bundle savedInstanceState)
    {
        // Replaces the field's default instance with the state restored from the bundle; the cast
        // requires the base class to return this fragment's state type.
        m_orderEditState = (ImpactOrderEditState) restoreOrderEditState(savedInstanceState);
    }

    /**
     * sets order rules and order type for further data population for Impact flow.
     */
    @Override
    public void processOrderRules(OrderRulesResponse rules, char side)
    {
        // Rules can arrive after the activity is gone; they are then dropped so the holder calls
        // below do not touch dead views.
        if(getActivityIfSafe() == null)
        {
            logger().err(".processOrderRules ignored: activity is missing or dead");
            return;
        }
        // Order matters: the rules go into the holder before the default data, refresh, preview
        // text and price refresh, which read those rules.
        dataHolder().applyRules(rules, side);
        updateFromDefaultData(rules.getOrderRulesType());
        dataHolder().onRefresh();
        dataHolder().updatePreviewText();
        dataHolder().requestPriceRefresh();
        requestClarification();
        OrderRules priceRules = rules.getPriceIncrementRules();
        // The cost-impact button is visible only when price increment rules exist and ask for a
        // cost report.
        BaseUIUtil.setVisibleOrGone(m_ibkrCostImpactButton, priceRules != null && priceRules.isCostReport());
        addOvernightTradingAdIfNeeded(getView(), rules);
    }

    /**
     * Note: this entry point should not be called for Impact.
     */
    @Override
    public void processIbalgoConfig()
    {
        m_logger.err("processIbalgoConfig: NO IBALGO support");
    }

    /**
     * Note: this entry point should not be called for Impact.
     */
    @Override
    public void processIbalgoParameters()
    {
        m_logger.err("processIbalgoParameters: NO IBALGO support");
    }

    public String underlying()
    {
        // Prefers the contract details' underlying symbol. Without details it falls back to the
        // persistent item's underlying, then to its listing name; the result is always sanitized.
        ContractDetails details = record().contractDetails();
        String underlyingJsup;
        if(details != null)
        {
            underlyingJsup = details.underlyingSymbol();
        }
        else
        {
            underlyingJsup = contractDetails().getUnderlying();
            if(!CoreUtils.isNotEmpty(underlyingJsup))
            {
                underlyingJsup = contractDetails().getListingNameValue();
            }
        }
        return CoreUtils.sanitize(underlyingJsup);
    }

    /**
     * Builds the order request.
     */
    public Order createOrderRequest() throws InvalidDataException
    {
        // Builds the order from the holder's current values, this contract's conid/exchange key,
        // the order ids, the close flag and the partition id. The holder throws
        // InvalidDataException on invalid input, which the caller turns into a failed callback.
        Order order = dataHolder().buildOrderParams(record().conidExchange(), orderId(), m_localOrderId, m_closePosition, m_partitionId);
        order.setSymbol(buildOrderOrigin());
        return order;
    }

    private void setTitle()
    {
        if(m_titleViewModel != null)
        {
            Record record = record();
            if(record != null)
            {
                SecType secType = SecType.fromCode(record.secType());
                SecurityEventType securityEventType = SecurityEventType.fromCode(side());
                // Modification means editing an existing order outside status mode.
                boolean isModification = !isOrderStatusMode() && isEditMode();
                boolean isOptOrCombo = SecType.isOptions(secType) || SecType.isBagType(secType);
                CharSequence title;
                // Non-option edits show only the modify title. Options get side plus description,
                // combos the description alone, and a modification prefix is added when editing;
                // e.g. an option edit reads "<modify>: <side> <description>".
                if(isModification && !isOptOrCombo)
                {
                    title = AndroidResources.getString(R.string.MODIFY_ORDER);
                }
                else if(isOptOrCombo)
                {
                    String info = ContractDescription2.describeRecord(record);
                    if(!SecType.isBagType(secType))
                    {
                        info = securityEventType.getLabel() + " " + info;
                    }
                    if(isModification)
                    {
                        info = AndroidResources.getString(R.string.MODIFY_ORDER) + ": " + info;
                    }
                    title = info;
                }
                else
                {
                    CharSequence underlyingText = underlying();
                    // Eligible records get the total label appended to the underlying text as a
                    // smaller second part.
                    if (OrderPolicy.isRecordEligible(record))
                    {
                        underlyingText = OrderPolicy.combineWithSmallSecondPart(getContext(), underlyingText, BaseUIUtil.getTotalLabel(m_titleViewModel.context(), record()));
                    }

                    // The underlying text is wrapped for bidirectional text so it renders
                    // correctly beside the side label.
                    title = TextUtils.concat(securityEventType.getLabel(), " ", BaseUIUtil.bidiWrapDefault(underlyingText));
                }
                m_titleViewModel.setTitle(title);
                // Funds add the record's name as a second title line when viewed in status or edit
                // mode.
                if((isOrderStatusMode() || isEditMode()) && SecType.isFund(secType))
                {
                    m_titleViewModel.setSecondaryTitle(record.getName());
                }
            }
        }
    }

    @Override
    public void onPostResumeGuarded()
    {
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // With no holder, the base resume work is skipped as well, since everything after it needs
        // the holder.
        if(dataHolder == null)
        {
            return;
        }
        super.onPostResumeGuarded();
        ImpactOrderSubscription sub = getOrCreateSubscription();
        OrderDisplayModel orderState = sub.getOrderState();
        // An existing order's state is bound to the holder only when it comes as an
        // OrderDisplayAdapter; the done check then hides controls for finished orders.
        if(isOrderEditModeWithRecord()  && orderState instanceof OrderDisplayModel.OrderDisplayAdapter)
        {
            dataHolder.bindOrderNoFlags(orderState);
            checkOrderIsDone();
        }
        dataHolder.scheduleVisibilityCheck();
        dataHolder.onRefresh();
    }

    @Override
    public void updateContactOrders()
    {
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // Record and snapshot listeners are set again on every resume.
        setRecordListener(true);
        setSnapshotListenerIfNeeded();
    }

    @Override
    public void onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded();
        // Release the slider listener
        if(m_transmitSlider != null)
        {
            // Detaches the slider's listener when the view is destroyed.
            m_transmitSlider.detachListener();
        }
    }

    @Override
    public void onDestroyGuarded()
    {
        super.onDestroyGuarded();
        if(m_contractClarificationLogic != null)
        {
            // Pending clarification work is retried when the fragment is destroyed.
            m_contractClarificationLogic.retryPending();
        }
    }

    public void requestClarification()
    {
        // Uses the snapshot record when that applies; with an empty currency no clarification is
        // shown.
        final String currency = getRecordOrSnapshot().getCurrencyOrPaxos();
        if( CoreUtils.isNotEmpty(currency))
        {
            m_contractClarificationLogic.showClarification(
                    currency,
                    ContractClarificationOrigin.ORDER,
                    SecurityEventType.fromCode(side()),
                    dataHolder().getOrderTypeInfo(),
                    record().contractDescriptor(),
                    dataHolder().getOrderMode()
            );
        }
    }

    @Override
    public void onOrderDone(String msg)
    {
        // A finished order leaves no way to preview or transmit again; the message is not shown
        // here.
        BaseUIUtil.setVisibleOrGone(m_previewButton, false);
        BaseUIUtil.setVisibleOrGone(m_transmitSlider, false);
    }

    @Override
    public void onOrderSubmitted(Activity activity, Long orderId, String response)
    {
        ImpactOrderEntryDataHolder holder = dataHolder();
        // The status screen opens only when the cache manager supports it and the app config
        // enables it; in every case the current activity then finishes.
        if( Control.getInstance().getCacheManager().supportsOrderStatusScreen() && AppConfig.instance.getPostOrderStatusScreen() ){
            // feature flag - Post order status screen
            Bundle args = requireArguments();
            args.putLong("sab.gt.act.order.orderId", orderId);
            args.putChar("sab.gt.act.contractdetails.orderSide", holder.side());
            args.putString("sab.gt.activity.conidExchange", m_record.conidExchange());

            Intent intent = new Intent(activity, AppServices.instance().orderStatusActivityClass());
            intent.putExtras(args);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    @Override
    public void updateRecurringInvestmentAds(Record record)
    {
        if (showRecurringInvestmentAds(record))
        {
            // The promotion text is HTML built from the record symbol and parsed in legacy mode.
            m_recInvAdsText.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.RI_ORDER_ADS_3, record.symbol()),Html.FROM_HTML_MODE_LEGACY));
            m_recInvAds.setVisibility(View.VISIBLE);
        }
        else
        {
            m_recInvAds.setVisibility(View.GONE);
        }
    }

    /**
     * A single static format shared by all instances for the total estimate amount.
     */
    private static final DecimalFormat ESTIMATE_FORMAT = NumberUtils.newFormat();

    public Account account()
    {
        // Reads the field directly, so it fails if called before a holder is set.
        return m_dataHolder.getAccount();
    }

    //triggered by snapshot update
    private void updateUiFromUnderlyingRecord(Record record)
    {
        // Snapshot updates may arrive off the UI thread, so the dividend view is bound on the UI
        // thread.
        runOnUiThread(()->{
            m_optionDividendView.bind(record);
        });
    }

    public RecordListener underlyingRecordListenable()
    {
        return m_underlyingSnapshotListenable;
    }

    private String getMultiplier()
    {
        // Frozen or indicative data takes the multiplier from the snapshot record; null when no
        // record is available.
        Record record = isSnapshotRecordEligible() ? getSnapshotRecord() : record();
        return record != null ? record.multiplier() : null;
    }

    private void requestOrderPreview()
    {
        ImpactOrderEntryDataHolder holder = dataHolder();
        ImpactOrderSubscription subscription = getSubscription();
        // Without a holder or subscription nothing is previewed, and only an error is logged.
        if(holder == null || subscription == null)
        {
            logger().err(".requestOrderPreview Cannot transmit order. Incomplete data.");
            return;
        }
        // An empty validation message means the order passed the holder's checks; otherwise the
        // message is shown through the subscription and no preview opens.
        String errorMessage = holder.buildErrorMessage().toString();
        if(!CoreUtils.isNotEmpty(errorMessage))
        {
            // A null order data object stops the preview silently.
            OrderDataParcelable orderData = getOrderData(OrderDataParcelable.ParcelableContext.TRANSMIT);
            if(orderData != null)
            {
                SecType secType = SecType.fromCode(m_record.secTypeCode());
                SecurityEventType side = SecurityEventType.fromCode(side());
                Account account = holder.getAccount();
                if (account != null)
                {
                    orderData.setAccountId(account.getAccountId());
                }
                String symbol = extendedSymbol();
                Bundle args = new Bundle();
                args.putString("sab.gt.activity.symbol.extended",  symbol);
                args.putString("sab.gt.activity.underlying.secType", SecType.fromCode(m_record.secTypeCode()).getCode());
                args.putParcelable("sab.gt.contractdetails.data", m_contract);
                args.putString("sab.gt.activity.conidExchange", m_contract.conidExchange());
                args.putBoolean("sab.gt.act.contractdetails.orderClose", MessageUtils.boolOrDefault(m_closePosition, false));
                args.putBoolean("sab.gt.activity.impact.preview.opened_from_swap_order", false);
                args.putParcelable("sab.gt.act.order.orderData", orderData);
                OrderRulesResponse orderRules = subscription.getOrderRules();
                if (orderRules != null)
                {
                    // Order rules are passed as their raw data plus timestamp, so the preview gets
                    // the same rules this ticket used.
                    args.putParcelable("sab.gt.act.order.orderRules", new TimedLabel(orderRules.rawData(), orderRules.getTimestamp()));
                }

                args.putChar("sab.gt.act.contractdetails.orderSide", side.getCode());
                // Tells the preview to close its screen after a submit.
                args.putBoolean("impact.activity.status.close_screen_on_submit", true);
                args.putString("sab.gt.act.contractdetails.orderOrigin", buildOrderOrigin());
                OrderRulesResponse rules = holder.getOrderRules();
                // When the holder has no rules yet, an empty account list goes into the header
                // parameters.
                String optAccounts = rules != null ? rules.getOptAccounts() : "";
                OrderLabelParcel labelParcel =
                        OrderLabelParcel.fromOrderData(secType, contractDescription(), optAccounts, side, orderData);
                args.putParcelable("sab.gt.activity.impact.preview.order_preview_header_params", labelParcel);
                OrderSummaryRow summaryRow = subscription.getOrderSummary();
                // The preview's cash estimate flag follows the summary row's enabled flag, false
                // without a row.
                args.putBoolean("shared.activity.oe.cross.currency.available_cash_estimated",
                        MessageUtils.boolOrDefault(summaryRow != null ? summaryRow.getEnabled() : null, false));
                // Launch Order Preview
                OrderPreviewBottomSheetDialogFragment.newOrderPreviewInstance(args).show(getParentFragmentManager());
            }
        }
        else
        {
            subscription.setMessageState(errorMessage);
        }
    }

    @Override
    public void transmitOrder()
    {
        ImpactOrderEntryDataHolder holder = dataHolder();
        ImpactOrderSubscription subscription = getSubscription();
        // Without a holder or subscription the call returns with no message.
        if(holder == null || subscription == null)
        {
            return;
        }
        String errorMessage = holder.buildErrorMessage().toString();
        if(!CoreUtils.isNotEmpty(errorMessage))
        {
            // A valid order sends the upgrade broadcast. The order itself is sent by
            // transmitOrderInternal, which the handleUpgradeIntent override in
            // createRoRwSwitchLogic calls when the base logic does not handle the intent.
            roRwSwitchLogic().sendUpgradeBroadcast(null);
            subscription.setControlsEnabled(true);
        }
        else
        {
            subscription.setMessageState(errorMessage);
        }
    }

    /**
     * Sends the order only while logged in; otherwise it just disables the controls.
     */
    private void transmitOrderInternal()
    {
        ImpactOrderSubscription sub = getOrCreateSubscription();
        if(Control.getInstance().isLoggedIn())
        {
            // The wait state shows until the presenter's message handler gets the submit result
            // (as ExitStrategySubscription sends its orders).
            sub.refresh();
            // The subscription's messenger receives the server result, and also validation
            // failures from createOrderRequest through fail.
            OrderSubmitCallback callback = sub.getMessenger();
            try
            {
                Order order = createOrderRequest();
                Control.getInstance().sendOrderRequest(order, callback);
            }
            catch(InvalidDataException e)
            {
                callback.fail(e.getMessage());
            }
        }
        else
        {
            sub.setControlsEnabled(false);
        }
    }

    /**
     * Tapping submit and completing the slide take the same path.
     */
    private final TwsSlider.SubmitListener m_sliderListener = new TwsSlider.SubmitListener()
    {
        @Override
        public void onSubmit(View view)
        {
            handleSlider(view);
        }

        @Override
        public void onSlideComplete(View view)
        {
            handleSlider(view);
        }

        private void handleSlider(View view)
        {
            BaseOrderEntryDataHolder holder = dataHolder();
            ImpactOrderSubscription scopeProvider = getSubscription();
            // Nothing happens unless logged in and both the holder and subscription exist.
            if(Control.getInstance().isLoggedIn() && holder != null && scopeProvider != null)
            {
                // Acts only while the subscription says the fragment is not ready and the event
                // comes from the transmit slider; read-only holders go to the preview, the others
                // to transmitOrder.
                if(!scopeProvider.isFragmentReady() && view == m_transmitSlider)
                {
                    if(holder.isReadOnly())
                    {
                        requestOrderPreview();
                    }
                    else
                    {
                        transmitOrder();
                    }
                }
                else
                {
                    m_logger.err("handleOrder:Unknown slider-view=" + view);
                }
            }
        }
    };

    @Override
    public void openOrderEditActivity(OrderRecord2 orderRecord, Double size)
    {
    }

    public String contractDescription()
    {
        SecType secType = SecType.fromCode(m_record.secTypeCode());
        Record record = record();
        // Combo (BAG) contracts use symbol plus description; other types use the sanitized
        // extended symbol.
        String description = SecType.BAG.equals(secType) ?
                record.symbol() + " " + record.description() :
                CoreUtils.sanitize(extendedSymbol());
        return description;
    }

    private String extendedSymbol()
    {
        Record record = record();
        // Combos are described by the shared record description; other contracts get a description
        // built from the conid/exchange key, type, underlying, expiry, strike and description.
        if(record.isCombo())
        {
            return ContractDescription2.describeRecord(record);
        }
        ContractDetails details = record.contractDetails();
        String specialUnderlyingName = details != null ? details.underlyingSymbol() : null;
        SecType secTypeByCode = SecType.fromCode(record.secTypeCode());
        return BaseUIUtil.buildOrderDescription(record.conidExchange(), secTypeByCode, specialUnderlyingName, record.expiry(), record.strike(), record.description(), record.isCombo());
    }

    @Override
    public boolean isSnapshotRecordEligible()
    {
        // Frozen or indicative market data makes the snapshot record the source for multiplier,
        // permission bar and clarification currency.
        return ContractKey.isFrozenOrIndicative(record().marketDataAvailability());
    }

    public boolean onBackPressed()
    {
        FragmentActivity activity = getActivity();
        // Reports the back press as handled only when an open editor sheet was dismissed;
        // otherwise the activity handles it.
        return activity != null && Oe2EditorBottomSheetDialog.dismissEditor(activity);
    }

    /**
     * Slider might be reset programmatically from fragment. This should be followed by resetting the Slider's state
     * so it will be ready for next manipulations
     */
    @Override
    public void resetSliders()
    {
        // The reset runs on the UI thread, and the current slider is read when the task runs, so a
        // panel rebuilt in between is the one reset.
        runOnUiThread(()->{
            TwsSlider slider = m_transmitSlider;
            if(slider != null)
            {
                slider.resetState();
            }
        });
    }

    @Override
    public int overnightBannerLayoutId()
    {
        return R.layout.impact_order_entry_overnight_banner;
    }

    @Override
    public void hideOvernightTradingAd()
    {
        // The ad fragment lives in the parent fragment manager, where
        // addOvernightTradingAdIfNeeded adds it; without it or without a view nothing changes.
        Fragment overnightTradingFragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
        View view = getView();
        if (view != null && overnightTradingFragment != null)
        {
            getParentFragmentManager().beginTransaction().remove(overnightTradingFragment).commit();
            LinearLayout overnightTradingAdContainer = view.findViewById(R.id.OvernightTradingAdContainer);
            overnightTradingAdContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse orderRules)
    {
        // The ad is skipped once the numeric info-dialog flag is set. Otherwise it needs rules
        // with a price-increment URL, display-only rules, and permission to switch overnight
        // trading.
        if (rootView != null && !BaseInfoDialog.isFlagged(201))
        {
            if (orderRules != null
                    && orderRules.getPriceIncrementRules() != null
                    && CoreUtils.isNotEmpty(orderRules.getPriceIncrementRules().getUrl())
                    && orderRules.isDisplayOnly()
                    && allowOvernightTradingSwitch())
            {
                //add overnight trading ad fragment
                LinearLayout overnightTradingAdContainer = rootView.findViewById(R.id.OvernightTradingAdContainer);
                overnightTradingAdContainer.setVisibility(View.VISIBLE);
                // The container is made visible on every qualifying call, but the fragment is
                // added only when none with its tag exists yet.
                if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null)
                {
                    LinearLayout overnightTradingAdFragmentContainer = overnightTradingAdContainer.findViewById(R.id.OvernightTradingAdFragmentContainer);
                    getParentFragmentManager()
                            .beginTransaction()
                            .add(overnightTradingAdFragmentContainer.getId(),
                                    OvernightTradingAdFragment.newInstance(orderRules.getPriceIncrementRules().getUrl()),
                                    OvernightTradingAdFragment.getTAG())
                            .commit();
                }
            }
        }
    }

    private void updateDirectedStatusText(Record record)
    {
        // A null record leaves the panel as it was.
        if(record != null)
        {
            if(CoreUtils.isNotEmpty(record.directedExchange()))
            {
                m_directedStatusPanel.setVisibility(View.VISIBLE);
                // The exchange name gets a suffix when the record has the secondary flag.
                m_directedStatusText.setText(AndroidResources.getFormattedString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.appendSuffix(record.directedExchange(), record.hasSecondaryFlag())));
            }
            else
            {
                m_directedStatusPanel.setVisibility(View.GONE);
            }
        }
    }

    public void onQuantityChanged(Double quantityChanged)
    {
        // Null, zero, max, infinite or NaN quantities are ignored, so the performance fragment
        // keeps its last size.
        if(MessageUtils.isNullOrZeroOrMax(quantityChanged) || !MessageUtils.isFiniteNonMin(quantityChanged))
        {
            return;
        }
        ImpactOptPerfDetailFragment performanceDetailsFragment = (ImpactOptPerfDetailFragment)
                getChildFragmentManager().findFragmentByTag(TAG_PERFORMANCE_DETAILS);
        if (performanceDetailsFragment != null)
        {
            // Fractional quantities are truncated and sells are negated: 2.9 on side 'S' gives -2.
            int quantity = quantityChanged.intValue();
            performanceDetailsFragment.onSizeChanged(side() == 'S' ? -Math.abs(quantity) : quantity);
        }
        else
        {
            logger().err(".onQuantityChanged perfDetails is null");
        }
    }

    /**
     * If option performance detail section is collapsed to expanded then scroll-to-end occurs automatically with smooth scroll effect, including graph view.
     * Also delayed transition is applied on visibility change
     * @param isExpand Indicates whether performance profile section needs to be expanded or collapsed
     */
    private void setOptPerfDetailSectionExpanded(boolean isExpand)
    {
        ViewGroup container = rootView().findViewById(R.id.opt_performance_profile_container);
        // The delayed transition is started before the visibility change, so the animation covers
        // that change.
        TransitionManager.beginDelayedTransition(container, new AutoTransition());
        BaseUIUtil.setVisibleOrGone(container, isExpand);
        ImageView indicator = rootView().findViewById(R.id.expansion_indicator);
        indicator.setImageResource(isExpand ? R.drawable.circle_outlined_minus : R.drawable.circle_outlined_plus);
        BaseOrderEntryDataHolder dataHolder = dataHolder();
        View performanceChart = findViewById(R.id.performance_chart);
        if (dataHolder != null && isExpand && performanceChart != null)
        {
            NestedScrollView scrollView = dataHolder.getScrollView();
            // The chart's bottom is read when the runnable runs, 200 ms after posting, not when it
            // is posted.
            scrollView.postDelayed(() -> {
                scrollView.smoothScrollTo(0, performanceChart.getBottom());
            }, 200);
        }
    }

    private void toggleOptPerfDetail()
    {
        ImpactOrderSubscription subscription = getSubscription();
        // The subscription's dismissed flag holds whether the section is expanded; each toggle
        // flips it and applies the new value, so a restored screen reopens in the same state.
        boolean perfDetailState = !subscription.isDismissed();
        subscription.setDismissed(perfDetailState);
        setOptPerfDetailSectionExpanded(perfDetailState);
    }

    public void setFundsOnHold(String value, AccountAnnotateData annotateData)
    {
        runOnUiThread(()->{
            // A meaningful value shows the container when the funds-on-hold setting allows it and
            // binds the warning annotation; any other value hides the container.
            if(CoreUtils.isMeaningful(value))
            {
                BaseUIUtil.setVisibleOrGone(m_fundsOnHoldContainer, AllowedFeatures.showFundsOnHoldSetting.isEnabled(true));
                m_fundsOnHoldValue.setText(value);
                AnnotationButtonBinder.bindLocalized(annotateData, m_fundsOnHoldContainer,
                        m_fundsOnHoldWarning, "OrderEntry",
                        R.string.FUNDS_ON_HOLD_FAQ_TITLE);
            }
            else
            {
                m_fundsOnHoldContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic()
    {
        return new RoRwSwitchLogic(this)
        {
            @Override
            public String getLogTag()
            {
                return "ImpactOrderEditFragment.RoRwSwitchLogic";
            }

            @Override
            public boolean handleUpgradeIntent(Activity currentActivity, Intent intent)
            {
                // When the base logic does not handle the upgrade intent, this is the point where
                // the order is actually sent; the intent is reported handled in both cases.
                if(super.handleUpgradeIntent(currentActivity, intent))
                {
                    return true;
                }
                transmitOrderInternal();
                return true;
            }
        };
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey()
    {
        FragmentActivity activity;
        // A BaseActivity host provides the subscription key so it follows the activity; other
        // hosts use the base class's key.
        if(((activity = activity()) instanceof BaseActivity))
        {
            return ((BaseActivity)activity).createSubscriptionKey();
        }
        return super.createSubscriptionKey();
    }

    public void updateSnapshotButton()
    {
        Record record = Control.getInstance().getRecordByConidEx(m_record.conidExchange());
        // Refreshes the price panel with whatever record Control now holds for this contract.
        m_pricePanel.setSnapshot(record);
    }

    public void showHSBCOrderDisclaimer(ServiceResponse orderRequestDisclaimer)
    {
        // Shown only for non-empty text in impact-only mode and outside status mode; this method
        // never hides the disclaimer once shown.
        if(orderRequestDisclaimer != null && CoreUtils.isNotEmpty(orderRequestDisclaimer.getText())
                && AllowedFeatures.isImpactOnly() && !isOrderStatusMode())
        {
            View root = getView();
            if(root != null)
            {
                TextView disclaimerView = root.findViewById(R.id.hsbc_order_disclaimer);
                disclaimerView.setText(Html.fromHtml(orderRequestDisclaimer.getText()));
                disclaimerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void refreshOrderTypeDecoration(Oe2OrderType orderType)
    {
        runOnUiThread(() -> {
            // The decoration appears only for a known order type and when the app is not in
            // impact-only mode.
            boolean isOrderTypeDecorationNeeded = orderType != null && !AllowedFeatures.isImpactOnly();
            BaseUIUtil.setVisibleOrGone(m_orderTypeDecorationContainer, isOrderTypeDecorationNeeded);
            if(isOrderTypeDecorationNeeded)
            {
                SecurityEventType securityEventType = SecurityEventType.fromCode(side());
                String contractBody = contractDescription();
                // Limit and stop messages name the side and contract; market orders use separate
                // buy and sell messages. Any other type gets null text but still sets its icon.
                String orderTypeMessage = CoreUtils.objectsEqual(orderType, Oe2OrderType.LIMIT) ?
                        AndroidResources.getFormattedString(R.string.IMPACT_LIMIT_ORDER_ENTRY_DESCRIPTION, securityEventType.getLabel(), contractBody) :
                        CoreUtils.objectsEqual(orderType, Oe2OrderType.STOP) ?
                                AndroidResources.getFormattedString(R.string.IMPACT_STOP_ORDER_ENTRY_DESCRIPTION, securityEventType.getLabel(), contractBody) :
                                CoreUtils.objectsEqual(orderType, Oe2OrderType.MARKET) ? (securityEventType.isBuy() ?
                                        AndroidResources.getFormattedString(R.string.IMPACT_MARKET_BUY_ORDER_ENTRY_DESCRIPTION, contractBody) :
                                        AndroidResources.getFormattedString(R.string.IMPACT_MARKET_SELL_ORDER_ENTRY_DESCRIPTION, contractBody)) : null;
                m_orderTypeDecorationLabel.setText(orderTypeMessage);
                m_orderTypeDecorationIcon.setImageResource(orderType.getIconResource(m_orderTypeDecorationIcon.getContext()));
                // The clarification is requested again because it depends on the order type.
                requestClarification();
            }
        });
    }

    public void refreshEstimateLabel(String estimateValue)
    {
        runOnUiThread(()->{
            // An empty estimate hides both the estimate container and its separator.
            BaseUIUtil.setVisibleAll(CoreUtils.isNotEmpty(estimateValue), m_estimateContainer, m_estimateAndBuyingPowerSeparator);
            if(CoreUtils.isNotEmpty(estimateValue))
            {
                // Crypto contracts use the short quantity/amount labels; others use the
                // estimated-shares/estimated-amount labels.
                final boolean isOnlyBusy = SecType.isCrypto(dataHolder().getSecType());
                final int elementLabelGeneric = getEstimateLabel(isOnlyBusy);
                final int elementDescriptionGeneric = getEstimateContentDescription(isOnlyBusy);

                // Layouts with a separate label view get the value and label apart; otherwise the
                // value is inserted into the formatted label text in the value view.
                if(m_estimateLabel != null)
                {
                    m_estimateValueLabel.setText(estimateValue);
                    m_estimateLabel.setText(AndroidResources.getFormattedString(elementLabelGeneric, ""));
                    m_estimateLabel.setContentDescription(AndroidResources.getFormattedString(elementDescriptionGeneric, ""));
                }
                else
                {
                    m_estimateValueLabel.setText(AndroidResources.getFormattedString(elementLabelGeneric, estimateValue));
                    m_estimateValueLabel.setContentDescription(AndroidResources.getFormattedString(elementDescriptionGeneric, estimateValue));
                }
            }
            FragmentActivity activity = activity();
            if(activity != null)
            {
                // Any open editor sheet refreshes its own estimate label as well.
                Oe2EditorBottomSheetDialog.updateEstimateLabel(activity);
            }
        });
    }

    private int getEstimateLabel(boolean isQuantity)
    {
        final BaseOrderEntryDataHolder holderNoActivity = dataHolder();
        final int elementLabelGeneric;
        // A busy holder picks the quantity or shares wording, otherwise the amount wording; with
        // no holder the amount wording is used.
        if(holderNoActivity != null && holderNoActivity.isBusy())
        {
            elementLabelGeneric = isQuantity ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES;
        }
        else
        {
            elementLabelGeneric = isQuantity ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT;
        }
        return elementLabelGeneric;
    }

    private int getEstimateContentDescription(boolean isQuantity)
    {
        final BaseOrderEntryDataHolder holderNoActivity = dataHolder();
        final int elementDescriptionGeneric;
        // Same choice as getEstimateLabel, but the non-crypto strings are the full forms used for
        // content descriptions.
        if(holderNoActivity != null && holderNoActivity.isBusy())
        {
            elementDescriptionGeneric = isQuantity ? R.string.IMPACT_QUANTITY_ : R.string.IMPACT_ESTIMATED_SHARES_FULL;
        }
        else
        {
            elementDescriptionGeneric = isQuantity ? R.string.IMPACT_AMOUNT_ : R.string.IMPACT_ESTIMATED_AMOUNT_FULL;
        }
        return elementDescriptionGeneric;
    }

    public void setBuyingPowerAvailableFunds(OrderSummaryRow buyingPowerSummary)
    {
        runOnUiThread(() -> {
            // Runs on the UI thread; both buying-power views must exist, and the disclosure button
            // follows the row's enabled flag, false when it is null.
            Pair<? extends CharSequence, ? extends CharSequence> buyingPowerSummaryForCcp = buyingPowerSummary.buildRow(record());
            m_buyingPowerAvailableValue.setText(buyingPowerSummaryForCcp.getSecond());
            m_buyingPowerAvailableLabel.setText(buyingPowerSummaryForCcp.getFirst());
            BaseUIUtil.setVisibleOrGone(m_disclosureBtn, MessageUtils.boolOrDefault(buyingPowerSummary.getEnabled(),
                            false));
        });

    }

    public void refreshTotalEstimate()
    {
        ImpactOrderEntryDataHolder dataHolder = dataHolder();
        // Returns early for non-option tickets, where the footer value view was never set, and
        // before the holder exists.
        if(m_totalEstimateValue == null || dataHolder == null)
        {
            return;
        }
        OrderRulesResponse response = dataHolder.getOrderRules();
        Record record = record();
        if(response != null && record != null)
        {
            boolean isBuy = SecurityEventType.fromCode(side()).isBuy();
            Double bidValue = OrderRulesResponse.adjustForMultiple(OrderUtils.parsePriceValue(record.bid(), response), response);
            // Missing prices become MAX_VALUE for buys and MIN_VALUE for sells, so the min or max
            // below ignores them.
            bidValue = MessageUtils.doubleOrDefault(bidValue, isBuy ? Double.MAX_VALUE : Double.MIN_VALUE);
            Double askValue = OrderRulesResponse.adjustForMultiple(OrderUtils.parsePriceValue(record.ask(), response), response);
            askValue = MessageUtils.doubleOrDefault(askValue, isBuy ? Double.MAX_VALUE : Double.MIN_VALUE);

            if (!MessageUtils.isFiniteNonMin(bidValue))
            {
                bidValue = isBuy ? Double.MAX_VALUE : Double.MIN_VALUE;
            }
            if (!MessageUtils.isFiniteNonMin(askValue))
            {
                askValue = isBuy ? Double.MAX_VALUE : Double.MIN_VALUE;
            }
            // Starts at MAX_VALUE, so an unset or unknown order type ends as N/A.
            double amount = Double.MAX_VALUE;
            OrderType orderType = dataHolder.getOrderTypeInfo();
            if(!OrderType.isUnset(orderType))
            {
                if(CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.LIMIT))
                {
                    Double limitPrice = dataHolder.getLimitPriceValue();
                    limitPrice = OrderRulesResponse.adjustForMultiple(limitPrice, response);
                    limitPrice = MessageUtils.doubleOrDefault(limitPrice, isBuy ? Double.MAX_VALUE : Double.MIN_VALUE);
                    if(isBuy)
                    {
                        // A buy limit takes the lowest of limit, ask and bid. With adjusted limit
                        // 2.50, ask 2.60 and bid 2.40 the unit amount is 2.40.
                        amount = Math.min(limitPrice, Math.min(askValue, bidValue));
                    }
                    else
                    {
                        // A sell limit with no usable limit price uses 0, then takes the highest:
                        // limit 2.50, ask 2.60, bid 2.40 gives 2.60.
                        Double limit = MessageUtils.isFiniteNonMin(limitPrice) ? limitPrice : 0;
                        amount = Math.max(limit, Math.max(askValue, bidValue));
                    }
                }
                else if(CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.MARKET))
                {
                    // Market orders use the bid for a buy and the ask for a sell, with no limit to
                    // compare.
                    amount = isBuy ? bidValue : askValue;
                }
                else if(CoreUtils.objectsEqual(orderType.getOrderType(), OrderTypeToken.STOP))
                {
                    Double stopPrice = dataHolder.getStopPriceValue();
                    stopPrice = OrderRulesResponse.adjustForMultiple(stopPrice, response);
                    stopPrice = MessageUtils.doubleOrDefault(stopPrice, isBuy ? Double.MAX_VALUE : Double.MIN_VALUE);
                    if(isBuy)
                    {
                        // Stop orders follow the limit rule with the stop price in place of the
                        // limit price.
                        amount = Math.min(stopPrice, Math.min(askValue, bidValue));
                    }
                    else
                    {
                        Double stop = MessageUtils.isFiniteNonMin(stopPrice) ? stopPrice : 0;
                        amount = Math.max(stop, Math.max(askValue, bidValue));
                    }
                }
            }
            // A null primary editor value yields no estimate. An empty quantity field reads as 0
            // (getPrimaryEditorValue), which also shows N/A below.
            Double quantity = dataHolder.getPrimaryEditorValue();
            String multiplier = getMultiplier();
            // The unit amount is multiplied by quantity and the rounded multiplier. A sell at 2.60
            // for 2 contracts with multiplier "100" gives 520; a non-finite amount or quantity, or
            // no multiplier, gives MAX_VALUE.
            amount = MessageUtils.isFiniteNonMin(amount) && quantity != null && MessageUtils.isFiniteNonMin(quantity.doubleValue())
                && CoreUtils.isNotEmpty(multiplier) ? amount * quantity * NumberUtils.parseLongRounded(multiplier ): Double.MAX_VALUE;
            // Zero, MAX_VALUE and non-finite totals show N/A and hide the debit/credit flag.
            if(!MessageUtils.isFiniteNonMin(amount) || MessageUtils.isZeroOrMax(amount))
            {
                m_totalEstimateValue.setText(AndroidResources.getString(R.string.N_A));
                BaseUIUtil.setVisibleOrGone(m_debitCreditFlagLabel, false);
            }
            else
            {
                m_totalEstimateValue.setText(OrderUtils.formatCurrencyAmount(response, true, amount, ESTIMATE_FORMAT, ""));
                BaseUIUtil.setVisibleOrGone(m_debitCreditFlagLabel, true);
                if(m_debitCreditFlagLabel != null)
                {
                    final char side = (isBuy ? 'B' : 'S');
                    // The tip comes from side and amount; a DEBIT tip gets the red debit style,
                    // any other tip the credit style.
                    BaseUIUtil.DebitCreditTip debitCreditTip = BaseUIUtil.getDebitCreditTip(side, amount);
                    if (debitCreditTip == BaseUIUtil.DebitCreditTip.DEBIT)
                    {
                        m_debitCreditFlagLabel.setText(R.string.DEBIT);
                        m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_debit_bg);
                        m_debitCreditFlagLabel.setTextColor(BaseUIUtil.getViewThemeColor(m_debitCreditFlagLabel, R.attr.common_red_100));
                    }
                    else
                    {
                        m_debitCreditFlagLabel.setBackgroundResource(R.drawable.min_investment_credit_bg);
                        m_debitCreditFlagLabel.setTextColor(BaseUIUtil.getViewThemeColor(m_debitCreditFlagLabel, R.attr.buy_blue_100));
                        m_debitCreditFlagLabel.setText(R.string.CREDIT);
                    }
                }
            }
        }
    }

}
