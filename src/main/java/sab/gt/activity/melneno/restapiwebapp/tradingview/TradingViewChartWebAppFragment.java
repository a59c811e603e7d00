/*
 * Embeds the TradingView chart web app as a child fragment of a contract details screen and links
 * its subscription to a chart subscription. initFragment shows the container and adds the fragment
 * once under a fixed tag, passing the contract's conidEx as its argument. setChartSubscription has
 * to run before the subscription is created, because createSubscription hands m_chartSubscription
 * to it as the chart owner. Chart painting callbacks and removal of the orders callback go through
 * that subscription.
 */
package sab.gt.activity.melneno.restapiwebapp.tradingview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;



import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.chart.ChartTarget;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import sab.gt.app.R;

import webdriver.WebAppType;

/**
 * Hosts the Trading View Chart as web app
 *
 */
public class TradingViewChartWebAppFragment extends
                                            RestWebAppFragment<TradingViewChartWebAppSubscription> {

    private static final String TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME = "TradingViewChartWebappFragment";

    /**
     * Null until setChartSubscription is called.
     */
    private ChartSubscription m_chartSubscription;

    @Override
    public String loggerName() {
        return "TradingViewChartWebAppFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public void showHidePageConfigurationIcon() {
        // No page configuration icon for this chart
    }

    @Override
    public TradingViewChartWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new TradingViewChartWebAppSubscription(key, params);
    }

    @Override
    public TradingViewChartWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        TradingViewChartWebAppSubscription tradingViewChartWebAppSubscription = super.createSubscription(key, args);
        // The owner passed here is null if setChartSubscription has not yet run.
        tradingViewChartWebAppSubscription.setChartOwner(m_chartSubscription);
        return tradingViewChartWebAppSubscription;
    }

    private static void addChildFragmentIfNeeded(FragmentManager fragMgr, String tag,
            int containerId, Class<? extends Fragment> c, Bundle args) {
        // The tag lookup keeps repeated initFragment calls from adding a second child fragment.
        Fragment f = fragMgr.findFragmentByTag(tag);
        if (f == null) {
            fragMgr.beginTransaction().add(containerId, c, args, tag).commit();
        }
    }

    public static void initFragment(FragmentManager fragMgr, ContractDetailsState state, ViewGroup view) {
        View container = view.findViewById(R.id.trading_view_chart_webapp_frag_container);

        // Handle show/hide
        if (container != null) {
            // When the layout has no container, nothing is shown or added.
            BaseUIUtil.setVisibleOrGone(container, true);

            String conidEx = state.getRecord().conidEx();
            // Fall back to the launch args when the record has no conidEx
            if (conidEx == null) {
                // Example: a record without conidEx uses the conidExchange from the screen's
                // launch args.
                conidEx = state.getLaunchArgs().conidExchange();
            }

            Bundle args = new Bundle();
            // The value is passed to the fragment as its arguments under this key.
            args.putString("sab.gt.activity.conidExchange", conidEx);

            addChildFragmentIfNeeded(fragMgr, TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME,
                    R.id.trading_view_chart_webapp_frag_container, TradingViewChartWebAppFragment.class, args);
        }
    }

    public ChartTarget getChartPaintCallback() {
        return getSubscription().createChartCallback();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);

        // Retaining the instance keeps this fragment, and with it m_chartSubscription, across
        // activity recreation.
        setRetainInstance(true);
    }

    public void onFinishing() {
        getSubscription().removeOrdersCallback();
    }

    public void setChartSubscription (ChartSubscription chartSubscription) {
        m_chartSubscription = chartSubscription;
    }
}
