package sab.gt.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import app.root.UiHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Job 33, close currency balances: frank (USD and EUR 2000 at the stand-in) opens "Close cash positions" as the
 * account page's item does (UiHelper.openCloseCurrencies), ticks EUR, continues to the bottom sheet, confirms the
 * warning, sees the server's preview (EUR 2000 -> USD) and submits: the EUR balance is sold for USD and the
 * screen, opened again, has no balance left to close.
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

    private Activity openScreen(Activity from) {
        UiHelper.openCloseCurrencies((BaseActivity) from, "clspcsh");
        assertTrue("no close screen", app.follow(10000, () -> app.top() instanceof CloseCurrenciesActivity && app.find(R.id.recycler) != null));
        return app.top();
    }

    @Test
    public void closesTheEuroBalance() throws Exception {
        app = new StandInLogin();
        Activity screen = openScreen(app.mainScreen("frank", "fxholder"));
        RecyclerView list = (RecyclerView) app.find(R.id.recycler);
        assertTrue("no EUR row", app.follow(10000, () -> StandInLogin.withText(list, "2,000") != null));
        View row = StandInLogin.withText(list, "EUR");
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        assertTrue(app.find(R.id.converter_btn).isEnabled());
        app.find(R.id.converter_btn).performClick();

        assertTrue("no sheet", app.follow(10000, () -> sheet(screen) != null && sheet(screen).findViewById(R.id.continue_button).isShown()));
        View sheet = sheet(screen);
        sheet.findViewById(R.id.continue_button).performClick();
        // the server's preview: the EUR balance converted at the stand-in's EUR.USD price
        assertTrue("no preview", app.follow(10000, () -> sheet.findViewById(R.id.submit_button).isShown()));
        assertEquals("EUR", ((TextView) sheet.findViewById(R.id.currency_from)).getText().toString());
        assertEquals("2000.00", ((TextView) sheet.findViewById(R.id.amount_from)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.amount_to)).getText().toString().matches("21\\d\\d\\.\\d\\d"));
        sheet.findViewById(R.id.submit_button).performClick();
        assertTrue("screen still open", app.follow(10000, screen::isFinishing));

        openScreen(app.top());
        TextView empty = (TextView) app.find(R.id.empty_text);
        assertTrue("still a balance to close", app.follow(10000, () -> empty.isShown() && StandInLogin.withText(app.find(R.id.recycler), "EUR") == null));
    }
}
