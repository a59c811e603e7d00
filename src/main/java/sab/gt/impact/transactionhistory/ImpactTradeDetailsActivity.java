/*
 * Shows the details of one trade. onCreateGuarded builds the views: a list with a header, a bottom
 * panel and a top panel holder. It also reads the symbol, trade info and security type from the
 * intent extras. When trade data comes in, onTradeDetailsUi looks up the contract record and
 * refreshes the top panel and logo through updateFromRecord. It then rebuilds the rows from the
 * trade's non-empty fields and shows the liquidation warning or the recurring-investment panel
 * when they apply. The company logo loader is shared: a listener is added when the logo is set up
 * and removed in onDestroyGuarded.
 */
package sab.gt.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.compat.AndroidResources;

import app.contract2.SecType;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import text.CoreUtils;

import rentenex.TradeRecord;

import app.activity.trades.TradeDetailsSubscription;

import orders.OrderSubscription;

import ixrivik.IxriVik;

import app.activity.trades.BaseTradeDetailsActivity;
import app.activity.trades.InfoRow;
import app.activity.trades.InfoTable;
import sab.gt.app.R;
import sab.gt.shared.logos.CompanyLogoLoader;
import app.shared.ui.CheckableImageView;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.table.TableAdapter2;
import app.shared.util.BaseUIUtil;
import app.shared.util.OrderPolicy;


import app.trades.OrderTableRows;

import orders.format.TradeColumnUtils;

import utils.TextSpanUtils;

import ws.services.AggTradeDataService;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ImpactTradeDetailsActivity extends BaseTradeDetailsActivity<TradeDetailsSubscription> {

    public static class TradeDetailsAdapter extends TableAdapter2 {
        public TradeDetailsAdapter(Activity activity) {
            // The adapter starts with an InfoTable built from an empty String array, and
            // onTradeDetailsUi fills its item list on each update.
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new InfoTable(new String[0]));
        }
    }

    public static class TopPanelHolder extends app.ui.TopPanelHolder {
        public TopPanelHolder(Activity activity, ViewGroup rootView, ViewGroup secondaryRoot, SecType secType) {
            super(activity, rootView, secondaryRoot, secType);
        }

        /**
         * Funds show the symbol with broker and exchange through updatePrimary. Other types write
         * the same symbol text to both the primary and secondary views. In every case, both
         * summary views get the status text for the trade's model.
         */
        public void updateTopPanel(String symbol, TradeRecord tr) {
            if (SecType.isFund(SecType.fromCode(tr.getSecType()))) {
                updatePrimary(symbol, tr.getBroker(), tr.getExchange());
            } else {
                CharSequence symbolCombinedWithStatus = symbol;
                if (activity != null) {
                    // The symbol gets a small second part from getIcText only when the policy
                    // check passes. This needs an activity, so with a null activity the raw symbol
                    // is shown with no bidi wrapping.
                    if (OrderPolicy.checkEligibility(Boolean.TRUE, tr.getExchange(), tr.getSecType(), null, tr.getModel(), tr.getTradeId(), SecType.fromCode(tr.getSecType()).isBagInstance())) {
                        symbolCombinedWithStatus = OrderPolicy.combineWithSmallSecondPart(activity, symbol, BaseUIUtil.getIcText(activity, tr));
                    }
                    symbolCombinedWithStatus = BaseUIUtil.bidiWrapDefault(symbolCombinedWithStatus);
                }

                if (primaryText != null)
                    primaryText.setText(symbolCombinedWithStatus);
                if (secondaryText != null)
                    secondaryText.setText(symbolCombinedWithStatus);
            }

            BaseUIUtil.setStatusText(summaryText, tr.getModel());
            BaseUIUtil.setStatusText(summaryTextSecondary, tr.getModel());
        }

        /**
         * Empty, so summary updates from a Record do nothing here; the summary comes from the
         * trade's model in updateTopPanel instead.
         */
        @Override public void updateSummary(Record record) {}
    }

    private View m_manageRecInv;
    private TradeDetailsAdapter m_adapter;
    private TextView m_mainDescription;
    private TextView m_secondaryDescription;
    private View m_botomPannel;
    private View m_liquidationWarningContainer;
    private TopPanelHolder m_topPanelHolder;
    private String m_symbol, m_tradeInfo;
    private SecType m_secType;
    /**
     * Makes sure loadLogo is asked for at most once per activity instance, however often
     * updateFromRecord runs.
     */
    private boolean m_logoRequested = false;

    @Override
    public int contentViewId() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public TradeDetailsSubscription createSubscription(String id, String tradeInfo) {
        return new TradeDetailsSubscription(id, tradeInfo, createSubscriptionKey());
    }

    @Override
    public void onTradeDetailsUi(AggTradeDataService.AggTrade trade, AggTradeDataService.AggTradeDetails details) {

    }

    /**
     * Rows are added in a fixed order, and each only when its formatted value is non-empty. For
     * example, a trade with no VAT and no realized P&L gets no rows for those fields. Amounts are
     * formatted with the trade's currency.
     */
    @Override
    public void onTradeDetailsUi(TradeRecord tradeRecord, boolean isLiquidTransfer) {
        final String pxAvg = tradeRecord.getAvgPrice();
        final String exchange = tradeRecord.getExchange();
        final String account = tradeRecord.getAccount();
        final String name = tradeRecord.getName();
        final String execId = tradeRecord.getExecId();
        final String exchOrderId = tradeRecord.getExchOrderId();
        final String orderId = tradeRecord.getOrderId();
        final boolean showBottomPanel = tradeRecord.isRecurringInvestment();
        // Calendar.getInstance() gives the current time in the default zone, which formatDateTime
        // uses as its reference.
        final String time = TradeColumnUtils.formatDateTime(tradeRecord, Calendar.getInstance());
        final String commissionValue = TradeColumnUtils.commission(tradeRecord);
        final String netAmount = TradeColumnUtils.netAmount(tradeRecord);
        final String realizedValue = TradeColumnUtils.realizedPnl(tradeRecord);
        final String vatAmount = TradeColumnUtils.formatPrice(tradeRecord.getVat());
        final String totalToPay = TradeColumnUtils.formatPrice(tradeRecord.getTotalToPay());
        final String transactionFees = TradeColumnUtils.formatPrice(tradeRecord.getTransactionFees());
        final String currency = tradeRecord.getCurrency();

        // The record must be set on the subscription before updateFromRecord, because the logo
        // code reads it back from there. If no record matches the conid, the logo steps skip
        // loading and pass that value to the loader.
        getSubscription().setRecord(Control.getInstance().getRecordByConid(tradeRecord.getConid()));
        updateFromRecord(getSubscription().getRecord());

        final List data = m_adapter.getItems();
        // The adapter's own list is cleared and refilled, so the rows from an earlier update do
        // not pile up.
        data.clear();
        // Both must hold: the feature flag is enabled and this trade is a liquid transfer.
        final boolean showLiquidation = Control.getInstance().liquidationFeature().isEnabled() && isLiquidTransfer;

        setDescriptions(tradeRecord, isLiquidTransfer);

        // The account is masked in privacy mode, while the money rows below use HIDE and
        // identifiers use NORMAL.
        if (CoreUtils.isNotEmpty(account))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.ACCOUNT), account, PrivacyDisplayMode.MASK, true)));
        if (CoreUtils.isNotEmpty(pxAvg))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.AVG_PX_LABEL_LONG), TextSpanUtils.formatText(currency, pxAvg), PrivacyDisplayMode.NORMAL, true)));
        if (CoreUtils.isNotEmpty(exchange))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        if (CoreUtils.isNotEmpty(time))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.TIME), time, PrivacyDisplayMode.NORMAL, false)));
        if (CoreUtils.isNotEmpty(name))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.NAME), name, PrivacyDisplayMode.NORMAL, false)));
        if (CoreUtils.isNotEmpty(netAmount))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.NET_AMOUNT), TextSpanUtils.formatText(currency, netAmount), PrivacyDisplayMode.HIDE, true)));

        boolean isImpactOnly = AllowedFeatures.isImpactOnly();
        // The commission row is left out in impact-only mode, even when a value exists. The label
        // switches to regulatory fee when the trade says so.
        if (CoreUtils.isNotEmpty(commissionValue) && !isImpactOnly) {
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(
                    AndroidResources.getString(tradeRecord.isRegulatoryFee() ? R.string.REGULATORY_FEE : R.string.COMMISSION),
                    TextSpanUtils.formatText(currency, commissionValue),
                    PrivacyDisplayMode.HIDE, true)));
        }

        // The info value 203 is the same id that onCreateDialog answers with the fees dialog.
        // Outside impact-only mode, null is passed, so the row has no info value.
        if (CoreUtils.isNotEmpty(transactionFees)) {
            // in impact-only mode the row opens the transaction fees help dialog
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(
                    AndroidResources.getString(R.string.TRANSACTION_FEES),
                    TextSpanUtils.formatText(currency, transactionFees),
                    PrivacyDisplayMode.HIDE, true)
                    .setInfoValue(isImpactOnly ? Integer.valueOf(203) : null)));
        }
        if (CoreUtils.isNotEmpty(vatAmount)) {
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(
                    AndroidResources.getString(R.string.VALUE_ADDED_TAX),
                    TextSpanUtils.formatText(currency, vatAmount),
                    PrivacyDisplayMode.HIDE, true)));
        }
        if (CoreUtils.isNotEmpty(totalToPay))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.TOTAL_TO_PAY), TextSpanUtils.formatText(currency, totalToPay), PrivacyDisplayMode.HIDE, true)));
        if (CoreUtils.isNotEmpty(realizedValue))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.REALIZED_PNL), TextSpanUtils.formatText(currency, realizedValue), PrivacyDisplayMode.HIDE, true)));
        if (CoreUtils.isNotEmpty(orderId))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));
        if (CoreUtils.isNotEmpty(execId))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.EXCH_EXEC_ID), execId, PrivacyDisplayMode.NORMAL, true)));
        if (CoreUtils.isNotEmpty(exchOrderId))
            data.add(InfoRow.create(new InfoRow.InfoRowBuilder(AndroidResources.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));

        // The warning container is only ever made visible here.
        if (showLiquidation) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }

        // The crypto check uses m_secType from the intent extras, not the security type in the
        // trade record.
        if (SecType.isCrypto(m_secType)) {
            addContractClarificationRow(tradeRecord.getContractClarification(), m_adapter, data);
        }
        m_topPanelHolder.updateTopPanel(m_symbol, tradeRecord);

        // The adapter is notified only after all rows, including the optional clarification row,
        // are in the list.
        m_adapter.notifyDataSetChanged();

        // The bottom panel is shown only for recurring investments, and its button opens the
        // recurring investment through the subscription.
        if (showBottomPanel) {
            m_botomPannel.setVisibility(View.VISIBLE);

            m_manageRecInv.setOnClickListener(view -> {
                getSubscription().showRecurringInvestment();
            });
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeDetailsAdapter(this);

        ListView listView = (ListView) findViewById(R.id.trade_list);
        listView.setAdapter(m_adapter);
        // The header is a list item, so ListView puts it at position 0 and every adapter row sits
        // one position lower in the list's own position terms.
        View listHeader = getLayoutInflater().inflate(R.layout.impact_trade_detail_header, listView, false);
        listView.addHeaderView(listHeader);

        listView.setNestedScrollingEnabled(true);
        m_mainDescription = (TextView) listHeader.findViewById(R.id.description);
        m_secondaryDescription = (TextView) listHeader.findViewById(R.id.description_2);

        m_botomPannel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        final Bundle extras = getIntent().getExtras();
        // If extras exist but a key is missing, getString returns null rather than the empty
        // string.
        m_symbol = extras != null ? extras.getString("sab.gt.trade.symbol") : "";
        m_tradeInfo = extras != null ? extras.getString("sab.gt.trade.info") : "";
        // With no extras the type is SecType.UNKNOWN, which sends setDescriptions to its
        // side-label branch and skips the crypto row.
        m_secType = extras != null ? SecType.fromCode(extras.getString("sab.gt.activity.secType")) : SecType.UNKNOWN;
        // The liquidation container is looked up in the list header, not in the activity layout,
        // so it scrolls with the list.
        m_liquidationWarningContainer = listHeader.findViewById(R.id.liquidation_container);
        m_liquidationWarningContainer.setOnClickListener(v -> onLqtClicked());
        // The same content view is passed as both the primary and secondary root.
        m_topPanelHolder = new TopPanelHolder(this, (ViewGroup) contentView(), (ViewGroup) contentView(), m_secType);
    }

    /**
     * Stocks and funds get instrument labels bound into both description views. Every other type
     * gets the side label plus the trade info from the intent, and the secondary view is hidden.
     */
    private void setDescriptions(TradeRecord tradeRecord, boolean isLiquidTransfer) {
        if (SecType.isStock(m_secType) || SecType.isFund(m_secType))
            OrderTableRows.bindInstrumentLabels(getContext(), tradeRecord, m_mainDescription, m_secondaryDescription);
        else {
            if (m_mainDescription != null)
                m_mainDescription.setText(
                        TextUtils.concat(TradeColumnUtils.buildSideLabel(tradeRecord, isLiquidTransfer), " ", m_tradeInfo));
            if (m_secondaryDescription != null)
                m_secondaryDescription.setVisibility(View.GONE);
        }

    }

    /**
     * Id 203 is the info value set on the transaction fees row. The dialog is cancelable, and any
     * other id goes to the superclass.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        // transaction fees help dialog
        if (id == 203) {
            Dialog dialog = BaseUIUtil.createTitledDialog(
                    this,
                    AndroidResources.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT),
                    R.string.DONE,
                    0,
                    null,
                    null,
                    AndroidResources.getString(R.string.TRANSACTION_FEES));
            dialog.setCancelable(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The work is posted through runOnUiThread, which runs it at once if already on the UI thread
     * and otherwise queues it. The top panel update and logo setup therefore always touch views on
     * the UI thread.
     */
    @Override
    public void updateFromRecord(Record rec) {
        runOnUiThread(() -> {
            m_topPanelHolder.update(rec, m_symbol);
            initCompanyLogo();
        });
    }

    /**
     * Any load event from the shared loader re-applies the logo from the subscription's current
     * record, whatever folder or prefix it reports.
     */
    private final IxriVik.LoaderListener m_companyLogoCallback = (folder, filePrefix) -> runOnUiThread(() -> setCompanyLogo(getSubscription().getRecord()));

    /**
     * The logo load starts only when the record has a non-empty logo id. setCompanyLogo still runs
     * every time, so a logo already loaded can be shown at once.
     */
    private void initCompanyLogo() {
        Record r = getSubscription().getRecord();
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback);
        if (r != null && CoreUtils.isNotEmpty(r.getLogoId()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().loadLogo(r, CompanyLogoLoader.CompanyLogoType.MARK_SMALL);
            m_logoRequested = true;
        }

        setCompanyLogo(r);
    }

    /**
     * The request is keyed by the top panel holder's hash code. A null logo leaves the current
     * thumbnail in place.
     */
    private void setCompanyLogo(Record record) {
        CompanyLogoLoader.getInstance()
                .loadLogoWithCallback(record, CompanyLogoLoader.CompanyLogoType.MARK_SMALL, m_topPanelHolder.hashCode(), logo -> {
                    if (logo != null) {
                        m_topPanelHolder.setThumbnail(logo);
                    }
                });
    }

    @Override
    public void onDestroyGuarded() {
        // The listener is removed before the superclass teardown, so the shared loader no longer
        // holds a callback into this activity.
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback);
        super.onDestroyGuarded();
    }

    @Override
    public void onOrderStatusUpdate(OrderSubscription orderSubscription, boolean isChanged) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The tooltip is dismissed on pause so it does not stay attached while the activity is in
        // the background.
        m_topPanelHolder.dismissTooltip();
    }

    @Override
    public void onBackPressed() {
        // The tooltip is hidden before super.onBackPressed(), which may finish the activity.
        m_topPanelHolder.hideTooltip();
        super.onBackPressed();
    }

    @Override
    public List<CheckableImageView> privacyModeToggles() {
        // The null check covers calls made before onCreateGuarded has built the holder; they get
        // an empty list.
        return m_topPanelHolder != null ? m_topPanelHolder.getToggleButtons() : Collections.emptyList();
    }
}
