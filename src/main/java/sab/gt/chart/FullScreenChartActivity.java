package sab.gt.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseActivity;
import app.activity.contractdetails.ContractDetailsHost;
import app.activity.contractdetails.ContractDetailsState;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.chart.ChartHost;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.FullScreenChart;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import control.Record;
import control.SecurityEventType;

import orders.OrderRecord2;

import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;

/**
 * Full-screen chart of the contract a contract details screen (CD2 activity or CD4 chart section)
 * shows. The chart model, orders and saved chart state are taken over from that screen's chart
 * when it is still registered (see FullScreenChartScreen.createStateHandlerForKey).
 */
public class FullScreenChartActivity extends BaseActivity<FullScreenChartScreen> implements ChartHost, ConfigMenuProvider {

    private static final String PRICE_SELECT_MODE = "sab.gt.chart.priceSelectMode";

    private FullScreenChartScreen m_subscription;
    private FullScreenChartScreen.ChartSubscriptionKey m_key;
    private FullScreenChart m_chart;
    private boolean m_priceSelectMode;

    /**
     * The contract goes in the extra BaseChartHost.attach reads; the index is the opening screen's
     * subscription key counter, by which FullScreenChartScreen finds the chart to take over.
     */
    public static Intent createIntent(Activity activity, boolean switchToPriceSelectMode, ContractDetailsHost host,
                                      ContractDetailsState cdData) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.appPackageName, 0), FullScreenChartActivity.class);
        intent.putExtra("sab.gt.contractdetails.data", cdData.getLaunchArgs());
        intent.putExtra("sab.gt.contractdetails.index", host.createSubscriptionKey().priority());
        intent.putExtra(PRICE_SELECT_MODE, switchToPriceSelectMode);
        return intent;
    }

    /**
     * One full-screen chart at a time (SubscriptionManager.fullScreenChartKey). The section key is
     * the contract's conidExchange, the suffix the CD4 section fragments add to their keys.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        if (m_key == null) {
            ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntentNonNull(getIntent());
            int contractIndex = getIntent().getIntExtra("sab.gt.contractdetails.index", -1);
            m_key = new FullScreenChartScreen.ChartSubscriptionKey(SubscriptionManager.fullScreenChartKey, contractIndex,
                    FullScreenChart.canShowChart(), contract.conidExchange());
        }
        return m_key;
    }

    @Override
    public FullScreenChartScreen getSubscription() {
        if (m_subscription == null) {
            FullScreenChartScreen located = locateSubscription(createSubscriptionKey());
            m_subscription = located != null
                    ? located
                    : new FullScreenChartScreen(ContractSelectedParcelable.fromIntentNonNull(getIntent()).getRecord(),
                            (FullScreenChartScreen.ChartSubscriptionKey) createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        m_priceSelectMode = getIntent().getBooleanExtra(PRICE_SELECT_MODE, false);
        getSubscription();
        setContentView(R.layout.full_screen_chart);
        m_chart = new FullScreenChart() { };
        m_chart.initChart(this, getWindow().getDecorView());
        m_chart.applyBundle();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        if (m_chart != null) {
            m_chart.saveChartState();
        }
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chart != null) {
            m_chart.destroyChart();
        }
        super.onDestroyGuarded();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = m_chart != null ? m_chart.createDialog(id, args) : null;
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        FullScreenChart.prepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    /** Chart settings; in TradingView mode the choice to switch TradingView off (confirmed first). */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();
        if (getSubscription().tradingView) {
            items.add(new PageConfigContext(AndroidResources.getString(R.string.TRADING_VIEW), PageConfigContext.PageConfigType.ACTION,
                    () -> getSubscription().showTvOffConfirm(), null, "TradingViewOff"));
        } else {
            items.add(new PageConfigContext(AndroidResources.getString(R.string.CHART_SETTINGS_2), PageConfigContext.PageConfigType.ACTION,
                    () -> showDialog(40), null, "ChartSettings"));
        }
        return items;
    }

    /** TradingView switched off: the setting is stored and this screen, fixed to TradingView, closes. */
    public void onTvOffConfirmed() {
        AppConfig.instance.setTradingViewChart(false);
        finish();
    }

    /** Switching off was cancelled: the TradingView setting stays on. */
    public void onTvOffCancelled() {
        AppConfig.instance.setTradingViewChart(true);
    }

    // ChartHost

    /**
     * The chart has data. In price select mode the chart trader is switched on then, which places
     * the default limit price line to drag.
     */
    @Override
    public void baseNotifyOnData() {
        BaseActivity.notifyOnData();
        if (m_priceSelectMode) {
            m_priceSelectMode = false;
            ChartTraderModel model = getSubscription().getSubscriptionProvider().getChartModel();
            if (!model.chartTraderEnabled) {
                runOnUiThread(() -> model.setChartTraderEnabled(true));
            }
        }
    }

    /** An existing order line opens that order; a price line opens a new order of its side at the price. */
    @Override
    public void openOrderEditActivity(Double orderPrice, OrderRecord2 orderRec, SecurityEventType orderType) {
        Intent intent;
        if (orderRec != null) {
            intent = BaseOrderEditFragment.getStartIntent(this, orderRec, true, orderPrice);
        } else {
            Character side = orderType != null ? Character.valueOf(orderType.getCode()) : null;
            intent = BaseOrderEditFragment.getStartIntent(this, true, orderPrice,
                    ContractSelectedParcelable.fromIntentNonNull(getIntent()), side, null, null, null);
        }
        roRwSwitchLogic().launch(intent);
    }

    @Override
    public app.shared.chart.ChartSubscription getISubscription() {
        return getSubscription();
    }

    @Override
    public boolean darkTheme() {
        return ThemeUtils.isDarkMode(this);
    }

    @Override
    public void updateFromRecord(Record record) {
        // Records may arrive on any thread; the post is dropped once the activity is destroyed.
        runOnUiThread(() -> {
            if (!isDestroyed() && m_chart != null) {
                m_chart.setRecord(record);
            }
        });
    }

    // ChartSubscription.ChartPaintActivity

    @Override
    public ChartTarget getChartPaintCallback() {
        return m_chart != null ? m_chart.getChartView() : null;
    }

    @Override
    public void updateChartSize() {
        if (m_chart != null) {
            m_chart.updateChartSize();
        }
    }

    /** The chart subscribes itself once its container is laid out (BaseChartHost.attach). */
    @Override
    public boolean subscribeInBind() {
        return false;
    }
}
