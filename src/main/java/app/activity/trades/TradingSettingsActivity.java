/*
 * Opens the trading settings screen, a web-driven fragment activity, and builds the intents that
 * start it. Callers pass an optional contract-exchange or preset key, an oppisim flag and an
 * optional window title, which travel as intent extras to TradingSettingsFragment. Every launch
 * goes through RoRwSwitchLogic, where a request code of 0 means the screen is started without a
 * result code.
 */
package app.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import text.CoreUtils;

import app.activity.base.BaseActivity;
import sab.gt.activity.futuredelivery.DeliveryIntentActivity;
import app.activity.webdriver.WebDrivenFragmentActivity;
import sab.gt.app.R;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.util.BaseUIUtil;

public class TradingSettingsActivity extends WebDrivenFragmentActivity<TradingSettingsFragment> {

    /**
     * This value is passed as the contract-exchange extra, which the fragment uses as the preset
     * name.
     */
    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back_multiline;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (getIntent().hasExtra("sab.gt.activity.title")) {
            setTitle(getIntent().getStringExtra("sab.gt.activity.title"));
        } else {
            // Without a title extra, the activity's current title is set again.
            setTitle(getTitle());
        }
    }

    @Override
    public TradingSettingsFragment createFragment() {
        TradingSettingsFragment fragment = new TradingSettingsFragment();
        // The activity's extras become the fragment's arguments, which createSubscription reads.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent getStartingIntent(Activity caller, Uri uri) {
        String ext_key = null;
        boolean opisim = false;
        if (uri != null) {
            ext_key = uri.getQueryParameter("CEX");
            // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing OPIM
            // parameter means false.
            opisim = Boolean.parseBoolean(uri.getQueryParameter("OPIM"));
        }
        return getStartingIntent(caller, ext_key, opisim);
    }

    public static Intent getStartingIntent(Activity caller, String conidExchange, boolean isOppisimEnabled) {
        if (caller == null) {
            // A null caller gives a null intent.
            return null;
        }

        Intent intent = new Intent(caller, TradingSettingsActivity.class);
        // The bundle is created only when one of its two extras is needed. For example, a blank
        // key and a false flag give an intent with no extras.
        Bundle extras = null;
        if (CoreUtils.isNotBlank(conidExchange)) {
            extras = new Bundle();
            extras.putString("sab.gt.activity.conidExchange", conidExchange);
        }
        if (isOppisimEnabled) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("sab.gt.activity.trading.settings.oppisim", true);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void openDecisionMaker(BaseActivity caller, int requestCode) {
        startActivity(caller, getStartingIntent(caller, DECISION_MAKER_CONID, false), requestCode);
    }

    public static void openMainScreen(BaseActivity caller, int requestCode, String windowTitle) {
        Intent startingIntent = getStartingIntent(caller, null, false);
        if (startingIntent != null) {
            startingIntent.putExtra("sab.gt.activity.title", windowTitle);
        }
        startActivity(caller, startingIntent, requestCode);
    }

    public static void openMainScreen(BaseActivity caller, String windowTitle) {
        openMainScreen(caller, 0, windowTitle);
    }

    public static void openDeliveryPage(BaseActivity caller) {
        Intent intent = BaseUIUtil.createIntent(caller, DeliveryIntentActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a delivery screen already on the stack instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_in_root", false);
        intent.putExtra("no_collapse", "true");
        startActivity(caller, intent, 0);
    }

    public static void openSpecificTickerPreset(BaseActivity caller, String conidEx, boolean isOppisimEnabled, int requestCode, String windowTitle) {
        Intent startingIntent = getStartingIntent(caller, conidEx, isOppisimEnabled);
        if (startingIntent != null) {
            startingIntent.putExtra("sab.gt.activity.title", windowTitle);
        }
        startActivity(caller, startingIntent, requestCode);
    }

    public static void openSpecificTickerPreset(BaseActivity caller, String conidEx, boolean isOppisimEnabled, int requestCode) {
        startActivity(caller, getStartingIntent(caller, conidEx, isOppisimEnabled), requestCode);
    }

    private static void startActivity(BaseActivity caller, Intent intent, int requestCode) {
        // A request code of 0 becomes null, which is how a launch with no result code is
        // signalled.
        Integer resultCode = requestCode == 0 ? null : requestCode;
        RoRwSwitchLogic.startActivityWithCode(caller, intent, resultCode);
    }
}
