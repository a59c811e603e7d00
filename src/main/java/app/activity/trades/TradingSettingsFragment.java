/*
 * Creates the subscription behind the trading settings web page of type IServer. The preset name
 * comes from the contract-exchange argument, and include-disabled comes from the oppisim flag,
 * which defaults to false.
 */
package app.activity.trades;

import app.activity.webdriver.WebDrivenFragment;
import app.shared.activity.base.BaseSubscription;

import webdriver.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<TradingSettingsSubscription> {

    @Override
    public String loggerName() {
        return "TradingSettingsFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public TradingSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey tag, Object ... args ) {
        TradingSettingsSubscription subscription = new TradingSettingsSubscription(tag);
        subscription.setPresetName(getArguments().getString("sab.gt.activity.conidExchange"));
        subscription.setIncludeDisabled(getArguments().getBoolean("sab.gt.activity.trading.settings.oppisim", false));
        return subscription;
    }
}
