package app.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.function.Consumer;

import app.config.DialogFactory;
import app.fyi.FYIManager;
import fyi.config.FyiSettingConf;
import shared.app.BaseClient;
import utils.FeaturesHelper;

/**
 * The trade notification (push) offer: the trade push disclaimer shown over the top activity from a show point,
 * once a point, while the promo feature is on and trade notifications are still off.
 */
public final class TradePushAdvBottomSheet {
    /** The FYI code of trade notifications (as FyiDisclaimerFragment enables them). */
    private static final String TRADE_PUSH_FYI_CODE = "TP";

    private TradePushAdvBottomSheet() {
    }

    public static void showIfNeeded(final TradePushAdvShowPoint showPoint) {
        final FYIManager fm = BaseClient.getInstance().getFyiManager();
        if (fm == null || showPoint.wasShown() || !FeaturesHelper.instance().tradePushPromoAllowed()) {
            return;
        }
        fm.getSetting(TRADE_PUSH_FYI_CODE, new Consumer<FyiSettingConf>() {
            @Override
            public void accept(FyiSettingConf setting) {
                if (setting.isEnabled()) {
                    return;
                }
                final Activity top = DialogFactory.getTopActivity();
                if (top instanceof FragmentActivity && !top.isFinishing()) {
                    top.runOnUiThread(() -> FyiDisclaimerFragment.showTradePushDisclaimer((FragmentActivity) top, showPoint));
                }
            }
        });
    }
}
