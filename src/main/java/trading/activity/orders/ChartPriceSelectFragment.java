/*
 * Shows a chart in price-select mode, with a header row for the contract and a two-button
 * price-type selector, for an order-entry screen. The host registers itself through
 * priceSelectProvider and then pushes each order change into onOeChange. onOeChange decides
 * whether chart trading applies, refreshes the selector and hands the order to the chart trader
 * model. When a line is dragged, the model's listener calls onChartTraderChange on the UI thread,
 * and the rounded line prices are written back to the host. That listener is registered only
 * between resume and pause, and m_inOeChange mutes it while the model is being fed from the order
 * itself.
 */
package trading.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.ContractKey;
import control.Record;

import text.CoreUtils;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import org.json.JSONException;

import app.bratalia.SnapshotDialog;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderRecordView;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartSettingsDialog;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTraderHost;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderLinePriceType;
import app.shared.chart.ChartTraderLineType;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.AdjustableTextView;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import app.contract2.SecType;

import utils.MessageUtils;

/**
 * Implements ChartPaintFragment so the chart subscription can reach the adapter through
 * getChartPaintCallback and repaint it.
 */
public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<ChartPriceSelectSubscription>
        implements ChartSubscription.ChartPaintFragment {
    private Record m_record;
    private ViewGroup m_chartHolder;
    private OrderRecordView m_headerAdapter;
    private PriceTypeSelector m_priceTypeSelectorHolder;
    private ChartAdapter m_chartAdapter;
    private Handler m_handler;
    private ChartSettingsDialog m_chartSettingsDialog;
    /**
     * Result of the last isChartTraderSupported check in onOeChange. onChartTraderChange ignores
     * line changes while it is false.
     */
    private boolean m_isChartTraderSupported;
    private ChartTraderHost m_priceSelectProvider;
    /**
     * True only while onOeChange runs the model's onOrderEntryChanged. Line callbacks that run in
     * that window return early, so prices taken from the order are not written straight back to
     * the host.
     */
    private boolean m_inOeChange;
    /**
     * Set by applyAlpha, and true only when the selector alpha is exactly 1. Line prices reach the
     * host only while it holds.
     */
    private boolean m_isSlidePanelPriceSelectorVisible;
    /**
     * Moves each line change onto the UI thread before it touches views or the host. If the
     * fragment has no activity, the change is dropped.
     */
    private ChartTraderModel.ChartTraderListener m_chartTraderListener = new ChartTraderModel.ChartTraderListener() {
        @Override
        public void onLineChanged(ChartTraderLine line, MotionEvent event) {
            Activity activity = ChartPriceSelectFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange();
                    }
                });
            }
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logDebug("ChartPriceSelectFragment.onCreateGuarded()");
        }
        // Every later step that names a contract uses this record, which is taken from the
        // launching activity's intent.
        m_record = ContractSelectedParcelable.fromIntentNonNull(getActivity().getIntent()).getRecord();
        // The no-argument Handler binds to the looper of the thread running onCreate. onOeChange
        // uses it to defer the chart resize until after the layout pass.
        m_handler = new Handler();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logDebug("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View layout = inflater.inflate(R.layout.chart_price_select, container, false);

        m_chartHolder = layout.findViewById(R.id.full_screen_chart);
        // The adapter builds its own chart view for the record in price-select mode, and that view
        // is placed in the full-screen holder.
        m_chartAdapter = new ChartAdapter(getActivity(), m_chartHolder, true, getChartSubscription(), ChartView.Mode.priceSelect, m_record);
        View root = m_chartAdapter.getRootView();
        m_chartHolder.addView(root);
        // Waits for the first layout so the holder has a real width and height. Only then does it
        // subscribe to chart data and size the chart.
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the chart subscription starts
                // once per created view.
                m_chartHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // onDestroyGuarded may already have nulled the adapter if the view was torn down
                // before its first layout.
                if (m_chartAdapter == null) {
                    return;
                }

                m_chartHolder.requestLayout();
                // Posting after requestLayout lets the new layout settle before updateChartSize
                // reads the holder's dimensions.
                m_chartHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        getChartSubscription().subscribeToChart();

                        updateChartSize();
                    }
                });
            }
        });

        View headerView = layout.findViewById(R.id.chart_price_select_header);
        // For snapshot-only contracts, the header button asks the host for a snapshot and resets
        // the chart subscription only when that request returns true. For other contracts it opens
        // the snapshot dialog instead.
        final boolean exSnapshot = ContractKey.isSnapshotOnly(m_record.getContractCode());
        m_headerAdapter = new OrderRecordView(getActivity(), headerView, v -> {
            FragmentActivity activity = getActivity();
            if (exSnapshot) {
                if (m_priceSelectProvider != null) {
                    if (m_priceSelectProvider.requestSnapshot()) {
                        refreshChart();
                    }
                }
            } else {
                SnapshotDialog.show(activity, m_record);
            }
        }, exSnapshot, m_record);

        m_priceTypeSelectorHolder = new PriceTypeSelector(layout);

        View arrow = layout.findViewById(R.id.arrow);
        // A negative X scale mirrors the arrow so it points the other way in right-to-left
        // layouts.
        if (BaseUIUtil.isRtlLayout())
            arrow.setScaleX(-1);
        arrow.setOnClickListener(v -> getPriceSelectProvider().closeRightPanel());

        return layout;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        // The key wraps the base key together with the contract index from the intent, which is -1
        // when the extra or the intent is missing.
        int contractIndex = intent != null ? intent.getIntExtra("sab.gt.contractdetails.index", -1) : -1;
        BaseSubscription.SubscriptionKey key = super.createSubscriptionKey();
        return new ChartPriceSelectSubscription.ChartPriceSelectKey(key, contractIndex);
    }

    @Override
    public ChartPriceSelectSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object ... params) {
        return new ChartPriceSelectSubscription(m_record, key);
    }

    /**
     * getOrCreateSubscription makes the fragment's subscription on first use, so the chart part is
     * available even before resume.
     */
    private ChartSubscription getChartSubscription() {
        return getOrCreateSubscription().getChartBase();
    }

    private ChartTraderModel getChartTraderModel() {
        return getChartSubscription().getChartModel();
    }

    private ChartTraderHost getPriceSelectProvider() {
        return m_priceSelectProvider;
    }

    public void priceSelectProvider(ChartTraderHost callback) {
        m_priceSelectProvider = callback;
    }

    /**
     * Does nothing until a host is set. If trading from the chart is supported, it refreshes the
     * selector buttons and feeds the order into the model. Whether or not it is supported, it
     * tells the host to show or hide the chart trader and repaints the chart.
     */
    public void onOeChange(OrderEntryDataHolder orderEntryDataHolder, Long oeContractId, OrderRulesResponse orderRules) {
        ChartTraderHost priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider != null) {
            boolean isChartTraderSupported = isChartTraderSupported(orderEntryDataHolder);
            if (ChartTraderModel.isDebug()) {
                MessageUtils.logDebug("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + isChartTraderSupported);
            }
            m_isChartTraderSupported = isChartTraderSupported;
            if (isChartTraderSupported) {
                m_priceTypeSelectorHolder.updatePriceTypes(orderEntryDataHolder.getOrderTypeToken());
                rootView().requestLayout();
                // If the model reports line changes on this same thread, runOnUiThread runs them
                // at once. They then see this flag and return early.
                m_inOeChange = true;
                getChartTraderModel().onOrderEntryChanged(orderEntryDataHolder, oeContractId, orderRules);
                m_inOeChange = false;
                // The chart is resized after the requested layout has run, and skipped if the
                // fragment has been paused by then.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            updateChartSize();
                        }
                    }
                });
            }
            // The chart trader is shown only if it is supported and the app setting for a price
            // chart in order entry is on, otherwise it is hidden.
            priceSelectProvider.showChartTrader(isChartTraderSupported && AppConfig.instance.getPriceChartInOe());
            if (m_chartAdapter != null) {
                m_chartAdapter.getChartView().invalidate();
            }
        }
    }

    /**
     * Walks a copy of the model's lines and handles only price lines. A firm line is rounded and
     * pushed to the host when its value differs from the host's current price. A focused line
     * updates the selector highlight.
     */
    private void onChartTraderChange() {
        final boolean isDebug = ChartTraderModel.isDebug();
        if (isDebug) {
            MessageUtils.logDebug("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + m_inOeChange);
        }
        if (m_inOeChange) {
            return;
        }
        if (!m_isChartTraderSupported) {
            return;
        }
        // Without a price rule, line prices can't be trusted, so the change is dropped and a
        // warning is logged.
        if (getChartSubscription().getPriceRule() == null) {
            MessageUtils.logWarning("onChartTraderChange() no priceRule - ignored");
            return;
        }
        List<ChartTraderLine> lines = getChartTraderModel().getLinesCopy();
        final ChartTraderHost priceSelectProvider = getPriceSelectProvider();
        if (isDebug) {
            MessageUtils.logDebug(" lines=" + lines + "; priceSelectProvider=" + priceSelectProvider);
        }
        if (priceSelectProvider != null) {
            for (ChartTraderLine line : lines) {
                if (isDebug) {
                    MessageUtils.logDebug("  line=" + line);
                }
                if (line.getType() == ChartTraderLineType.price) {
                    // A dimmed line carries a guessed price, which is never pushed to the host.
                    boolean isGuessPrice = line.isDimmed();
                    ChartTraderLinePriceType priceType = line.getPriceType();
                    if (isDebug) {
                        MessageUtils.logDebug("    priceType=" + priceType + "; isGuessPrice=" + isGuessPrice
                                + "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
                    }
                    if (m_isSlidePanelPriceSelectorVisible) {
                        // only non-guessed prices are applied, rounded by the chart trader model
                        if (!isGuessPrice) {
                            double priceIn = line.getEffectivePrice();
                            double linePrice = getChartTraderModel().roundPrice(priceIn);
                            if (isDebug) {
                                MessageUtils.logDebug("     priceIn=" + priceIn + "; linePrice=" + linePrice);
                            }
                            Object currentPrice = priceSelectProvider.getCurrentPrice(priceType);
                            if (isDebug) {
                                MessageUtils.logDebug("     priceType=" + priceType + "; limitPrice=" + linePrice
                                        + "; currentPrice=" + currentPrice);
                            }
                            // This check skips writing a price the host already holds. For
                            // example, a line at 101.25 against a current 101.25 sends nothing.
                            if (isDifferentPrice(linePrice, currentPrice)) {
                                priceSelectProvider.setPrice(priceType, linePrice);
                                // The subscription is activated only for new orders, when the
                                // model has no edited order id.
                                if (getChartTraderModel().getEditedOrderId() == null) {
                                    getSubscription().setActive(true);
                                }
                            }
                        }
                    }
                    // Runs even when the panel is faded, so the selector highlight follows line
                    // focus regardless of alpha.
                    if (line.isFocused()) {
                        m_priceTypeSelectorHolder.onPriceTypeSelected(priceType);
                    }
                }
            }
        }
    }

    /**
     * A null current price always counts as different. Otherwise the current price must be a
     * Double, and it is compared exactly with no tolerance.
     */
    private static boolean isDifferentPrice(double linePrice, Object currentPrice) {
        return currentPrice == null || ((Double) currentPrice).doubleValue() != linePrice;
    }

    public void hideChartSettingsDialog() {
        // Dismisses only a dialog that exists and is showing, so the call is harmless when no
        // settings dialog was ever created.
        if (m_chartSettingsDialog != null && m_chartSettingsDialog.isShowing()) {
            m_chartSettingsDialog.dismiss();
        }
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            // Clearing the field makes the pending layout callback and updateChartSize return
            // early after destroy.
            m_chartAdapter = null;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        switch (id) {
            // Dialog id 40 builds the chart settings dialog and keeps it so
            // hideChartSettingsDialog can dismiss it. Without an adapter it falls through to the
            // base class.
            case 40:
                if (m_chartAdapter != null) {
                    boolean isDark = ThemeUtils.isDarkMode(getContext());
                    m_chartSettingsDialog = new ChartSettingsDialog(activity, m_chartAdapter, m_record, getSubscription(), isDark);
                    m_chartSettingsDialog.setOwnerActivity(activity);
                    return m_chartSettingsDialog;
                }
                break;
        }
        return super.onCreateDialog(id, args, activity);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Listening only while resumed means line drags never reach the host while the fragment is
        // in the background.
        getChartTraderModel().addListener(m_chartTraderListener);
        m_headerAdapter.refreshEnabled();
        // The adapter restores from the same subscription bundle that onPauseGuarded writes into.
        Bundle savedState = getChartSubscription().getSavedState();
        m_chartAdapter.restoreState(savedState);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        getChartTraderModel().removeListener(m_chartTraderListener);
        if (m_chartAdapter != null) {
            Bundle saveState = getChartSubscription().getSavedState();
            m_chartAdapter.saveState(saveState);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The whole fragment view is shown or hidden according to the cache manager's visibility
        // flag.
        BaseUIUtil.setVisibleOrGone(view, Control.getInstance().getCacheManager().isVisible());
    }

    public void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        // Both sizes are 0 before the holder has been laid out, so callers wait for layout before
        // calling this.
        int w = m_chartHolder.getWidth();
        int h = m_chartHolder.getHeight();
        m_chartAdapter.setChartSize(w, h);
    }

    public void refreshChart() {
        getChartSubscription().resetSubscription();
    }

    /**
     * Fades the selector and header out as alpha rises, while the chart dims only to half. For
     * example, alpha 0 gives chart 1 and selector 1, and price write-back is on. Alpha 0.4 gives
     * chart 0.8 and selector 0.6, and write-back is off. Alpha 1 gives chart 0.5 and selector 0.
     */
    public void applyAlpha(float alpha) {
        m_chartHolder.setAlpha(1f - alpha / 2f);
        float priceTypeSelectorAlpha = 1f - alpha;
        m_priceTypeSelectorHolder.setAlpha(priceTypeSelectorAlpha);
        m_headerAdapter.setPanelAlpha(priceTypeSelectorAlpha);
        m_isSlidePanelPriceSelectorVisible = priceTypeSelectorAlpha == 1f;
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logInfo("ChartPriceSelectFragment.applyAlpha:" + (priceTypeSelectorAlpha) +
                    "; m_isSlidePanelPriceSelectorVisible=" + m_isSlidePanelPriceSelectorVisible);
        }
    }

    /**
     * Unlike applyAlpha, this leaves m_isSlidePanelPriceSelectorVisible unchanged.
     */
    public void deleteAlpha() {
        m_chartHolder.setAlpha(0f);
        m_priceTypeSelectorHolder.setAlpha(0f);
        m_headerAdapter.setPanelAlpha(0f);
    }

    /**
     * Offers the first two line price types of the order type as two buttons. Tapping a button
     * focuses that price line in the chart trader model.
     */
    public class PriceTypeSelector {
        public ChartTraderLinePriceType primaryPriceType;
        public ChartTraderLinePriceType secondaryPriceType;
        public final View priceSelectorView;
        public final AdjustableTextView primaryPriceView;
        public final AdjustableTextView secondaryPriceView;

        public PriceTypeSelector(View rootView) {
            priceSelectorView = rootView.findViewById(R.id.price_selector);
            primaryPriceView = rootView.findViewById(R.id.primary_price);
            primaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getChartTraderModel().focusPriceLine(primaryPriceType);
                }
            });
            secondaryPriceView = rootView.findViewById(R.id.secondary_price);
            secondaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getChartTraderModel().focusPriceLine(secondaryPriceType);
                }
            });
        }

        public void setAlpha(float alpha) {
            priceSelectorView.setAlpha(alpha);
        }

        /**
         * A type that matches neither button leaves the selection as it is.
         */
        public void onPriceTypeSelected(ChartTraderLinePriceType selectedPriceType) {
            if (primaryPriceType == selectedPriceType) {
                selectPrimary();
            } else if (secondaryPriceType == selectedPriceType) {
                selectSecondary();
            }
        }

        public final void selectPrimary() {
            primaryPriceView.setSelected(true);
            secondaryPriceView.setSelected(false);
        }

        public final void selectSecondary() {
            primaryPriceView.setSelected(false);
            secondaryPriceView.setSelected(true);
        }

        /**
         * With fewer than two line price types, the selector is hidden and both stored types
         * become null. Otherwise the first two entries of the list fill the buttons and any later
         * entries are ignored. The primary button is reselected only when the primary type
         * changes, so refreshing the same order type keeps the user's choice.
         */
        public void updatePriceTypes(OrderTypeToken orderTypeToken) {
            ChartTraderLinePriceType primaryPriceType = null;
            ChartTraderLinePriceType secondaryPriceType = null;
            List<ChartTraderLinePriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderTypeToken);
            if (ChartTraderModel.isDebug()) {
                MessageUtils.logDebug(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }
            boolean isVisible = chartTraderLinePriceTypes.size() > 1;
            if (isVisible) {
                primaryPriceType = chartTraderLinePriceTypes.get(0);
                secondaryPriceType = chartTraderLinePriceTypes.get(1);
                if (ChartTraderModel.isDebug()) {
                    MessageUtils.logDebug("  primaryPriceType: " + primaryPriceType + "; secondaryPriceType=" + secondaryPriceType);
                }
            }
            BaseUIUtil.setVisibleOrGone(priceSelectorView, isVisible);
            if (isVisible) {
                String primaryDesc = primaryPriceType.description();
                String secondaryDesc = secondaryPriceType.description();
                primaryPriceView.setText(primaryDesc);
                secondaryPriceView.setText(secondaryDesc);
                if (this.primaryPriceType != primaryPriceType) {
                    selectPrimary();
                }
            }
            this.primaryPriceType = primaryPriceType;
            this.secondaryPriceType = secondaryPriceType;
        }
    }

    @Override
    public ChartTarget getChartPaintCallback() {
        // Returns null after onDestroyGuarded has released the adapter.
        return m_chartAdapter;
    }

    /**
     * False without a safe activity. Otherwise this needs an editable order, line price types for
     * the order type and chart trader support for the contract. It excludes BAG contracts, orders
     * allowing bypass verification, and live trailing stop orders.
     */
    public boolean isChartTraderSupported(OrderEntryDataHolder orderEntryDataHolder) {
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            return false;
        }
        OrderTypeToken orderTypeToken = orderEntryDataHolder.getOrderTypeToken();
        boolean orderTypeTokenSupported = ChartTraderModel.hasLinePriceTypes(orderTypeToken);
        boolean contractSupported = ChartTraderModel.isChartTraderAvailable(m_record);
        // A live trailing stop's stop price follows the market on the server: no line to drag.
        if (orderTypeToken == OrderTypeToken.TRAILING_STOP && orderEntryDataHolder.isActiveOrder()) {
            return false;
        }
        ContractSelectedParcelable activityCon = ContractSelectedParcelable.fromIntentNonNull(activity.getIntent());
        // This check compares the BAG security-type code with the conid value from the activity's
        // intent, not with m_record.
        boolean isBagOrCloseSide = CoreUtils.stringsEqual(SecType.BAG.getCode(), activityCon.getConIdValue());
        // The order counts as editable when it is modifiable as a whole, or when just the price
        // fields for this order type can be edited.
        boolean editable = orderEntryDataHolder.isModifiable() || orderEntryDataHolder.isEditableFor(ChartTraderModel.getPriceFieldTags(orderTypeToken));
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logDebug("isChartTraderSupported() conidExch=" + m_record.getConidExchange()
                    + "; orderTypeSupported=" + orderTypeTokenSupported + "; contractSupported=" + contractSupported + "; editable=" + editable
                    + "; isBagOrCloseSide=" + isBagOrCloseSide);
        }
        return editable && orderTypeTokenSupported && contractSupported && !isBagOrCloseSide
                && !orderEntryDataHolder.allowsBypassVerification();
    }

    public void updateSnapshotButton() {
        m_headerAdapter.refreshEnabled();
    }

    public void switchToSnapshotMode() {
        m_headerAdapter.enable();
    }

    public void updateFromRecord(Record record) {
        // The header is rebound on the UI thread, while the chart adapter is notified on the
        // calling thread.
        runOnUiThread(() -> m_headerAdapter.bind(record));
        // A local copy makes the null check and the call see the same reference even if
        // onDestroyGuarded clears the field in between.
        ChartAdapter adapter = m_chartAdapter;
        if (adapter != null)
            adapter.onRecordChanged(record);
    }
}
