/*
 * Shows a chart screen whose data all comes from the shared PdfManager singleton. onCreateGuarded
 * links the chart view and its overlay, builds two ForecastPanel rows and sends every user edit on
 * the chart to the subscription. On resume, when PdfManager holds strategy data, update runs 100
 * ms later: it fills the market and custom forecast values, reloads the chart, refreshes the
 * overlay bitmap and sets the title. The lazily found or created subscription decides whether back
 * needs confirming and whether Next may open the strategies screen.
 */
package sab.gt.activity.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.client.SubscriptionManager;

import control.Control;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pdf.PdfChartUserChanges;

import app.pdf.PdfMarketData;

import app.activity.base.BaseActivity;
import pdf.chart.PdfChartOverlay;
import pdf.chart.PdfChartSubscription;
import pdf.chart.PdfContractMenuHelper;
import pdf.chart.PdfManager;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.compat.AndroidResources;

import utils.MessageUtils;

/**
 * Displays PDF Chart
 */
@Deprecated
public class PdfChartActivity extends BaseActivity<PdfChartSubscription> {
    /**
     * Set only by getSubscription; the static getSubscriptionOf reads the field directly, so it
     * returns null until getSubscription has run, which onCreateGuarded does before registering
     * any listener.
     */
    private PdfChartSubscription m_subscription;
    private PdfContractMenuHelper m_configLogic;
    private PdfChartView m_chartView;
    private PdfChartOverlay m_chartOverlay;
    /**
     * Expiry passed by the launching intent under "sab.gt.intent.expiry"; null when the extra is
     * absent, and returned unchanged by expiry().
     */
    private String m_expiry;
    /**
     * The market panel shows the Sharpe ratio and probability of profit; the custom panel shows
     * probability of max loss and maximum loss, falling back to the market values.
     */
    private ForecastPanel m_mktForecast, m_customForecast;

    @Override
    public PdfChartSubscription getSubscription() {
        // A subscription returned by locateSubscription wins over a new one keyed by
        // createSubscriptionKey; either way the result is cached, so later calls return the same
        // instance.
        if ( m_subscription == null) {
            PdfChartSubscription locatedSubscription = locateSubscription();
            if ( locatedSubscription != null) {
                m_subscription = locatedSubscription;
            } else {
                m_subscription  = new PdfChartSubscription( this, createSubscriptionKey());
            }
        }

        return m_subscription;
    }

    public static PdfChartView getChartView(PdfChartActivity activity) {
        return activity.m_chartView;
    }

    public static PdfChartSubscription getSubscriptionOf(PdfChartActivity activity) {
        return activity.m_subscription;
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        m_expiry = getIntent().getStringExtra( "sab.gt.intent.expiry");

        // Called only for its side effect of filling m_subscription.
        getSubscription();

        View root = BaseUIUtil.wrapViews( this, R.layout.pdf_chart, Control.isDemoMode(),
                new PdfChartOverlay( this));
        setContentView( root);
        root.setBackgroundColor( getResources().getColor( sab.gt.app.R.color.BLACK));

        ((Button) findViewById( R.id.header_to_left_of_label)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });

        ((Button) findViewById( R.id.header_to_right_of_label)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) { onNext(); }
        });

        m_chartView = (PdfChartView) findViewById( R.id.pdf_chart_area);
        m_chartOverlay = (PdfChartOverlay) findViewById( R.id.pdf_chart_overlay);
        // The overlay receives the chart and is also registered as the chart's listener; both
        // links are set before any data is loaded.
        m_chartOverlay.setChart( m_chartView);
        m_chartView.setChartListener( m_chartOverlay);

        m_mktForecast = new ForecastPanel(this, R.id.mkt_forecast, R.string.MARKET_FORECAST);
        m_customForecast = new ForecastPanel(this, R.id.custom_forecast, R.string.CUSTOM_FORECAST);
        // Starts with the label visible and the forecast area hidden; onResumeGuarded and update
        // decide the real visibility once data is known.
        showForecast( false);

        updateLegend();

        ((PdfChartView) findViewById( R.id.pdf_chart_area)).setChangeListener( new PdfChartView.ChangeListener() {
            @Override
            public void onChanged(PdfChartUserChanges changes) {
                getSubscriptionOf( PdfChartActivity.this).applyChanges( changes);
            }
        });

        m_configLogic = new PdfContractMenuHelper( this, R.id.options);
    }

    /**
     * The label and the forecast area are shown alternately, and INVISIBLE keeps their layout
     * space. The overlay is anchored to the custom forecast panel only while forecasts are shown;
     * otherwise its anchor is null.
     */
    private void showForecast(boolean show) {
        findViewById( R.id.forecast_label).setVisibility( show ? View.INVISIBLE : View.VISIBLE);

        findViewById( R.id.pdf_forecast).setVisibility( show ? View.VISIBLE : View.INVISIBLE);

        View customForecast = findViewById( R.id.custom_forecast);
        m_chartOverlay.setAnchor( show ? customForecast : null);
    }

    @Override
    public boolean allowShowNavMenu() {
        return ! Control.isDemoMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the menu helper does not handle fall through to the base class.
        return m_configLogic.handleMenuItem(item) ? true : super.onOptionsItemSelected( item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.pdfChartKey;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        PdfMarketData chartData = PdfManager.getInstance().getStrategy();

        MessageUtils.logDebug( "PdfChartActivity.onResumeGuarded() chartData=" + chartData);

        // Visibility is set at once. The full update is posted 100 ms later on a Handler bound to
        // this thread, and nothing is scheduled when no strategy is loaded.
        showForecast( chartData != null);

        if (chartData != null) {
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }, 100);
        }
    }

    /**
     * Either branch sets forecast visibility and values, then updateLegend runs. Example:
     * probMaxLoss null, maximumLoss 0.25, Sharpe ratio 1.5. showCustom is true, and the custom
     * panel gets the market price, so it shows "1.50" and "25.00%". If both custom values are
     * null, the area is hidden and the custom panel repeats the market values.
     */
    public void update() {
        PdfManager pdfManager = PdfManager.getInstance();
        PdfMarketData chartData = pdfManager.getStrategy();
        boolean chartLoading = pdfManager.isLoading();

        MessageUtils.logDebug( "PdfChartActivity.update() chartLoading=" + chartLoading + "; chartData=" + chartData);

        if( chartData != null) {
            Double mktPrice = chartData.getSharpeRatio();
            Double mktPercent = chartData.getProbabilityOfProfit();
            m_mktForecast.setValues( mktPrice, mktPercent);

            Double customPrice = chartData.getProbMaxLoss();
            Double customPercent = chartData.getMaximumLoss();
            boolean showCustom = customPrice != null || customPercent != null;
            showForecast( showCustom);

            // fall back to the market values for any missing custom value
            if( customPrice == null) {
                customPrice = mktPrice;
            }
            if( customPercent == null) {
                customPercent = mktPercent;
            }
            m_customForecast.setValues( customPrice, customPercent);

            m_chartView.loadChartData();
            m_chartOverlay.refreshBitmap();
        } else {
            // With no data, the loading state is drawn only while PdfManager reports loading. The
            // panels are reset to 0.00 and 0.00% and hidden in every case.
            if( chartLoading) {
                m_chartView.showLoading();
                m_chartOverlay.refreshBitmap();
            }

            m_customForecast.setValues( 0., 0.);
            m_mktForecast.setValues(0., 0.);
            showForecast(false);
        }

        updateLegend();
    }

    /**
     * The title is the PRICE_ON string filled with the manager's contract id and selected name; it
     * is blank when there is no strategy.
     */
    public void updateLegend() {
        PdfManager pdfManager = PdfManager.getInstance();
        PdfMarketData selected = pdfManager.getStrategy();

        if( selected != null) {
            String priceOnExp = AndroidResources.getFormattedString( R.string.PRICE_ON,
                    pdfManager.getContractId(),
                    pdfManager.getSelectedName());
                m_chartView.setChartTitle( priceOnExp);
        } else {
            m_chartView.setChartTitle( "");
        }
    }

    @Override
    public void onBackPressed() {
        // When showConfirmBackDlgIfNeeded returns false, the activity finishes at once. When it
        // returns true, finishing is left to a later call of backConfirmed.
        if ( ! getSubscription().showConfirmBackDlgIfNeeded()) {
            backConfirmed();
        }
    }

    public void backConfirmed() {
        MessageUtils.logInfo( "back confirmed - finish");
        finish();
    }

    public void onNext() {
        // The strategies screen opens only when the subscription's checkStrategy passes; otherwise
        // Next does nothing here.
        if( getSubscription().checkStrategy()) {
            Intent intent = new Intent(this, PdfStrategiesActivity.class);
            startActivity(intent);
        }
    }

    public void onError() {
        m_chartView.clearPendingReset();
    }

    /**
     * Goes through runOnUiThread so it can be called from any thread; the chart is only
     * invalidated, not reloaded.
     */
    public void onMktData() {
        runOnUiThread( new Runnable() { @Override public void run() {
            getChartView( PdfChartActivity.this).invalidateView();
        }});
    }

    public String expiry() {
        return m_expiry;
    }

    public static class ForecastPanel {
        /**
         * US symbols force a dot as the decimal separator. The percent pattern multiplies by 100,
         * so 0.1234 prints as "12.34%".
         */
        public static final DecimalFormat priceFormat = new DecimalFormat( "0.00", new DecimalFormatSymbols( Locale.US));
        public static final DecimalFormat percentFormat = new DecimalFormat( "0.00%", new DecimalFormatSymbols( Locale.US));
        public final TextView priceView, volumeView;

        /**
         * Finds the container by levelId, puts titleId into its head view, keeps its price and vol
         * text views, and clears the block's background.
         */
        public ForecastPanel(PdfChartActivity activity, int levelId, int titleId) {
            View parent = activity.findViewById( levelId);
            ((TextView) parent.findViewById( R.id.head)).setText( titleId);

            priceView = (TextView) parent.findViewById( R.id.price);
            volumeView = (TextView) parent.findViewById( R.id.vol);
            parent.findViewById( R.id.block).setBackgroundDrawable( null);
        }

        /**
         * Example: setValues(1.5, 0.25) shows "1.50" and "25.00%".
         */
        public void setValues( Double price, Double percent) {
            priceView.setText( priceFormat.format( price));
            volumeView.setText( percentFormat.format( percent));
        }
    }
}
