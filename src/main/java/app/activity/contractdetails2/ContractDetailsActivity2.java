/*
 * Shows one contract's details: a collapsing price panel, an optional integrated chart, buy and
 * sell buttons with a floating button, live orders, and a list of collapsible sections in the
 * order kept in persistent storage. State comes from a ContractDetailsState built from the launch
 * intent. A ContractDetailsSubscription2, obtained lazily through getSubscription, feeds record
 * updates to CdRecordListener, which posts updateFromRecordUi to the UI thread to refresh the
 * panel, sections, buttons and chart. onCreateGuarded builds the views in a fixed order, and a
 * one-shot global-layout listener sizes the chart and runs the first UI refresh once view sizes
 * are known. onResumeGuarded rebuilds the sections when their stored order or flags changed, and
 * expanded states are saved on pause and restored on resume.
 */
package app.activity.contractdetails2;

import app.activity.base.BaseActivityController;
import app.config.AppServices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import calendar.CalendarExportHost;

import app.client.Client;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import clarification.ClarificationCache;
import crypto.ContractClarificationOrigin;

import extras.ExtraLogicCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import orders.Order;
import orders.OrderRecord2;
import orders.OrderTypeToken;

import org.json.JSONObject;

import permissions.StoragePermissionsListener;

import portfolio.TagSet;
import portfolio.PositionUtils;

import records.RecordHolderListener;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.IntentCounter;
import sab.gt.activity.alrafen.AlraFenActivity;
import sab.gt.activity.combo.OptionChainActivity;
import app.activity.contractdetails.ButtonsPanel;
import app.activity.contractdetails.ContractDetailsState;
import app.activity.contractdetails.ContractDetailsPricePanelModel;
import app.activity.contractdetails.ComboLegsQuotesActivity;
import app.activity.contractdetails.ContractDetailsHost;
import app.activity.contractdetails.ContractDetailsOrderBottomSheet;
import app.activity.contractdetails.MessageAlertDialog;
import app.activity.contractdetails.PricePanelViewModel;
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionBottomSheet;
import sab.gt.activity.futuredelivery.DeliveryIntentActivity;
import sab.gt.activity.caltelor.CalteLorActivity;
import trading.activity.orders.BaseWitchChildOrdersActivity;
import trading.activity.orders.OrderActionsViewModel;
import trading.activity.orders.PostTradeExperienceFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionView;
import app.contract2.ContractDescription2;
import sab.gt.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.chart.FullScreenChartActivity;
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.pageconfig.PageConfigDialog;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.chart.ChartAdapter;
import app.shared.chart.ChartLineSelector;
import control.SecurityEventType;
import app.shared.chart.ChartHelper;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartSettingsDialog;
import app.shared.chart.ChartTraderLine;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;
import app.shared.chart.XScroll;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orders.swap.SwapBottomSheetDialogFragment;
import app.shared.persistent.AppConfig;
import app.compat.AndroidResources;
import text.CoreUtils;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.TwsCollapsingLayout;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.component.FabAnimation;
import app.shared.ui.table.BaseTableAdapter;
import app.shared.ui.table.TableController;
import sab.gt.shared.ui.tooltip.TextTooltip;
import sab.gt.shared.ui.tooltip.Tooltip;
import sab.gt.shared.ui.tooltip.TooltipType;
import app.shared.util.BaseUIUtil;

import app.contract2.SecType;

import utils.MessageUtils;

import webdriver.WebDrivenCommand;

import websections.WebViewWrapperProvider;

import app.flags.IntFlags;

/**
 * The class is the host for many callbacks at once: chart subscription callbacks, extra-logic
 * buttons, quote actions, web view lookup for sections, calendar export, section state changes,
 * storage permission results and both contract-details host interfaces. Sections and helpers
 * therefore reach the screen through this one object. createFragment returns null, so the base
 * class gets no fragment from here.
 */
public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractDetailsSubscription2, ActivityHost> implements
        ChartSubscription.Callback,
        ExtraLogicCallback,
        app.bratalia.QuoteActions,
        ChartSubscription.ChartPaintActivity,
        WebViewWrapperProvider,
        CalendarExportHost,
        SectionStateListener,
        StoragePermissionsListener,
        ContractDetailsHost,
        app.activity.contractdetails2.ContractDetailsHost {
    private static final utils.BaseLogger LOG = new utils.BaseLogger("ContractDetailsActivity2: ");

    /**
     * Market data fields this screen always asks for. MARKET_DATA_FLAGS below merges them with
     * ContractDetailsState.requestedFields, and CdRecordListener.getRecordState adds
     * feature-dependent fields on top of that set on each call.
     */
    private static final IntFlags CD_MARKET_DATA_FLAGS = new IntFlags(
            app.flags.MarketDataField.SYMBOL,
            app.flags.MarketDataField.COMPANY_NAME,

            app.flags.MarketDataField.LAST_PRICE,

            app.flags.MarketDataField.CHANGE,
            app.flags.MarketDataField.CHANGE_PERCENT,
            app.flags.MarketDataField.NEWS,

            app.flags.MarketDataField.BID_ASK,

            app.flags.MarketDataField.VOLUME,
            app.flags.MarketDataField.DAY_HIGH,
            app.flags.MarketDataField.DAY_LOW,

            app.flags.MarketDataField.OPEN,
            app.flags.MarketDataField.CLOSE,

            app.flags.MarketDataField.MARK_PRICE,
            app.flags.MarketDataField.WEEK52_HIGH,
            app.flags.MarketDataField.WEEK52_LOW,
            app.flags.MarketDataField.MARKET_CAP

           );

    private static final IntFlags MARKET_DATA_FLAGS = new IntFlags(ContractDetailsState.requestedFields, CD_MARKET_DATA_FLAGS);

    /**
     * Record tags requested through getRecordSpec. When the client has daily P&L enabled, "dpl" is
     * added to the set built on that call, not to this array.
     */
    private static final String[] PARTITION_FLAGS = {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};

    /**
     * One shared runnable, so every record update posts the same updateFromRecordUi pass to the UI
     * thread instead of creating a new object each time.
     */
    private final Runnable m_mdUpdateRunnable = () -> updateFromRecordUi();

    private extras.ExtraLogic m_extraLogic;
    /**
     * Keyed by section id. The LinkedHashMap keeps insertion order, and initSections inserts in
     * the stored section order, so loops over it in save, resume and destroy run top to bottom.
     * Partition sections are kept apart in m_partitionSections.
     */
    private final Map<String, BaseCdSectionWrapper> m_sections = new LinkedHashMap<>();
    /**
     * Partition sections keyed by allocation id. updatePartitionAllocations rebuilds them when the
     * record's allocation count changes.
     */
    private final Map<String, PositionSection2> m_partitionSections = new LinkedHashMap<>();
    private ContractDetailsSubscription2 m_subscription;
    private ViewGroup m_partitionSectionsContainer;
    private ViewGroup m_sectionsContainer;
    private PricePanelViewModel m_pricePanel;
    private TwsCollapsingLayout m_pricePanelView;
    private ViewGroup m_contentView;
    /**
     * Whether scroll bit 2 was set when a section state change started. onStateChangeFinished sets
     * the bit again only in that case.
     */
    private boolean m_programScrollDisabled;
    private ContractDetailsState m_cdData;
    private TextView m_title;
    private XScroll m_xScroll;
    private ButtonsPanel m_buttonsPanel;
    private FloatingActionButton m_floatingButton;
    private FabAnimation m_fabAnimation;
    private ChartView.Mode m_chartTraderMode;
    private TextView m_watermarkTxt;

    private AskIBotSection m_askIbotSection;


    /**
     * Last seen height of the price panel content. The layout-change listener resizes the chart
     * only when the height differs from this value.
     */
    private int m_lastPricePanelHeight;
    /**
     * Set once ChartLayoutListener has run. onResumeGuarded resizes the chart for a changed
     * larger-charts setting only after this, when real view sizes exist.
     */
    private boolean m_globalLayoutListenerCalled;
    /**
     * The larger-charts setting as of the last updateChartSize. onResumeGuarded compares it with
     * the current setting.
     */
    private boolean m_lastLargerChartSetting;
    /**
     * Section id to enabled flag, in the order initSections built them. onResumeGuarded compares
     * this map with storage to decide whether to rebuild the sections.
     */
    private Map<CdSectionWrapperId, Boolean> m_lastOrderedSectionList;
    /**
     * Set by the first next or previous tap, so further taps are ignored while the new screen
     * starts.
     */
    private boolean m_nextPrevClicked;

    private ChartAdapter m_chartAdapter;
    private TradingViewChartWebAppFragment m_tradingViewChartFragment;
    private boolean m_launchedFromContractDetails;
    private app.contract.clarification.ContractClarificationUILogic m_contractClarificationLogic;
    /**
     * Partition id read from the launch intent. updatePartitionAllocations expands the matching
     * section once and then clears this field, so later updates do not expand that section again.
     */
    private String m_initiallyExpandedPartitionId;

    private AccountChoicerHolder m_accountChooserAdapter;
    private TextView m_forecastTraderDisclosure;
    private RelatedPositionsSection m_relatedPositionsSection;

    @Override
    public Activity activity() {
        return this;
    }

    /**
     * The subscription is built lazily. The method first makes sure m_cdData exists. It then
     * reuses the subscription that locateSubscription returns when that subscription matches the
     * current record, and otherwise creates a new one. The anonymous subclass reads
     * m_chartTraderMode on every call, so the chart mode follows that field. After the first call
     * the cached instance is returned without checking the record again.
     */
    @Override
    public ContractDetailsSubscription2 getSubscription() {
        if (m_subscription == null) {
            initializeFromIntentIfNeeded();

            Record record = m_cdData.getRecord();
            ContractDetailsSubscription2 subscription = (ContractDetailsSubscription2) locateSubscription();
            if (subscription != null && subscription.matchesRecord(record)) {
                m_subscription = subscription;
            }
            else {
                m_subscription = new ContractDetailsSubscription2(this, record) {
                    @Override
                    public ChartView.Mode getChartMode() {
                        return m_chartTraderMode;
                    }
                };
            }
        }

        return m_subscription;
    }

    /**
     * Sizes the chart to the content width and to the height from defChartHeight, then asks both
     * the chart root and the content view to lay out again. It is called from the global layout
     * listener, the price panel height listener and price panel state changes. The larger-charts
     * setting is recorded even when no chart exists, so onResumeGuarded always has a value to
     * compare against.
     */
    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null) {
            int chartWidth = m_contentView.getWidth();
            int chartHeight = defChartHeight(chartWidth);

            LOG.debug("updateChartSize() width=" + chartWidth + "; defChartHeight=" + chartHeight + "; chartAdapter=" + m_chartAdapter);

            m_chartAdapter.setChartSize(chartWidth, chartHeight);
            m_chartAdapter.getRootView().requestLayout();
            m_contentView.requestLayout();
        }
        m_lastLargerChartSetting = AppConfig.instance.getLargerCharts();

        if (showIntegratedChart() && showTradingViewChart()) {
            View tvChartMainContainer = m_contentView.findViewById(R.id.trading_view_chart_webapp_frag_container);
            if (tvChartMainContainer != null) {
                setupTvChart(tvChartMainContainer);
            }
        }
    }

    /**
     * Gives the TradingView container all the remaining height: the content height minus the price
     * panel content, the button row (the error row when the buttons panel is hidden) and the
     * watermark text. Unlike defChartHeight, no width-ratio cap applies here.
     */
    private void setupTvChart(View tvChartMainContainer) {
        int chartHeight = m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight()
                - AndroidResources.getDimensionPixelSize(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - m_watermarkTxt.getHeight();
        ViewGroup.LayoutParams layoutParams = tvChartMainContainer.getLayoutParams();
        layoutParams.height = chartHeight;
        tvChartMainContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void openOptionsChainScreen() {
        Record record = m_cdData.getRecord();
        // Futures open the chain with future options, and any other sec type opens it with plain
        // options. The result comes back under the CHAIN request code.
        startActivityForResult(OptionChainActivity.getStartActivityIntent(this, record.contractId(), record.underlying(), record.secType(), (SecType.FUTURE.equals(SecType.fromKey(record.secType())) ? SecType.FUTURE_OPTION : SecType.OPTION).key(), false, Integer.MIN_VALUE), app.shared.util.RequestCodes.CHAIN);
    }

    @Override
    public void openWebAppOptionsChainScreen() {
        app.activity.contractdetails.ContractDetailsActUtils.openComboWebApp(this, m_cdData.getRecord(), false);
    }

    /**
     * Does nothing unless the record's sec type key is the future key. For a future, the screen
     * gets the conid as a string and a one-element exchange list, and its result comes back under
     * CHAIN.
     */
    @Override
    public void openCalteLorScreen() {
        Record record = m_cdData.getRecord();
        // The contract's key (conid@exchange) gives the conid and the exchange the screen opens on.
        app.contract2.ContractDescriptor descriptor = new app.contract2.ContractDescriptor(record.conidEx());
        String underlying = record.underlying();
        if (record.secType().equals(SecType.FUTURE.key())) {
            int conid = descriptor.getConId();
            String exchange = descriptor.getExchange();
            Intent i = CalteLorActivity.getStartActivityIntent(this, Integer.toString(conid), Arrays.asList(new String[] {exchange} ), underlying, false, -1);
            startActivityForResult(i, app.shared.util.RequestCodes.CHAIN);
        }
    }

    @Override
    public void rollPosition() {
        LOG.debug("rollPosition()");
        // Opens the same combo web app as openWebAppOptionsChainScreen, but passes true as the
        // last argument where that method passes false.
        app.activity.contractdetails.ContractDetailsActUtils.openComboWebApp(this, m_cdData.getRecord(), true);
    }


    @Override
    public boolean launchedFromContractDetails() {
        return m_launchedFromContractDetails;
    }

    @Override
    public void openAlraFen() {
        LOG.debug("openAlraFen()");
        openAlternativeOrderScreen(AlraFenActivity.class, null);
    }

    @Override
    public void onDeliveryIntent() {
        LOG.debug("onDeliveryIntent()");
        openAlternativeOrderScreen(DeliveryIntentActivity.class, null);
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void onExchangePosition() {
        LOG.debug("onExchangePosition()");
        // mark as shown
        TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD);
        SwapBottomSheetDialogFragment.showContractDialog(record(), getSupportFragmentManager());
    }

    @Override
    public void exerciseOption() {
        LOG.debug("exerciseOption()");
        app.client.PlatformBridge2.startOptionExercise(this, m_cdData.getRecord().conidExch());
    }

    private boolean calendarSectionAllowed() {
        return app.shared.util.CdUtils.calendarAllowed(m_cdData.getRestrictions());
    }

    /**
     * Builds the integrated chart in chartTrader mode on the subscription's chart section, adds
     * its root view to the holder, and makes a tap on the chart open the full-screen chart. The
     * anonymous subclass shows a TradingView tooltip on an empty chart, sends touches on trader
     * lines to the order editor, and turns price-select requests into a full-screen chart in
     * price-select mode.
     */
    private ChartAdapter createChart(ViewGroup holder, boolean integralDesktopChart) {
        ChartSubscription chartCallback = getSubscription().getSection();
        ChartAdapter chartAdapter = new ChartAdapter(this, holder, integralDesktopChart, chartCallback, ChartView.Mode.chartTrader, m_cdData.getRecord()) {
            public static void disableTradingViewTooltip() {
                AppConfig.instance.setShowTvChartTooltip(false);
            }

            // Waits 1000 ms on the content view's message queue before showing the tooltip. The
            // activity is captured now, and showTradingViewTooltip checks isDestroyed because the
            // screen may be gone when the delay ends.
            @Override
            public void onEmptyViewShown(View chartView) {
                /* show trading view chart tooltip*/
                final Activity activity = ContractDetailsActivity2.this.getActivity();
                ContractDetailsActivity2.this.contentView().postDelayed(() -> showTradingViewTooltip(activity, chartView), 1000L);
            }

            public final void showTradingViewTooltip(Activity activity, View chartView) {
                if (!ContractDetailsActivity2.this.isDestroyed()) {
                    // 8388661 = Gravity.TOP | Gravity.END
                    Tooltip tooltip = new TextTooltip(activity, AndroidResources.getString(R.string.TRADING_VIEW), AndroidResources.getString(R.string.TRY_TRADING_VIEW_CHART), 8388661, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
                    // Dismissing the tooltip turns the show-tooltip setting off, so later empty
                    // charts no longer offer it.
                    tooltip.setDismissListener(() -> {
                        disableTradingViewTooltip();
                    });
                    ((BaseActivity) activity).showTooltip(tooltip, chartView);
                }
            }

            // ChartLineSelector works out the action from the touched line, the event and the
            // chart view. The listener passes the price, order and line id to
            // openOrderEditActivity and does not use the side argument.
            @Override
            public void onTraderLineTouched(ChartTraderLine line, MotionEvent event) {
                ChartView view = chartView;

                ChartLineSelector.onChartLineClick(new ChartLineSelector.ChartLineActionListener() {
                    @Override
                    public void onLineAction(Double position, OrderRecord2 order, Long lineOrderId, SecurityEventType side) {
                        ContractDetailsActivity2.this.openOrderEditActivity(position, order, lineOrderId);
                    }

                    @Override
                    public Context context() {
                        return ContractDetailsActivity2.this;
                    }

                }, line, event, view);
            }

            @Override
            public void onPriceSelectRequested() {
                ContractDetailsActivity2.this.showFullScreenChart(true);
            }
        };

        holder.addView(chartAdapter.getRootView());
        chartAdapter.setChartClickListener(zoomView -> showFullScreenChart());

        return chartAdapter;
    }

    /**
     * The line order id is only logged, and only when chart trader debug is on. The edit screen
     * receives only the order and the price.
     */
    private void openOrderEditActivity(Double price, OrderRecord2 order, Long lineOrderId) {
        if (ChartTraderModel.isDebug()) {
            MessageUtils.logInfo(" openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
        }

        openOrderEditActivity(order, price);
    }

    /**
     * Both alternative order screens (AlraFen and delivery intent) start through here with the
     * current record and launch arguments, and with a null order-placing value.
     */
    private void openAlternativeOrderScreen(Class cl, String orderPlacing) {
        app.activity.contractdetails.ContractDetailsActUtils.startActivityForRecord(this, m_cdData.getRecord(), m_cdData.getLaunchArgs(), cl, orderPlacing);
    }

    /**
     * The height left for the chart is the content height minus the price panel content, the
     * button row (the error row when there are no buttons) and the watermark. With larger charts
     * on, the chart takes all of it; otherwise the height is capped at 14/27 of the width.
     * Example: content 2000 px, panel 400, buttons 150 and watermark 50 leave 1400; a width of
     * 1080 gives 1080*14/27 = 560, so 560 is used. Integer division truncates the ratio.
     */
    private int defChartHeight(int width) {
        boolean flag = AppConfig.instance.getLargerCharts();
        int pricePanelHeight = m_pricePanelView.findViewById(R.id.source).getHeight();
        int buttonHeight = AndroidResources.getDimensionPixelSize(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height);
        int newChartHeight = m_contentView.getHeight() - pricePanelHeight - buttonHeight - m_watermarkTxt.getHeight();

        return (flag)? newChartHeight : Math.min(width * 14 / 27, newChartHeight);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Either the ESG settings result or a fundamentals result that reports a changed ESG
        // setting refreshes the ESG section. Because && binds tighter than ||, the result code is
        // checked only for FUNDAMENTALS. Any other request goes to the base class.
        if (requestCode == app.shared.util.RequestCodes.ESG_SETTINGS ||
                    // refresh esg section after esg setting changed
                    requestCode == app.shared.util.RequestCodes.FUNDAMENTALS &&
                    resultCode == FundamentalsWebAppActivity.ACTIVITY_RESULT_ESG_SETTING_CHANGED) {
            BaseCdSectionWrapper esgSection = getSection(CdSectionWrapperId.withR2Prefix("esg"));
            if (esgSection instanceof BaseWebViewCdSectionWrapper) {
                BaseWebViewCdSectionWrapper sws = (BaseWebViewCdSectionWrapper) esgSection;
                app.performance.PerformanceDetailsWebViewWrapper wrapper = sws.webViewWrapper();
                if (wrapper != null) {
                    // The refresh is a JSON action message sent to the web app inside the
                    // section's wrapper.
                    wrapper.sendToWebApp("{\"action\":\"refresh\"}");
                }
                else {
                    MessageUtils.logError("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Web view wrapper not found");
                }
            }
            else {
               MessageUtils.logError("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Section not found");
            }
        }
        else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public ActivityHost createFragment() {
        return null;
    }

    /**
     * The snackbar is shown only when the next-gen feature, the snackbar setting and its pending
     * flag are all on, and the screen is not finishing. The pending flag is cleared after showing,
     * so the snackbar appears once until something sets it pending again. It stays on screen until
     * the user taps OK.
     */
    private void showNextGenQDSnackbar() {
        if (Control.getInstance().allowedFeatures().nextGenQuoteDetails() && AppConfig.instance.nextGenSnackbarEnabled() && AppConfig.instance.nextGenSnackbarPending()) {
            if (!activity().isFinishing()) {
                Snackbar msgSnackbar = Snackbar.make(snackBarView(),
                        AndroidResources.getString(R.string.NEW_QUOTE_DETAILS_TRY_LATER),
                        Snackbar.LENGTH_INDEFINITE);
                msgSnackbar.setAction(R.string.OK, (view) -> msgSnackbar.dismiss());
                msgSnackbar.show();
                AppConfig.instance.setNextGenSnackbarPending(false);
            }
        }
    }

    /**
     * Dialog ids handled here: 84 builds a message alert, 40 chart settings when a chart exists,
     * 86 a study dialog when ChartHelper returns one, and 12 a cancel-order confirmation when the
     * order sheet is open. 105 takes the base dialog and adds a dismiss listener. When a branch's
     * condition fails, the id falls through to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == 84) {
            return new MessageAlertDialog(this, args);
        }
        else if (id == 40) {
            if (m_chartAdapter != null) {
                // Foreign indices are offered only when theming is supported and the current theme
                // is dark.
                boolean showForeignIndices = supportsTheming() && app.shared.util.ThemeUtils.isDarkMode(ContractDetailsActivity2.this);
                return new ChartSettingsDialog(this, m_chartAdapter, m_cdData.getRecord(), m_subscription, showForeignIndices);
            }
        }
        else if (id == 86) {
            Dialog dialog = ChartHelper.createStudyDialog(args, this);
            if (dialog != null) {
                return dialog;
            }
        }
        else if (id == 12) {
            ContractDetailsOrderBottomSheet bottomSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
            if (bottomSheet != null) {
                // The sheet is told the confirmation is open before the dialog is built. Both
                // answers remove dialog 12 so it is built fresh the next time. Only yes cancels
                // the order; no clears the sheet's flag again.
                bottomSheet.confirmCancelOrderDialogActive(true);
                return BaseUIUtil.createConfirmDialog(activity(), AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                        R.string.YES,
                        R.string.NO,
                        () -> {
                            Activity a = (BaseActivity) activity();
                            if (a != null) {
                                a.removeDialog(12);
                                bottomSheet.cancelOrder();
                            }
                        },
                        () -> {
                            Activity a = (BaseActivity) activity();
                            if (a != null) {
                                a.removeDialog(12);
                                bottomSheet.confirmCancelOrderDialogActive(false);
                            }
                        });
            }
        }

        if (id == 105) {
            Dialog d = super.onCreateDialog(id, args);
            // Dialog 105 is the one onResumeGuarded shows on the first run. Dismissing it shows
            // the next-gen snackbar, which resume otherwise shows directly.
            d.setOnDismissListener((dialog) -> showNextGenQDSnackbar());
            return d;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // The chart settings dialog reloads its values from the chart each time it is shown.
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog)dialog).refreshFromChart();

            // scroll condense chart panel out of view
            int[] chartCoords = new int[2];
            // The price panel is expanded first so the chart's window position is measured with
            // the panel in its final state.
            m_pricePanel.setCollapsed(false, false);
            m_chartAdapter.getRootView().getLocationInWindow(chartCoords);
            int[] xscrollCoords = new int[2];
            m_xScroll.getLocationInWindow(xscrollCoords);
            boolean scrollEnabled = m_xScroll.isScrollBitSet(2L);
            if (scrollEnabled) m_xScroll.allowScroll(2L);
            // Target scroll = the chart's window Y + the current scroll − the scroll view's window
            // Y, which puts the chart's top at the scroll view's top. Example: chart at 900,
            // scroll view at 200 and scroll 100 give scrollTo(0, 800). Scroll bit 2 is lifted for
            // this move and set again only if it was set before.
            m_xScroll.scrollTo(0, chartCoords[1] + m_xScroll.getScrollY() - xscrollCoords[1]);
            if (scrollEnabled) m_xScroll.stopScroll(2L);
        }

        // The page config menu's items are enabled from the current trading state: "available"
        // means trading is allowed and the record has trading permission.
        if (id == BaseActivityController.DIALOG_PAGE_CONFIG && dialog instanceof PageConfigDialog) {
            Record r = record();
            boolean tradingAllowed = canTrade();
            boolean hasPermission = app.activity.contractdetails.TradingPermissions.hasTradingPermission(r);
            boolean available = tradingAllowed && hasPermission;

            PageConfigDialog configDialog = (PageConfigDialog) dialog;

            List<Object> configItemsEnabling = new ArrayList<>();
            // Buy and Sell also need an empty restriction and a non-forecast record. Close
            // Position needs an open position.
            boolean isBsEnabled = available && CoreUtils.isEmpty(r.restriction()) && !r.isForecast();
            configItemsEnabling.add(Pair.create(AndroidResources.getString(R.string.BUY), isBsEnabled));
            configItemsEnabling.add(Pair.create(AndroidResources.getString(R.string.SELL), isBsEnabled));
            configItemsEnabling.add(Pair.create(AndroidResources.getString(R.string.CLOSE_POSITION), available && m_cdData.getRecord().hasPosition()));
            boolean isEnableTradingAllowed = false;
            boolean isFundAllowed = false;
            // Fund Account and Enable Trading apply only when permission actions are allowed and
            // trading is allowed but permission is missing. At most one of the two is enabled, and
            // Enable Trading wins. When neither applies, the permission value is logged.
            if (AllowedFeatures.tradingPermissionActions() && tradingAllowed && !hasPermission) {
                if (app.activity.contractdetails.TradingPermissions.canEnableTrading(r)) {
                    isEnableTradingAllowed = true;
                }
                else if (app.activity.contractdetails.TradingPermissions.canFundAccount(r)) {
                    isFundAllowed = true;
                }
                else {
                    isFundAllowed = false;
                    MessageUtils.logError("Invalid hasTradingPermission value during onPrepareDialog(). Value = " + r.tradingPermission());
                }
            }
            configItemsEnabling.add(Pair.create(AndroidResources.getString(R.string.FUND_ACCOUNT), isFundAllowed));
            configItemsEnabling.add(Pair.create(AndroidResources.getString(R.string.ENABLE_TRADING), isEnableTradingAllowed));
            configDialog.onMenuItemsChanged(configItemsEnabling);
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Forecast records skip the sheet and open the order editor. Otherwise the row is stored in
     * the subscription's orders model before the sheet is shown, which lets onCreateGuarded and
     * updateOrderBottomSheetIfNeeded find the shown order again while the sheet fragment exists.
     * Nothing happens while the screen is paused or destroyed.
     */
    public void showOrderBottomSheet(app.orders.ui.OrderRow order) {
        if (!isPausedOrDestroyed()) {
            if (record().isForecast()) {
                openOrderEditActivity(order.getOrder(), null);
                return;
            }

            ContractDetailsOrderBottomSheet bottomSheet = new ContractDetailsOrderBottomSheet();
            m_subscription.setOrdersModel(order);
            initSheetFromOrder(order, bottomSheet);
            bottomSheet.show(getSupportFragmentManager(), "ORDER_SHEET");
        }
    }

    /**
     * A null row is logged and the sheet is left as it is. Otherwise PostTradeActions works out
     * the action state from the status, combo support, order type, record, parent id and time in
     * force. The sheet is then told whether order actions are available, which holds only when the
     * availability is AVAILABLE.
     */
    public void initSheetFromOrder(app.orders.ui.OrderRow order, ContractDetailsOrderBottomSheet bottomSheet) {
        if (order == null) {
            LOG.err("onCreateGuarded() can't init Order bottom sheet due row is null");
            return;
        }
        OrderRecord2 ordObj = order.getOrder();
        Number parentId = ordObj.getParentId();
        // The sheet's orders are the screen's contract's: a combo when that contract has legs.
        boolean canCreateCombo = record().isCombo();
        OrderTypeToken ordType = OrderTypeToken.fromKey(ordObj.getOrderType());
        PostTradeExperienceFragment.ActionState la = sab.gt.activity.orders.posttrade.PostTradeActions.actionState(order.status(), canCreateCombo, ordType, record(), parentId, ordObj.getTimeInForce());
        boolean isOrderActionAvailable = la.availability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
        bottomSheet.initOrder(order, m_cdData, isOrderActionAvailable);
    }

    public void showFullScreenChart() {
        showFullScreenChart(false);
    }

    /**
     * Ignored while the screen is paused. Before the full-screen activity starts, the shared chart
     * flag is turned off when an integrated chart exists; onDestroy turns it back on unless the
     * activity is recreating. A NameNotFoundException from building the intent is only logged.
     */
    public void showFullScreenChart(boolean switchToPriceSelectMode) {
        ActivityStateMask states = states();
        LOG.debug("showFullScreenChart() priceSelectMode=" + switchToPriceSelectMode + "; states: " + states);
        if (!states.isPaused()) {
            if (m_chartAdapter != null) {
                ChartAdapter.setShared(false);
            }

            try {
                startActivity(FullScreenChartActivity.createIntent(this, switchToPriceSelectMode, this, m_cdData));
            } catch (PackageManager.NameNotFoundException e) {
                LOG.err("showFullScreenChart error: " + e, e);
            }
        }
        else {
            LOG.warning("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }


    /**
     * Builds the bottom and top controls: the account chooser in its panel; the buttons panel,
     * whose callback routes buy, sell and full-chart taps back here and asks this screen whether
     * to show buttons or the chart; and the floating button animation, sized by the button row
     * height and the device width. It must run after setContentView, because it looks views up by
     * id.
     */
    private void fillInBody() {
        m_xScroll = findViewById(R.id.ct_scroll);

        FrameLayout accountPanel = findViewById(R.id.acc_chooser_panel);
        m_accountChooserAdapter = AccountChoicerHolder.createHolder(this, R.layout.account_chooser_cd, false, true, BaseUIUtil.attrColor(this, R.attr.primary_text));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountPanel.addView(m_accountChooserAdapter.getRootView(), layoutParams);

        m_buttonsPanel = new CdButtonsPanel(new ButtonsPanelCallback() {
            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsActivity2.this;
            }

            @Override
            public Record record() {
                return m_cdData.getRecord();
            }

            @Override
            public void onButtonClick(int id) {
                if (id == R.id.btn_buy) {
                    // Direction 'B' or 'S', not a closing order, and no partition allocation.
                    ContractDetailsActivity2.this.createOrder('B', false, null);
                }
                else if (id == R.id.btn_sell) {
                    ContractDetailsActivity2.this.createOrder('S', false, null);
                }
                else if (id == R.id.full_chart) {
                    ContractDetailsActivity2.this.showFullScreenChart();
                }
            }

            @Override
            public boolean showButtons() {
                return ContractDetailsActivity2.this.showButtonsPanel();
            }

            @Override
            public View panelView() {
                return ContractDetailsActivity2.this.findViewById(R.id.buttons_panel);
            }

            @Override
            public boolean isComboLoaded() {
                return ContractDetailsActivity2.this.isComboLoaded();
            }

            @Override
            public boolean supportsChart() {
                return ContractDetailsActivity2.this.supportIntegratedChart();
            }

            @Override
            public boolean showsChart() {
                return ContractDetailsActivity2.this.showIntegratedChart();
            }
        });

        m_floatingButton = findViewById(R.id.cd_fab);
        BaseUIUtil.setAccessibility(m_floatingButton, null, "FLOATING_BTN");
        View placeHolder = findViewById(R.id.bottomPlaceholder);
        m_fabAnimation = new FabAnimation(m_floatingButton, m_buttonsPanel.view(), (int) AndroidResources.getDimension(R.dimen.ct_new_button_height), getDeviceWidth(), placeHolder);
        m_fabAnimation.start();
    }

    private int getDeviceWidth() {
        return BaseUIUtil.deviceWidth(this);
    }

    /**
     * The chart is shown only when showIntegratedChart holds. When the TradingView chart is used
     * instead, its fragment is set up and the native chart is skipped. The holder is hidden
     * whenever no ChartAdapter is created, so m_chartAdapter stays null.
     */
    private void initChart() {
        boolean chartVisible = showIntegratedChart();

        if (chartVisible) {
            if (showTradingViewChart()) {
                TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), m_cdData, m_contentView);
                chartVisible = false;
            }
        }

        ViewGroup chartHolder = m_contentView.findViewById(R.id.chart_holder);
        if (chartVisible) {
            m_chartAdapter = createChart(chartHolder, false);
        } else {
            chartHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The buttons appear only for two or more stored contracts. onCreateGuarded passes -1 when no
     * list is stored, which hides both buttons just as a single contract does.
     */
    private void initContractsNavigation(int ctSize) {
        View prevButton = findViewById(R.id.prev_contract_Button);
        BaseUIUtil.setAccessibilityLabel(prevButton, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        View nextButton = findViewById(R.id.next_contract_Button);
        BaseUIUtil.setAccessibilityLabel(nextButton, R.string.NEXT_BUTTON, "NEXT_BTN");
        if (ctSize <= 1) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        }
        else {
            prevButton.setOnClickListener((view) -> onNextPrevContract(-1));
            nextButton.setOnClickListener((view) -> onNextPrevContract(1));
        }
    }

    /**
     * Attaches the record listener and the chart subscription to the state. It must run after
     * getSubscription has set m_subscription.
     */
    private void initRecordListener() {
        m_cdData.attachChart(m_subscription, m_recordListenable);
    }

    private final RecordHolderListener m_recordListenable = new CdRecordListener();

    /**
     * Tells the record holder which tags and market-data fields this screen needs, and sends every
     * record update to the UI thread.
     */
    public class CdRecordListener implements RecordHolderListener {
        @Override
        public TagSet getRecordSpec() {
            TagSet updateSet = new TagSet(PARTITION_FLAGS);
            if (Client.instance().dailyPnlEnabled()) {
                updateSet.add("dpl");
            }
            return updateSet;
        }

        @Override
        public IntFlags getRecordState() {
            AllowedFeatures allowedFeatures = Control.getInstance().allowedFeatures();
            // Each call starts from the static base set and adds fields according to current
            // settings and features: portfolio fields, exercise, bond fields for eligible sec
            // types, dividends, earnings, events, Reuters sections, ESG, forecast, and the
            // quote-info permission flags. A changed feature set therefore shows up on the next
            // request.
            IntFlags mdFlagsSet = new IntFlags(MARKET_DATA_FLAGS);

            PersistentSettingsApi settings = UserPersistentStorage.getInstance();
            if (settings != null && settings.portfolioFieldsEnabled()) {
                mdFlagsSet.addAll(control.ExtraFields.PORTFOLIO_FIELDS);
            }

            if (allowedFeatures.optionExercise()) {
                mdFlagsSet.add(app.flags.MarketDataField.EXERCISE);
            }
            if (ContractDetailsState.isEligibleSymbol(m_cdData.getRecord().secType())) {
                mdFlagsSet.add(app.flags.MarketDataField.BOND_YIELD)
                        .add(app.flags.MarketDataField.BOND_COUPON)
                        .add(app.flags.MarketDataField.BOND_MATURITY)
                        .add(app.flags.MarketDataField.BOND_RATING);
            }
            if (allowedFeatures.dividends())
                mdFlagsSet.add(app.flags.MarketDataField.DIVIDENDS);
            if (allowedFeatures.earnings())
                mdFlagsSet.add(app.flags.MarketDataField.EARNINGS);
            if (allowedFeatures.events())
                mdFlagsSet.add(app.flags.MarketDataField.EVENTS);
            if (allowedFeatures.reuters2Sections())
                mdFlagsSet.add(app.flags.MarketDataField.REUTERS2);
            if (allowedFeatures.esg())
                mdFlagsSet.add(app.flags.MarketDataField.ESG);
            if (AllowedFeatures.forecast())
                mdFlagsSet.add(app.flags.MarketDataField.FORECAST);
            mdFlagsSet.merge(QuoteInfoPermissionBottomSheet.FLAGS);

            return mdFlagsSet;
        }

        @Override
        public void updateFromRecord(Record r) {
            // The record argument is not used; the UI pass reads the record from m_cdData.
            runOnUiThread(m_mdUpdateRunnable);
        }
    }

    /**
     * Pushes the current record into each of the given sections, in map order.
     */
    private void restoreRecordData(final Map<String, ? extends BaseCdSectionWrapper> items) {
        final Record record = m_cdData.getRecord();
        for (BaseCdSectionWrapper s : items.values()) {
            s.updateRecord(record);
        }
    }

    /**
     * Walks the stored section order, skipping ids whose flag is false. Each section is built only
     * when the sec type or feature allows it, and is added to m_sections in that order. Ids that
     * match no named case are looked up as Reuters sections; unknown ones are logged and skipped.
     * At the end the stored map is kept for onResumeGuarded, the scroll view goes back to the top,
     * and the subscription binds the new sections.
     */
    private void initSections(ContractDescription2 details) {
        final SecType secType = m_cdData.getRestrictions();
        // Scroll bit 2 is lifted while sections are added and the view is scrolled to the top. It
        // is set again at the end only if it was set here.
        boolean scrollSuspended = m_xScroll.isScrollBitSet(2L);
        m_xScroll.allowScroll(2L);

        // get sections ids list from prefs
        Map<CdSectionWrapperId, Boolean> orderedSectionIdsMap = getOrderedSectionIdsListFromStorage();
        for (CdSectionWrapperId id  : orderedSectionIdsMap.keySet()) {
            // A disabled id is skipped entirely.
            if (!orderedSectionIdsMap.get(id)) continue;
            Record record = record();

            if (CoreUtils.areEqual(id, CdSectionWrapperId.quotes)) {
                if (SecType.isOptions(secType)) {
                    addSection(new RestWebAppSectionView(CdSectionWrapperId.quotes, m_sectionsContainer, this, details, R.layout.fund_description));
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.PERFORMANCE_DETAILS)) {
                // Forecast records get no performance section. For other records the section is
                // always added, but it loads and subscribes only when the asset type has
                // performance details.
                if (!record.isForecast()) {
                    try {
                        BaseWebViewCdSectionWrapper section = new app.performance.PerformanceDetailsPanel(m_sectionsContainer, this, details);
                        addSection(section);
                        if (app.performance.PerformanceDetailsFragment.isAvailableFor(m_cdData.getRecord().getAssetType())) {
                            section.load();
                            m_subscription.ensurePerformanceDetails(this);
                        }
                    }
                    catch (Exception e) {
                        // A failure building the section is logged, and the loop continues with
                        // the next id.
                        MessageUtils.logError("Failed to initialize " + id.getCaption(), e);
                    }
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.esg)) {
                addSection(new RestWebAppSectionView(CdSectionWrapperId.esg, m_sectionsContainer, this, details, R.layout.fund_description));
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.ratings)) {
                // Ratings are shown only for sec types that are none of options, futures, forex,
                // bonds or funds.
                if (!SecType.isOptions(secType) && !SecType.isFutures(secType) && !SecType.isForex(secType) && !SecType.isBond(secType) && !SecType.isFund(secType)) {
                    addSection(new RestWebAppSectionView(CdSectionWrapperId.ratings, m_sectionsContainer, this, details, R.layout.fund_description));
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.BOND)) {
                if (SecType.isBond(secType)) {
                    addSection(new BondGeneralSection(m_sectionsContainer, this, details));
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.partitions)) {
                // Not for combos. A separate container is inflated into the sections container at
                // this position, the partition sections go into it, and the position section
                // follows after it.
                if (m_cdData.getRestrictions() != SecType.COMBO) {
                    m_partitionSectionsContainer = inflate(R.layout.sections_container);
                    m_sectionsContainer.addView(m_partitionSectionsContainer);
                    addPartitionSections(m_partitionSectionsContainer);
                    addSection(new PositionSection(m_sectionsContainer, this, details, true));
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.RELATED_POSITIONS)) {
                // Single contracts only (a combo has none of its own); the section hides itself
                // while the record's related-positions filter (Q0) is empty.
                if (!m_cdData.hasRestrictions()) {
                    m_relatedPositionsSection = new RelatedPositionsSection(m_sectionsContainer, this, details);
                    addSection(m_relatedPositionsSection);
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.UNDERLYING)) {
                if (showUnderlyingSection()) {
                    String underlyingSymbol = CoreUtils.notNull(record.getUnderlyingSymbol());
                    addSection(new UnderlyingSection(m_sectionsContainer, this, details, underlyingSymbol));
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.IBOT)) {
                boolean enableIbots = control.Control.getInstance().allowedFeatures().askIbot() && !record.isForecast();
                if (enableIbots) {
                    m_askIbotSection = new AskIBotSection(this, m_sectionsContainer, details);
                    addSection(m_askIbotSection);
                }
            }

            else if (CoreUtils.areEqual(id, CdSectionWrapperId.bond_call_calcs)) {
                // Bond call calculations need both a bond and the fundamentals web apps feature.
                // The fund page below has the same feature gate.
                if (SecType.isBond(secType) && control().allowedFeatures().fundamentalsWebApps()) {
                    addBondSections(details);
                }
            }
            else if (CoreUtils.areEqual(id, CdSectionWrapperId.FUND)) {
                if (SecType.isFund(secType) && control().allowedFeatures().fundamentalsWebApps()) {
                    try {
                        BaseWebViewCdSectionWrapper section = new app.funds.FundDescriptionPage(m_sectionsContainer, this, details);
                        addSection(section);
                        // The fund page loads right away, and the subscription starts its
                        // computation feed.
                        section.load();
                        m_subscription.ensureComputationSubscription();
                    }
                    catch (Exception e) {
                        MessageUtils.logError("Failed to initialize " + id.getCaption(), e);
                    }
                }
            }
            else if (CoreUtils.areEqual(id, CdSectionWrapperId.fundamentals)) {
                addSection(new RestWebAppSectionView(CdSectionWrapperId.fundamentals, m_sectionsContainer, this, details, R.layout.fund_description));
            }
            // NextGen Sections
            else if (CoreUtils.areEqual(id, CdSectionWrapperId.news_and_analyst_opinions)) {
                addSection(new RestWebAppSectionView(CdSectionWrapperId.news_and_analyst_opinions, m_sectionsContainer, this, details, R.layout.fund_description));

            }
            /* Extended Sections */
            else {
                // Other ids are resolved against the known Reuters section ids. The last hot, news
                // and calendar ids get their own section classes; any other known id gets a plain
                // web section.
                CdSectionWrapperId reuters2Id = CdSectionWrapperId.findById(id.getSectionId());
                if (reuters2Id != null ) {
                    BaseCdSectionWrapper section;
                    if (id.getSectionId().equals(CdSectionWrapperId.withR2Prefix("lasthot"))) {
                        section = new HotNewsWebAppSection(reuters2Id, m_sectionsContainer, this, details, R.layout.fund_description);
                    }
                    else if (id.getSectionId().equals(CdSectionWrapperId.withR2Prefix("news"))) {
                        section = new NewsWebAppSectionWrapper(reuters2Id, m_sectionsContainer, this, details, R.layout.fund_description);
                    }
                    else if (id.getSectionId().equals(CdSectionWrapperId.withR2Prefix("calendar"))) {
                        section = new CalendarSubscriptionSection(reuters2Id, m_sectionsContainer, this, details, R.layout.fund_description);
                    }
                    else {
                        section = new RestWebAppSectionView(reuters2Id, m_sectionsContainer, this, details, R.layout.fund_description);
                    }

                    addSection(section);
                }
                else {
                    MessageUtils.logWarning(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", id));
                }
            }
        }

        // save last orderSection List
        m_lastOrderedSectionList = orderedSectionIdsMap;
        m_xScroll.scrollTo(0, 0);
        if (scrollSuspended) m_xScroll.stopScroll(2L);
        // Runs after all sections exist, so the subscription sees the full set.
        getSubscription().bindSections(this);

    }

    private void addBondSections(ContractDescription2 details) {
        // The bond call/put/yield calculations are one web section.
        addSection(new RestWebAppSectionView(CdSectionWrapperId.bond_call_calcs, m_sectionsContainer, this, details, R.layout.fund_description));
    }

    /**
     * Partition sections are added only when the feature is on, and they are built from the
     * record's allocations.
     */
    private void addPartitionSections(ViewGroup sectionsContainer) {
        if (Control.getInstance().allowedFeatures().cymeRex()) {
            addPartitionSections(sectionsContainer, m_cdData.getRecord().partitions().allocations());
        }
    }

    private void addPartitionSections(ViewGroup sectionsContainer, List<portfolio.PortfolioPosition> allocations) {
        // Builds one PositionSection2 per allocation, keyed by allocation id, then restores
        // expanded state and record data for all partition sections.
        if (portfolio.PositionBook.hasAllocations(allocations)) {
            for (int i = 0; i < allocations.size(); i++) {
                PositionSection2 section = PositionSection2.createDefault(allocations.get(i).id(), sectionsContainer, this, m_cdData.getContractInfo());
                addPartitionSection(section);
            }
            restoreSections(m_partitionSections);
        }
    }

    private void addPartitionSection(PositionSection2 section) {
        m_partitionSections.put(section.id(), section);
    }

    /** The sections the screen shows (partition sections not included). */
    public java.util.Collection<BaseCdSectionWrapper> sections() {
        return m_sections.values();
    }

    /**
     * A section whose id is already present replaces the earlier one, and the map keeps the
     * earlier position for that key.
     */
    private void addSection(BaseCdSectionWrapper section) {
        m_sections.put(section.id(), section);
    }

    private boolean supportIntegratedChart() {
        return ChartTraderModel.isChartTraderAvailable(record());
    }

    private boolean showTradingViewChart() {
        return false;
    }

    /**
     * Runs once. It builds the state from the launch intent, picks the chart mode, records whether
     * the top activity is of this same class, and reads the partition to expand. Both
     * getSubscription and onCreateGuarded call it, so whichever runs first does the work.
     */
    private void initializeFromIntentIfNeeded() {
        if (m_cdData == null) {
            m_cdData = new ContractDetailsState(getIntent());
            m_chartTraderMode = supportIntegratedChart() && showTradingViewChart() ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader;
            m_launchedFromContractDetails = CoreUtils.areEqual(AppServices.topActivityClass(), ContractDetailsActivity2.class);
            m_initiallyExpandedPartitionId = getIntent().getExtras().getString("sab.gt.pportfolio.partition.id");
        }
    }

    /**
     * The chart shows on tablets in any orientation and on phones only in portrait, and only when
     * chart trader is available for the record.
     */
    private boolean showIntegratedChart() {
        return supportIntegratedChart() && (BaseUIUtil.isTablet(this) || inPortraitNow());
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    /**
     * Refreshes the screen from the latest record in this order: sec type restrictions,
     * performance section, partitions, ESG visibility, caption, price panel, exercise button,
     * Reuters sections, action buttons, futures and options buttons, chart, contract clarification
     * and forecast disclosure. The first run comes from ChartLayoutListener; later runs come from
     * record updates.
     */
    private void updateFromRecordUi() {
        m_cdData.setRestrictions(SecType.fromCode(m_cdData.getRecord().getSecType())); // to update secType

        Record record = m_cdData.getRecord();

        // When the asset type has performance details, a hidden performance section is loaded and
        // subscribed, and the performance quantity is updated on every pass.
        if (app.performance.PerformanceDetailsFragment.isAvailableFor(record.getAssetType())) {
            BaseCdSectionWrapper performanceSection = getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.getSectionId());
            if (performanceSection instanceof BaseWebViewCdSectionWrapper) {
                if (!((BaseWebViewCdSectionWrapper) performanceSection).isVisible()) {
                    ((BaseWebViewCdSectionWrapper) performanceSection).load();
                    m_subscription.ensurePerformanceDetails(this);
                }
            }
            m_subscription.updatePerformanceQty(record);
        }

        updatePartitionAllocations();

        JSONObject stockRating = record.stockRating();
        if (stockRating != null) {
            // The ESG section is shown once the record carries a stock rating.
            BaseCdSectionWrapper ratingSection = getSection(CdSectionWrapperId.esg.getSectionId());
            if (ratingSection != null) {
                if (!ratingSection.isShown()) {
                    ratingSection.setSectionVisible(true);
                }
            }
        }
        updateCaptionIfNeeded(m_cdData.getDisplayName());

        // The P&L mode is worked out from the record and its mark price before the panel is bound.
        int pnlMode = BaseUIUtil.pnlMode(record, record.markPrice(), false);
        m_pricePanel.bindRecord(record, pnlMode);

        if (control().allowedFeatures().optionExercise()) {
            // The exercise button follows PositionUtils.canExercise and is left untouched for
            // forecast records.
            if (!record.isForecast()) showOptionExerciseButton(PositionUtils.canExercise(record));
        }

        if (control().allowedFeatures().reuters2Sections()){
            showReuters2SectionsIfNeeded();
        }
        // refresh buttons panel
        m_extraLogic.showActions(showButtonsPanel() && app.shared.util.CdUtils.actionsAvailable(record));
        m_buttonsPanel.refresh();
        refreshFutOptButtons(record.futOptInfo(), m_cdData.getContractInfo().isSynthetic());

        // A record that restricts the chart destroys the chart and nulls the field. This pass and
        // all later ones then skip chart updates, and nothing here recreates the chart.
        if (m_chartAdapter != null) {
            Boolean limitedAccess = record.restrictChart();
            if (limitedAccess != null && limitedAccess) {
                logger().warning("got delayed restrictChart flag - hiding the chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.onRecordChanged(record);
        }

        // contract clarification
        final String clarification = record.clarification();
        // Clarification is handled only for non-empty text and contract types that support it.
        // When it can no longer be requested, it is hidden and pending work is retried.
        if (CoreUtils.isNotEmpty(clarification) && SecType.supportsClarification(record.contractType())) {
            // Acknowledged = the clarification cache marked it complete (canRequest is false then).
            if (ClarificationCache.getInstance().canRequest(clarification, ContractClarificationOrigin.CONTRACT)) {
                m_contractClarificationLogic.show(clarification, ContractClarificationOrigin.CONTRACT);
            }
            else {
                m_contractClarificationLogic.hide();
                m_contractClarificationLogic.retryPending();
            }
        }

        // The forecast disclosure is visible exactly when the record is a forecast.
        BaseUIUtil.setVisible(m_forecastTraderDisclosure, record.isForecast());
    }

    /**
     * Skips the update while the extra logic is not built yet. The synthetic flag feeds only the
     * options state.
     */
    private void refreshFutOptButtons(String futOptInfo, boolean synthetic) {
        if (m_extraLogic != null) {
            m_extraLogic.setFuturesState(app.shared.util.CdUtils.futuresState(futOptInfo));
            m_extraLogic.setOptionsState(app.shared.util.CdUtils.optionsState(futOptInfo, synthetic));
        }
    }

    /**
     * The last hot Reuters section goes first when its id is known, followed by the record's own
     * Reuters ids. Each id that exists as a web section loads and is subscribed; ids without a
     * built section are skipped.
     */
    private void showReuters2SectionsIfNeeded() {
        List recordSections = m_cdData.getRecord().reuters2Sections();
        List sections = new ArrayList<>();
        // "last hot" section always goes first
        CdSectionWrapperId lastHotId = CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("lasthot"));
        if (lastHotId != null) {
            sections.add(lastHotId);
        }
        if (MessageUtils.isNotEmpty(recordSections)) {
            sections.addAll(recordSections);
        }
        if (MessageUtils.isNotEmpty(sections)) {
            for (CdSectionWrapperId sectionId : (List<CdSectionWrapperId>) sections) {
                BaseCdSectionWrapper wrapper = m_sections.get(sectionId.getSectionId());
                if (wrapper instanceof RestWebAppSectionView) {
                    RestWebAppSectionView section = (RestWebAppSectionView) wrapper;
                    section.load();
                    m_subscription.subscribeRestApiSection(sectionId, section);
                }
            }
        }
    }

    /**
     * The exercise button is shown only when the buttons panel is shown as well.
     */
    private void showOptionExerciseButton(boolean visible) {
        m_extraLogic.showExerciseButton(showButtonsPanel() && visible);
    }

    private boolean showUnderlyingSection() {
        SecType secType = m_cdData.getRestrictions();
        // Allowed only for options, future options, warrants, structured products and futures, and
        // only when the sec type reports an underlying.
        return (secType == SecType.OPTION || secType == SecType.FUTURE_OPTION || secType == SecType.WARRANT || secType == SecType.STRUCTURED || secType == SecType.FUTURE) && secType.hasUnderlying();
    }

    public boolean showButtonsPanel() {
        return canTrade();
    }

    /**
     * Research needs the research feature and the lowest bit of the record's trading permissions;
     * when either is missing the result is false.
     */
    public boolean supportResearch() {
        if (control().allowedFeatures().research()) {
            final int tradingPermissions = m_cdData.getRecord().tradingPermissions();
            if ((tradingPermissions & 1) > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isComboLoaded() {
        return m_cdData.isComboLoaded();
    }

    /**
     * Static, so any record can be checked: the feature is on, the record has partitions, and its
     * sec type is stock.
     */
    public static boolean supportCymeRex(Record record) {
        return Control.getInstance().allowedFeatures().cymeRex() &&
                !record.partitions().isEmpty() &&
                SecType.fromKey(record.secType()) == SecType.STOCK;
    }

    private boolean canTrade() {
        return m_cdData.canTrade();
    }

    public static Client client() {
        return Client.instance();
    }

    public static Control control() {
        return Control.getInstance();
    }

    /**
     * Passes the sec type to the subscription, stores it in the sec type cache under the
     * contract's key, and then passes it to each section in order.
     */
    private void onSecTypeUpdated(SecType secType) {
        m_subscription.onRecordUpdated(secType);
        cache.SecTypeCache.store(getApplicationContext(), m_cdData.getContractInfo().key(), secType);
        for (BaseCdSectionWrapper s : m_sections.values()) {
            s.onSecTypeUpdated(secType);
        }
    }

    /**
     * Clears the subscription's sections, the section map and the section views, which leaves
     * initSections an empty container to fill.
     */
    private void removeAllSections() {
        getSubscription().clearSections();
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    /**
     * Regular sections are checked first and partition sections second, so an id present in both
     * resolves to the regular one.
     */
    public BaseCdSectionWrapper getSection(String sectionId) {
        BaseCdSectionWrapper result = m_sections.get(sectionId);
        if (result == null) {
            result = m_partitionSections.get(sectionId);
        }
        return  result;
    }

    public void restoreSections(final Map<String, ? extends BaseCdSectionWrapper> items) {
        restoreSectionsExpandedStatus(items);
        restoreRecordData(items);
    }

    private <T> T sectionWrapper(CdSectionWrapperId reuters2Id) {
        if (reuters2Id == null) {
            return null;
        }

        return (T) m_sections.get(reuters2Id.getSectionId());
    }

    /**
     * Expands each given section whose id is in either stored set, regular or partition. It only
     * expands, so sections not stored keep their current state. The values are copied into a list
     * before the loop runs.
     */
    private void restoreSectionsExpandedStatus(final Map<String, ? extends BaseCdSectionWrapper> items) {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            final Set<String> expandedSections = new HashSet<>();
            expandedSections.addAll(storage.expandedSections());
            expandedSections.addAll(storage.expandedPartitionSections());
            // iterate over a copy of the sections
            final ArrayList<? extends BaseCdSectionWrapper> copy = new ArrayList<>(items.values());
            for (BaseCdSectionWrapper s : copy) {
                String sustainId = s.id();
                for (String id : expandedSections) {
                    if (CoreUtils.stringsEqual(id, sustainId)) {
                        s.setExpanded(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes expanded state back into the stored sets: expanded ids are added and collapsed ones
     * removed. Partition ids are removed and then re-added, which moves them to the end of the
     * insertion-ordered set; regular ids keep their place. Both sets are then stored and layouts
     * saved. Nothing happens when there is no storage.
     */
    private void saveSections() {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            LinkedHashSet<String> expandedSections = storage.expandedSections();
            LinkedHashSet<String> expandedPartitionSections = storage.expandedPartitionSections();

            // add collapsed or expanded sections to storage
            for (BaseCdSectionWrapper s : m_sections.values()) {
                boolean expand = s.isExpanded();
                String id = s.id();
                if (expand) {
                    expandedSections.add(id);
                }
                else {
                    expandedSections.remove(id);
                }
            }

            // add collapsed or expanded partition sections to storage
            for (BaseCdSectionWrapper s : m_partitionSections.values()) {
                boolean expand = s.isExpanded();
                String id = s.id();
                if (expand) {
                    expandedPartitionSections.remove(id);
                    expandedPartitionSections.add(id);
                }
                else {
                    expandedPartitionSections.remove(id);
                }
            }

            // save
            storage.setExpandedPartitionSections(expandedPartitionSections);
            storage.setExpandedSections(expandedSections);
            storage.saveLayouts();
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstance) {
        super.onRestoreInstanceStateGuarded(savedInstance);

        for (BaseCdSectionWrapper s : m_sections.values()) {
            s.restoreState(savedInstance);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);

        for (BaseCdSectionWrapper s : m_sections.values()) {
            s.saveState(outState);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstance) {
        // increase cd open count
        if (savedInstance == null) {
            // Only fresh opens (no saved state) raise the counter, so a recreation with saved
            // state does not count again.
            int openCount = AppConfig.instance.getContractDetailsShownCounter();
            AppConfig.instance.setContractDetailsShownCounter(++openCount);
        }

        LOG.debug("onCreateGuarded()");
        getIntent().getExtras();
        initializeFromIntentIfNeeded();

        // leave trail
        MessageUtils.logDebug("Contract details open for: " + m_cdData.getContractInfo(), true);

        // Creates or reuses the subscription early, because initRecordListener and initSections
        // below read m_subscription directly.
        getSubscription();

        // Views are looked up after this call, and the order below matters: the body and chart
        // need the content view, and the price panel and watermark exist before the global layout
        // listener sizes the chart from them.
        m_contentView = inflate(R.layout.contract_details_2);
        setContentView(m_contentView);
        m_title = getTwsToolbar().getTitleView().findViewById(R.id.title);

        m_extraLogic = new extras.ExtraLogic(m_contentView, this);
        getTwsToolbar().getNavigationView().setOnClickListener((v) -> finish());
        updateCaptionIfNeeded(m_cdData.getDisplayName());

        // next/prev stocks feature
        app.contract.state.ContractSelectedParcelable[] contracts = app.shared.util.ContractUiUtils.getStoredContracts(getIntent().getExtras().getInt("sab.gt.intent.counter", Integer.MIN_VALUE));
        // The stored contract list is found through the intent counter, with MIN_VALUE used when
        // the intent has none; no list gives -1.
        int ctSize = contracts != null ? contracts.length : -1;
        initContractsNavigation(ctSize);

        // fill in the ui parts
        fillInBody();

        m_sectionsContainer = (ViewGroup) findViewById(R.id.sections_container);
        initChart();

        m_watermarkTxt = (TextView) findViewById(R.id.watermark_text);
        BaseUIUtil.setupWatermark(m_watermarkTxt);

        Record record = m_cdData.getRecord();
        m_pricePanelView = (TwsCollapsingLayout) findViewById(R.id.pricePanel);
        m_pricePanel = new ContractDetailsPricePanelModel(this, m_pricePanelView, m_cdData);
        View pricePanelContent = m_pricePanelView.findViewById(R.id.source);
        // A layout change of the price panel resizes the chart only when the content height
        // changed, for example from 300 to 420 px. Layouts at the same height are ignored.
        pricePanelContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight =  pricePanelContent.getHeight();
                if (newHeight != m_lastPricePanelHeight) {
                    updateChartSize();
                    m_lastPricePanelHeight = newHeight;
                }
            }

        });

        SecType secType = m_cdData.getRestrictions();
        // Sec types without extras hide that area.
        if (!SecType.supportsExtras(secType)) {
            m_extraLogic.hideExtras();
        }

        initRecordListener();
        // One-shot listener: ChartLayoutListener removes itself and runs the first chart sizing
        // and UI pass.
        m_contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ChartLayoutListener());
        showOptionExerciseButton(PositionUtils.canExercise(record));
        initSections(m_cdData.getContractInfo());

        // A known sec type is passed to the subscription, the cache and the sections right away;
        // an unknown one is skipped here.
        if (!SecType.isUnknown(secType)) {
            onSecTypeUpdated(secType);
        }

        // After recreation the order sheet fragment may still exist, so it is filled again from
        // the order kept in the subscription.
        ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet)getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        app.orders.ui.OrderRow order = m_subscription.getOrdersModel();
        if (sheet != null && order != null) {
            initSheetFromOrder(order, sheet);
        }

        m_contractClarificationLogic = new app.contract.clarification.ContractClarificationUILogic(
                m_contentView,
                R.id.cd_contract_clarification_container,
                false,
                true,
                null,
                true);

        // The close-side sheet's result closes the puts side of the combo when its flag is true
        // and the other side otherwise, through the subscription.
        getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this, (c, b) -> {
            boolean isPuts = b.getBoolean("CloseSideBottomSheet.IS_PUTS");
            closeComboSide(isPuts);
        });

        m_forecastTraderDisclosure = m_contentView.requireViewById(R.id.forecast_trader_disclosure);
        app.shared.util.ContractUiUtils.setupHelpLink(m_forecastTraderDisclosure);
    }

    // activity config

    @Override
    public List<PageConfigContext> configItemsList() {
        // Items in order: Buy, Sell, Enable Trading, Fund Account, Close Position, a separator, a
        // chart item when the chart is shown, Customize Page, and Try New Interface when next-gen
        // is allowed. Enable Trading and Fund Account run the same permission request;
        // onPrepareDialog decides which of them is enabled.
        List<PageConfigContext> configList = new ArrayList<>();
        configList.add(new PageConfigContext(AndroidResources.getString(R.string.BUY), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', false, null), null, "Buy"));
        configList.add(new PageConfigContext(AndroidResources.getString(R.string.SELL), PageConfigContext.PageConfigType.ACTION, () -> createOrder('S', false, null), null, "Sell"));

        Runnable togglePermissionsRunnable = () -> {
            app.activity.contractdetails.TradingPermissions.requestTradingPermission(record(), this);
        };
        configList.add(new PageConfigContext(AndroidResources.getString(R.string.ENABLE_TRADING),PageConfigContext.PageConfigType.ACTION, togglePermissionsRunnable, null,"EnableTrading"));
        configList.add(new PageConfigContext(AndroidResources.getString(R.string.FUND_ACCOUNT), PageConfigContext.PageConfigType.ACTION, togglePermissionsRunnable, null, "FundAccount"));
        // True unless the record is a forecast and closing forecast positions is not allowed. The
        // value is passed to the Close Position item as a flag.
        boolean closingDsbl = !m_cdData.getRecord().isForecast() || Control.getInstance().allowedFeatures().forecastClosePosition();
        configList.add(new PageConfigContext(AndroidResources.getString(R.string.CLOSE_POSITION), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', true, null), null, closingDsbl, "ClosePosition"));
        configList.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));

        if (showIntegratedChart()) {
            if (showTradingViewChart()) {
                configList.add(new PageConfigContext(AndroidResources.getString(R.string.FULL_SCREEN_CHART), PageConfigContext.PageConfigType.ACTION, () -> showFullScreenChart(), null, "FullScreenChart"));
            }
            else {
                configList.add(new PageConfigContext(AndroidResources.getString(R.string.CHART_SETTINGS_2), PageConfigContext.PageConfigType.ACTION, () -> showDialog(40), null, "ChartSettings"));
            }
        }

        configList.add(new PageConfigContext(AndroidResources.getString(R.string.CUSTOMIZE_PAGE), PageConfigContext.PageConfigType.ACTION, () -> openSectionsEditor(), null, "Sections"));
        if (control.Control.getInstance().allowedFeatures().nextGenQuoteDetails()) {
            configList.add(new PageConfigContext(AndroidResources.getString(R.string.TRY_NEW_INTERFACE), PageConfigContext.PageConfigType.ACTION, () -> tryNewMode(), null, "TryNewMode", false, true));
        }
        return configList;
    }

    /**
     * Turns classic mode off in both the app config and the control settings before opening the
     * next-gen screen, which then finishes this one.
     */
    private void tryNewMode() {
        // show QD nextgen
        AppConfig.instance.setClassicQuoteDetails(false);
        Control.getInstance().quoteDetailsSettings().setClassic(false);
        openNextGenContractDetails();
    }

    private void openSectionsEditor() {
        Intent i = new Intent(this, CdSectionEditorActivity.class);
        startActivity(i);
    }

    @Override
    public void onResumeGuarded() {
        LOG.debug("onResumeGuarded()");

        // Dialog 105 is shown on the first resume ever, with the flag set before showing it. From
        // then on, only the snackbar check runs.
        if (!AppConfig.instance.feedbackDialogShown()) {
            AppConfig.instance.setFeedbackDialogShown(true);
            showDialog(105);
        }
        else {
            showNextGenQDSnackbar();
        }

        boolean sectionsUnchanged = false;
        // Sections are rebuilt when the stored order or flags differ from the map kept by
        // initSections: the sizes must match, and each position must have the same id and flag.
        // Example: stored [news true, esg false] against kept [news true, esg true] differs at the
        // second position, so the sections are rebuilt and the subscription resubscribes after
        // super.onResumeGuarded.
        Map<CdSectionWrapperId, Boolean> orderedSectionIdsMap = getOrderedSectionIdsListFromStorage();
        List<CdSectionWrapperId> sectionList = new ArrayList<>(orderedSectionIdsMap.keySet());
        // With no kept map, the sections are built and counted as unchanged, so no resubscribe
        // follows.
        if (m_lastOrderedSectionList == null) {
            refreshSections();
            sectionsUnchanged = true;
        }
        else {
            List<CdSectionWrapperId> lastOrderSectionKeys = new ArrayList<>(m_lastOrderedSectionList.keySet());
            if (lastOrderSectionKeys.size() == sectionList.size()) {
                sectionsUnchanged = true;
                for (int i = 0; i < sectionList.size(); i++) {
                    CdSectionWrapperId cdCurrentSection = sectionList.get(i);
                    CdSectionWrapperId cdLastSection = lastOrderSectionKeys.get(i);
                    if (!CoreUtils.stringsEqual(cdCurrentSection.getSectionId(), cdLastSection.getSectionId())
                                    || !CoreUtils.areEqual(orderedSectionIdsMap.get(cdCurrentSection), m_lastOrderedSectionList.get(cdLastSection))) {
                        sectionsUnchanged = false;
                        break;
                    }
                }
            }
            if (!sectionsUnchanged) {
                refreshSections();
            }
        }

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onResume();
        }

        // Expanded state is restored before the base resume, and record data after it.
        restoreSectionsExpandedStatus(m_sections);

        super.onResumeGuarded();

        if (!sectionsUnchanged) {
            getSubscription().resubscribe();
        }

        restoreRecordData(m_sections);

        startListenScroll();

        applyConfigIconVisibility();

        if (m_chartAdapter != null) {
            // A changed larger-charts setting resizes the chart, but only after the first layout
            // pass has produced real sizes.
            if (m_globalLayoutListenerCalled && m_lastLargerChartSetting != AppConfig.instance.getLargerCharts()) {
                updateChartSize();
            }
            // The chart trader starts over: its order line drags reset, the trader off.
            ChartTraderModel traderModel = getSubscription().getSection().getChartModel();
            traderModel.resetOrderLines();
            traderModel.setChartTraderEnabled(false);

            // Chart state comes from the bundle held by the subscription's chart section, the same
            // bundle onPause saves into.
            Bundle chartState = getSubscription().getSection().getSavedState();
            m_chartAdapter.restoreState(chartState);
            m_chartAdapter.setPaused(false);
        }
        final Record record = m_cdData.getRecord();
        m_pricePanel.setOnSourceClickListener((view) -> {
            BaseUIUtil.openExchangeInfo(this, record.exchangeInfo());
        });
        // The chart is sized against the price panel (defChartHeight), so a flip of the panel's
        // state resizes it; onPause clears the listener again.
        m_pricePanel.setListener(new PricePanelViewModel.Listener() {
            @Override
            public void onExpandedChanged(PricePanelViewModel panel, boolean expanded) {
                updateChartSize();
            }

            @Override
            public void onScrollableChanged(PricePanelViewModel panel, boolean scrollable) {
                updateChartSize();
            }
        });

        // When next-gen is forced, this screen opens the next-gen screen and finishes; the
        // sections below still get onResume.
        boolean callActivity =  Control.getInstance().allowedFeatures().forceNextGenQuoteDetails();
        if (callActivity) {
            openNextGenContractDetails();
        }
        for (BaseCdSectionWrapper s : m_sections.values()) {
            s.onResume();
        }
    }

    /**
     * Copies all extras from this intent to the next-gen screen's class and finishes this screen.
     */
    private void openNextGenContractDetails() {
        Intent callContractDetailsIntent = new Intent(TwsApp.instance(), AppServices.contractDetails().activityClass());
        callContractDetailsIntent.putExtras(getIntent());
        startActivity(callContractDetailsIntent);
        finish();
    }

    /**
     * Returns the stored section map when storage exists and the map is not empty, and the default
     * checked sections otherwise.
     */
    private Map<CdSectionWrapperId, Boolean> getOrderedSectionIdsListFromStorage() {
        PersistentSettingsApi storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            Map<CdSectionWrapperId, Boolean> orderedSectionIdMap = storage.getSectionMap();
            if (!CoreUtils.isEmptyMap(orderedSectionIdMap)) {
                return orderedSectionIdMap;
            }
        }

        return CdSectionWrapperId.getCheckedSections();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (MessageUtils.isNullOrEmpty(configItemsList())) return false;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Pending clarification work is retried before the base class tears down.
     */
    @Override
    public void onDestroyGuarded() {
        m_contractClarificationLogic.retryPending();
        super.onDestroyGuarded();
    }

    /**
     * After the base class, each section, each partition section and the chart are torn down. The
     * shared chart flag is set back on unless the activity is recreating, which undoes what
     * showFullScreenChart set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BaseCdSectionWrapper sec : m_sections.values()) {
            sec.destroy();
        }
        m_sections.clear();
        for (PositionSection2 sec : m_partitionSections.values()) {
            sec.destroy();
        }
        m_partitionSections.clear();
        if (m_chartAdapter != null)
        {
            m_chartAdapter.destroy();
            if (!states().isRecreating()) {
                ChartAdapter.setShared(true);
            }
        }
    }

    public void startListenScroll() {
        if (m_xScroll != null) {
            m_xScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Only vertical scroll changes made while the buttons panel is shown move the
                    // floating button.
                    if (oldScrollY != scrollY && m_buttonsPanel.isShown()) {
                        m_fabAnimation.onScroll(false, scrollY);
                    }
                }
            });
        }
    }

    /**
     * Saves expanded sections first. It then detaches the price panel listeners set in
     * onResumeGuarded, so panel changes do not resize the chart while paused. After the base
     * pause, it saves the chart state into the subscription's bundle.
     */
    @Override
    public void onPause() {
        saveSections();

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }

        if (m_pricePanel != null) {
            m_pricePanel.setListener(null);
            m_pricePanel.setOnSourceClickListener(null);
        }

        super.onPause();

        if (m_chartAdapter != null) {
            Bundle chartState = getSubscription().getSection().getSavedState();
            m_chartAdapter.saveState(chartState);
        }
    }

    /**
     * When a section changed size and reports a scroll offset, the view scrolls just enough to
     * show that many pixels below the section top above the buttons panel. Example: section top
     * 1500, visible bottom 1800 minus a 200 px panel gives 1600; an offset of 300 gives 1300, so
     * diff is 200 and the view scrolls by 200. A diff of zero or less leaves the scroll alone.
     */
    @Override
    public void onStateChangeFinished(String done, BaseCdSectionWrapper section, boolean sizeChanged) {
        if (sizeChanged) {
            int yDiff = section.scrollOffset();
            if (yDiff != 0) {
                Rect sectionRect = new Rect();
                Rect scrollRect = new Rect();
                section.view().getGlobalVisibleRect(sectionRect);
                m_xScroll.getGlobalVisibleRect(scrollRect);
                if (m_buttonsPanel.isShown()) {
                    scrollRect.bottom -= m_buttonsPanel.view().getHeight();
                }
                int diff = sectionRect.top - (scrollRect.bottom - yDiff);
                if (diff > 0) {
                    m_xScroll.scrollBy(0, diff);
                }
            }
        }
        if (m_programScrollDisabled) {
            m_xScroll.stopScroll(2L);
        }
    }

    /**
     * Lifts scroll bit 2 for the duration of a section state change so onStateChangeFinished can
     * scroll, and remembers whether the bit was set.
     */
    @Override
    public void onStateChangeStarted(String toChange, BaseCdSectionWrapper section, boolean sizeChanged) {
        m_programScrollDisabled = m_xScroll.isScrollBitSet(2L);
        if (m_programScrollDisabled) {
            m_xScroll.allowScroll(2L);
        }
    }

    /**
     * Rebuilds all sections from the contract info; onResumeGuarded calls it when the stored
     * sections changed.
     */
    private void refreshSections() {
        removeAllSections();
        initSections(m_cdData.getContractInfo());
    }

    /**
     * The title changes only for a non-empty value that differs from the current text. The IBot
     * section title is set on every call, even for null.
     */
    private void updateCaptionIfNeeded(CharSequence value) {
        if (m_title != null && CoreUtils.isNotEmpty(value) && !CoreUtils.areEqual(m_title.getText(), value)) {
            m_title.setText(BaseUIUtil.formatTitle(value));
        }

        if (m_askIbotSection != null) {
            m_askIbotSection.setTitle(value != null ? value.toString() : null);
        }
    }

    @Override
    public CharSequence headerTitle() {
        // The contract's display name (from its details, else the launch quote symbol), as the caption shows it.
        return m_cdData.getDisplayName();
    }

    public void closeComboSide(boolean isPuts) {
        getSubscription().closeComboPart(isPuts);
    }

    public void openLegsWatchList() {
        startActivity(ComboLegsQuotesActivity.createStartIntent(this, m_cdData));
    }

    /** rows: the orders table's rows; the order rows among them update the open order sheet. */
    public void updateOrderBottomSheetIfNeeded(List<?> rows) {
        ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        app.orders.ui.OrderRow shownOrder = m_subscription.getOrdersModel();
        // Every order row whose id equals the shown order's id updates the sheet; rows of other
        // types are skipped.
        if (sheet != null && shownOrder != null && rows != null) {
            for (Object row : rows) {
                if (row instanceof app.orders.ui.OrderRow
                        && CoreUtils.areEqual(((app.orders.ui.OrderRow) row).orderId(), shownOrder.orderId())) {
                    sheet.updateOrder((app.orders.ui.OrderRow) row);
                }
            }
        }
    }

    /**
     * Keeps partition sections in step with the record's allocations. A change in count rebuilds
     * them all; each section is then matched to an allocation by id and bound to it. The partition
     * from the launch intent is expanded the first time it is found. When partitions are no longer
     * supported, all partition sections are removed. Nothing happens before the partitions
     * container exists.
     */
    @Override
    public void updatePartitionAllocations() {
        if (m_partitionSectionsContainer != null) {
            if (supportCymeRex(record())) {
                Record record = m_cdData.getRecord();
                final portfolio.PositionBook partitions = record.partitions();
                if (partitions != null) {
                    List<portfolio.PortfolioPosition> allocations = partitions.allocations();
                    // Only the counts are compared here. With equal counts but different ids, a
                    // section finds no allocation and the branch below logs both id lists.
                    if (m_partitionSections.size() != allocations.size()) {
                        m_partitionSectionsContainer.removeAllViews();
                        m_partitionSections.clear();
                        addPartitionSections(m_partitionSectionsContainer, allocations);
                    }

                    BaseCdSectionWrapper sectionToExpand = null;
                    for (PositionSection2 section : m_partitionSections.values()) {
                        portfolio.PortfolioPosition partitionAllocation = findPartitionAllocationById(allocations, section.id());
                        if (partitionAllocation != null) {
                            PositionSection2.setPosition(section, partitionAllocation);
                            section.bindRecord(record, partitionAllocation);
                            if (m_initiallyExpandedPartitionId != null && partitionAllocation.id().equals(m_initiallyExpandedPartitionId)) {
                                m_initiallyExpandedPartitionId = null;
                                sectionToExpand = section;
                            }
                        }
                        else {
                            MessageUtils.logError("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. m_partitionSections size = " +
                                    m_partitionSections.size() + " allocations size = " + allocations.size());
                            StringBuilder wViews = new StringBuilder();
                            wViews.append("Wrapper ids is: ");
                            StringBuilder pViews = new StringBuilder();
                            pViews.append("Allocation ids is: ");
                            for (PositionSection2 ws : m_partitionSections.values()) {
                                wViews.append(ws.id());
                                wViews.append(", ");
                            }

                            for (portfolio.PortfolioPosition pa : allocations) {
                                pViews.append(pa.id());
                                pViews.append(", ");
                            }
                            MessageUtils.logError("ContractDetailsActivity2.updatePartitionAllocations " + wViews);
                            MessageUtils.logError("ContractDetailsActivity2.updatePartitionAllocations " + pViews);
                        }
                    }
                    if (sectionToExpand != null) {
                        sectionToExpand.setExpanded(true);
                    }
                }
            }
            else {
                m_partitionSectionsContainer.removeAllViews();
                m_partitionSections.clear();
            }
        }
    }


    private portfolio.PortfolioPosition findPartitionAllocationById(List<portfolio.PortfolioPosition> allocations, String allocationId) {
        for (portfolio.PortfolioPosition a : allocations) {
            if (CoreUtils.stringsEqual(a.id(), allocationId)) return a;
        }
        return null;
    }

    /**
     * Runs on the first global layout only. It removes itself before anything else, so later
     * layouts do not resize the chart through it. It then sizes the chart, tells the chart
     * subscription that layout is ready, marks the first layout as done and runs the first UI
     * refresh.
     */
    public class ChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            LOG.debug("onGlobalLayout");
            ViewTreeObserver observer = m_contentView.getViewTreeObserver();
            observer.removeGlobalOnLayoutListener(this);
            updateChartSize();
            if (m_chartAdapter != null) {
                ChartSubscription sbc = m_subscription.getSection();
                sbc.onLayoutReady();
            }
            m_globalLayoutListenerCalled = true;
            updateFromRecordUi();
        }
    }

    /**
     * Finds the current contract in the stored list by its conid and exchange key and opens its
     * neighbour, wrapping at both ends. With 5 contracts, step -1 from index 0 gives (0-1+5)%5 =
     * 4, and step 1 from index 4 gives 0. This screen finishes once the new one is started. If the
     * current contract is not in the list, nothing opens.
     */
    private void onNextPrevContract(int step) {
        LOG.debug("onNextPrevContract(delta=" + step + ")");
        if (m_nextPrevClicked) {
            return;// ignore the click
        }
        m_nextPrevClicked = true;

        app.contract.state.ContractSelectedParcelable[] contracts = app.shared.util.ContractUiUtils.getStoredContracts(getIntent().getExtras().getInt("sab.gt.intent.counter", Integer.MIN_VALUE));
        if (contracts != null) {
            int ctSize = contracts.length;
            for (int i = 0; i < ctSize; i++) {
                if (contracts[i].contract().conidEx().equals(m_cdData.getLaunchArgs().contract().conidEx())) {
                    int nextCtIndex = (i + step + ctSize) % ctSize;
                    Intent intent = new Intent(this, AppServices.contractDetails().activityClass());
                    intent.putExtra("sab.gt.contractdetails.data", contracts[nextCtIndex]);
                    // A fresh counter keys the list stored again for the new screen's intent.
                    int counter = IntentCounter.next();
                    app.shared.util.ContractUiUtils.setMarginState(counter, contracts);
                    intent.putExtra("sab.gt.intent.counter", counter);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    public void onStoragePermissionsChanged(boolean success) {
        for (BaseCdSectionWrapper section : m_sections.values()) {
            if (section instanceof RestWebAppSectionView) {
                // With storage access granted the web sections load again (their downloads need it).
                ((RestWebAppSectionView) section).reloadWebApp(success);
            }
        }
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void exportToCalendar(String date, String description, long instId) {
        calendar.CalendarExport.export(date, description, instId, this);
    }

    @Override
    public void addTickerToWatchlist() {
        AddToWatchlistsBottomSheetDialogFragment.Companion.show(m_cdData.getLaunchArgs().contract(), getSupportFragmentManager(), m_floatingButton);
    }

    /**
     * Returns the section's web view wrapper only for web view sections. Any other type or an
     * unknown id is logged and gives null.
     */
    @Override
    public app.performance.PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
        BaseCdSectionWrapper ws = m_sections.get(sectionId);
        if (ws instanceof BaseWebViewCdSectionWrapper) {
            BaseWebViewCdSectionWrapper sws = (BaseWebViewCdSectionWrapper) ws;
            return sws.webViewWrapper();
        }
        else {
            MessageUtils.logError("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
            return null;
        }
    }

    /**
     * Maps a web command's screen type to the performance or fund section wrapper; other types are
     * logged and give null.
     */
    public app.performance.PerformanceDetailsWebViewWrapper webViewWrapper(WebDrivenCommand.Type screenType) {
        switch (screenType) {
            case PERF:
                return getPerformanceDetailsWebViewWrapper();
            case MFUNDS:
                return getFundDescriptionWebViewWrapper();
            default:
                LOG.err("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + screenType);
                return null;
        }
    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    private app.performance.PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
        BaseCdSectionWrapper fundDescriptionSection = getSection(CdSectionWrapperId.FUND.getSectionId());
        if (fundDescriptionSection != null) {
            return ((BaseWebViewCdSectionWrapper) fundDescriptionSection).webViewWrapper();
        }
        return null;
    }

    private app.performance.PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
        BaseCdSectionWrapper performanceDetailsSection = getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.getSectionId());
        if (performanceDetailsSection != null) {
            return ((BaseWebViewCdSectionWrapper) performanceDetailsSection).webViewWrapper();
        }
        return null;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    /** The chart of the screen (ChartSubscription.Callback), null while no chart is shown. */
    @Override
    public ChartView chartView() {
        ChartAdapter adapter = m_chartAdapter;
        return adapter != null ? adapter.getChartView() : null;
    }

    @Override
    public SectionStateListener eventListener() {
        return this;
    }

    @Override
    public void createOrder(char direction, boolean closeOrder, portfolio.PortfolioPosition allocation) {
        // The order ticket gets the record, the optional partition allocation, the launch
        // arguments, the direction and the close flag.
        app.activity.contractdetails.ContractDetailsActUtils.openOrderTicket(this, m_cdData.getRecord(), allocation, m_cdData.getLaunchArgs(), direction, closeOrder);
    }

    @Override
    public void exitStrategy(String priceProvider) {
        app.activity.contractdetails.ContractDetailsActUtils.openExitStrategy(this, m_cdData.getRecord(), m_cdData.getLaunchArgs(), priceProvider);
    }

    /**
     * The paint target is the TradingView fragment's callback once that fragment has been
     * attached, and otherwise the native chart adapter, which may be null.
     */
    @Override
    public ChartTarget getChartPaintCallback() {
        return m_tradingViewChartFragment == null ? m_chartAdapter : m_tradingViewChartFragment.getChartPaintCallback();
    }

    public double getPosition() {
        return BaseUIUtil.positionValue(m_cdData.getRecord().position());
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return (view) -> inlineSearch();
    }

    private void inlineSearch() {
        String[] allowedSecTypes = {SecType.INDEX.toString()};
        startActivity(app.shared.util.SelectContractIntents.inlineSearchIntent(this,
                allowedSecTypes,
                null,
                // Company search in the shown contract's own sec type.
                m_cdData.getRecord().secType(),
                OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
    }

    @Override
    public void childNavigation(boolean isChildOrders) {
        // As the impact screen: a child screen opening keeps the record's subscription for the
        // return (the next unsubscribe is handed the pending refresh).
        getSubscription().setRefreshPending(isChildOrders);
    }

    public void startRoRwSwitch() {

    }

    public void tvChartInitialized() {
    }

    /**
     * Links attached fragments to this screen's subscription once the state and record exist. A
     * P&L sheet reuses a subscription already registered under its key, or registers its own. A
     * TradingView chart fragment gets the chart section and is kept for getChartPaintCallback.
     * Fragments attached before m_cdData exists are not linked here.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (m_cdData != null && m_cdData.getRecord() != null) {
            if (fragment instanceof PnLComputationBottomSheetFragment) {
                PnLComputationBottomSheetFragment pnlFragment = (PnLComputationBottomSheetFragment) fragment;
                BaseSubscription subscription = getSubscription();
                BaseSubscription existing = subscription.findSubscription(pnlFragment.subscriptionKey());
                if (existing == null) {
                    subscription.addSubscription(pnlFragment.getSubscription());
                }
                else {
                    pnlFragment.subscription((PnLComputationSubscription) existing);
                }
            }
            else if (fragment instanceof TradingViewChartWebAppFragment) {
                TradingViewChartWebAppFragment chartFragment = (TradingViewChartWebAppFragment) fragment;
                chartFragment.setChartSubscription(getSubscription().getSection());
                m_tradingViewChartFragment = chartFragment;
            }
        }
    }

    /**
     * Null until initSections has built the related positions section.
     */
    public RelatedPositionsHeaderRow getRelatedPositionsTableModelAdapter() {
        return m_relatedPositionsSection == null ? null : m_relatedPositionsSection.getPositionsAdapter();
    }

    public void openOrderEditActivity(Order order) {
    }

    /**
     * Binding sets the adapter and reloads the controller; unbindTable releases it.
     */
    @Override
    public void bindTable(ListView table, TableController tableModelAdapter) {
        table.setAdapter((BaseTableAdapter) tableModelAdapter);
        tableModelAdapter.reload();
    }

    @Override
    public void unbindTable(TableController tableModelAdapter) {
        tableModelAdapter.release();
    }

    public app.records.RecordListener recordListenable() {
        return m_recordListenable;
    }

    /**
     * The current record held by the state, so m_cdData must already be initialized.
     */
    @Override
    public Record record() {
        return m_cdData.getRecord();
    }
}
