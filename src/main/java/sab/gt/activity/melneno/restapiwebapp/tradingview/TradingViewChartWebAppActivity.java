/*
 * Hosts a new TradingViewChartWebAppFragment, created without arguments, inside the REST web app
 * activity frame.
 */
package sab.gt.activity.melneno.restapiwebapp.tradingview;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;

/**
 * Activity that hosts TradingViewChartWebAppFragment
 *
 */
public class TradingViewChartWebAppActivity extends RestWebAppActivity<TradingViewChartWebAppFragment> {

    @Override
    public TradingViewChartWebAppFragment createFragment() {
        return new TradingViewChartWebAppFragment();
    }
}
