package sab.gt.impact.dialogs.tradelaunchpad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The trade launchpad opened by the main screen's trade button shows its trading buttons, the counters of
 * alice's orders and trades (the stand-in's "CO" answer, none yet) and her recurring investments card (U200001 is
 * eligible at the stand-in's recurring investments service); an option holder's shows her options as "sell / buy".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class TradeLaunchpadJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    @Test
    public void launchpadOpensOnTheMainScreenWithItsButtons() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");

        // the main screen's trade button (TradeLaunchpadActivity.onFABClick) opens the launchpad sheet
        View trade = app.find(R.id.tradeLaunchpadFAB);
        assertTrue("no trade button", trade != null && trade.isShown());
        trade.performClick();
        assertTrue("no launchpad", app.follow(10000, () -> sheet() != null && sheet().isShowing()));
        Dialog sheet = sheet();
        assertTrue(sheet.findViewById(R.id.btn_buy).isShown());
        assertTrue(sheet.findViewById(R.id.btn_sell).isShown());
        assertTrue(sheet.findViewById(R.id.orders_count_container).isShown());
        assertTrue(sheet.findViewById(R.id.search_symbols_click).isShown());
        TextView orders = sheet.findViewById(R.id.orders_count), trades = sheet.findViewById(R.id.trades_count);
        assertTrue("counters: " + orders.getText() + " / " + trades.getText(), app.follow(5000, () ->
                "0".contentEquals(orders.getText()) && "0".contentEquals(trades.getText())));
        assertTrue("no recurring card", sheet.findViewById(R.id.recurring_investment_container).isShown());
    }

    /** olga is long one option: the launchpad's options count shows her short and long option positions, "0 / 1". */
    @Test
    public void launchpadCountsTheOptionsOfAnOptionHolder() throws Exception {
        app = new StandInLogin();
        app.mainScreen("olga", "options1");
        app.find(R.id.tradeLaunchpadFAB).performClick();
        assertTrue("no launchpad", app.follow(10000, () -> sheet() != null && sheet().isShowing()));
        TextView options = sheet().findViewById(R.id.option_pos_item_count);
        assertTrue("options count: " + options.getText(), app.follow(5000, () -> "0 / 1".contentEquals(options.getText())));
    }

    private Dialog sheet() {
        DialogFragment f = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
        return f == null ? null : f.getDialog();
    }
}
