package promo;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import sab.gt.activity.promotion.PromotionBottomSheetDialogFragment;
import shared.app.AppStartupParamsMgr;

/**
 * Shows the promotion the app was opened with (a promotion push's "push_type" app-open parameter) once the user has
 * logged in, once a login session; LoginSubscription.finishLogin resets it at logout.
 */
public final class PromoManager {
    public static final PromoManager INSTANCE = new PromoManager();
    private static final String PROMOTION_KEY = "push_type";
    private boolean shown;

    private PromoManager() {
    }

    public synchronized void reset() {
        shown = false;
    }

    public synchronized void onLogin(Activity activity) {
        if (shown || !(activity instanceof FragmentActivity)) {
            return;
        }
        Map<String, String> params = AppStartupParamsMgr.instance().appOpenParams();
        String promotion = params != null ? params.get(PROMOTION_KEY) : null;
        // Not while the app is open in that same promotion (the welcome screen shows it then).
        if (promotion == null || promotion.isEmpty() || !AppStartupParamsMgr.isPromotionEnabled(promotion)) {
            return;
        }
        shown = true;
        PromotionBottomSheetDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager());
    }
}
