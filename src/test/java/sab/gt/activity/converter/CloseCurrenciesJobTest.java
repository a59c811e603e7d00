package sab.gt.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.widget.TextView;
import app.currency.CashPositionsManager;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.fyi.NotificationsJobTest;

/**
 * Close currency balances: frank (USD and EUR 2000 at the stand-in) taps his EUR cash row on the portfolio
 * page; its sheet's "Close balances" opens the close sheet of EUR; he confirms the warning, sees the server's preview
 * (EUR 2000 -> USD) and submits: the EUR balance is sold for USD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class CloseCurrenciesJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    private View sheet(Activity screen) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** How many views shown under the view show the text. */
    private static int shown(View v, String text) {
        return Collections.frequency(NotificationsJobTest.shownTexts(v), text);
    }

    @Test
    public void closesTheEuroBalance() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("frank", "fxholder");
        ConverterJobTest.tapCashRowOption(app, main, "EUR", main.getString(R.string.CLOSE_BALANCES));

        // the row's currency: its close sheet warns, then asks the server for the preview
        assertTrue("no sheet", app.follow(10000, () -> sheet(main) != null && sheet(main).findViewById(R.id.continue_button).isShown()));
        View sheet = sheet(main);
        // the sheet's title shows once, its buttons and check box with their words
        assertEquals(1, shown(sheet, "Close EUR balance"));
        assertEquals(1, shown(sheet, main.getString(R.string.DONT_SHOW_AGAIN)));
        sheet.findViewById(R.id.continue_button).performClick();
        // the server's preview: the EUR balance converted at the stand-in's EUR.USD price
        assertTrue("no preview", app.follow(10000, () -> sheet.findViewById(R.id.submit_button).isShown()));
        assertEquals(1, shown(sheet, "Close EUR balance"));
        assertEquals(1, shown(sheet, main.getString(R.string.COMMISSION_RATES)));
        assertEquals("EUR", ((TextView) sheet.findViewById(R.id.currency_from)).getText().toString());
        assertEquals("2000.00", ((TextView) sheet.findViewById(R.id.amount_from)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.amount_to)).getText().toString().matches("21\\d\\d\\.\\d\\d"));
        sheet.findViewById(R.id.submit_button).performClick();
        assertTrue("sheet still open", app.follow(10000, () -> sheet(main) == null));

        // the balance was sold for USD (the stand-in's "CP", asked afresh as the converter asks them)
        CashPositionsManager.INSTANCE.requestPositions(null);
        assertTrue("EUR still held", app.follow(10000, () -> CashPositionsManager.INSTANCE.positions.get("USD") != null
                && !CashPositionsManager.INSTANCE.positions.containsKey("EUR")));
    }
}
