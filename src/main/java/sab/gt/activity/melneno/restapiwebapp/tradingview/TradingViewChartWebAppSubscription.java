package sab.gt.activity.melneno.restapiwebapp.tradingview;

import android.view.MotionEvent;
import android.webkit.WebView;

import app.activity.webdriver.WebDrivenHostView;
import app.contract2.ContractDescriptor;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.chart.ChartPaintData;
import app.shared.chart.ChartTarget;
import app.shared.chart.ChartTheme;
import app.shared.chart.ChartTraderLine;
import app.shared.web.WebAppParams;
import app.study.TimeSeriesKey;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppLoader;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import webdriver.RestWebAppType;

/**
 * The Trading View chart web app (REST web app TRADING_VIEW) shown in place of the native chart of the
 * contract details screen. The screen's chart subscription (the chart owner) keeps running for the orders
 * it tracks; its paint target is this web app, which draws the chart itself.
 */
public class TradingViewChartWebAppSubscription extends RestWebAppSubscription {

    private ChartSubscription m_chartOwner;

    public TradingViewChartWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new RestWebAppLoader(this, RestWebAppType.TRADING_VIEW);
    }

    public void setChartOwner(ChartSubscription chartOwner) {
        m_chartOwner = chartOwner;
    }

    /** The screen leaves: the chart owner stops tracking the orders for this chart. */
    public void removeOrdersCallback() {
        if (m_chartOwner != null) {
            m_chartOwner.removeOrdersListener();
        }
    }

    /** The chart owner's paint target: the web view's size; the page draws the chart, so no bitmap is taken. */
    public ChartTarget createChartCallback() {
        return new ChartTarget() {
            @Override public ChartTheme getLookAndFeel() {
                return ChartTheme.DEFAULT;
            }

            @Override public void onTraderLineTouched(ChartTraderLine tv, MotionEvent event) {
                logger().log("trader line touched: the web chart handles its own lines");
            }

            @Override public void showError(String errorText, TimeSeriesKey key) {
                logger().err("chart error for " + key + ": " + errorText);
            }

            @Override public boolean isCancelled(ContractDescriptor key) {
                return hostView() == null;
            }

            @Override public int getPaintWidth() {
                WebView view = webView();
                return view != null ? view.getWidth() : 0;
            }

            @Override public int getPaintHeight() {
                WebView view = webView();
                return view != null ? view.getHeight() : 0;
            }

            @Override public void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData) {
                logger().log("native chart paint for " + key + " not shown: the web app draws the chart");
            }
        };
    }

    private WebView webView() {
        WebDrivenHostView view = hostView();
        return view != null ? view.webView() : null;
    }

    @Override
    public String loggerName() {
        return "TradingViewChartWebAppSubscription";
    }
}
