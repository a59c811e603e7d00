package app.contract2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.impact.search.ImpactQueryContractActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The Trade button's Buy (the contract search's other entry): the search screen opens on the popular companies the stand-in names
 * (its stocks, most traded first), each a row of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class TradeSearchJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The symbols of the list's rows, top down (a tradable row's exchange and type follow its symbol, in small). */
    private static List<String> symbols(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int k = 0; list != null && k < list.getChildCount(); k++) {
            TextView symbol = list.getChildAt(k).findViewById(R.id.symbol_text);
            if (symbol != null && symbol.getText().length() > 0) out.add(symbol.getText().toString().split(" ")[0]);
        }
        return out;
    }

    @Test
    public void buyOpensTheSearchOnThePopularCompanies() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        app.find(R.id.tradeLaunchpadFAB).performClick();
        assertTrue("no trade sheet", app.follow(5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy).performClick();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        assertTrue("no popular companies", app.follow(15000, () -> symbols((RecyclerView) app.find(R.id.quotes_list)).size() >= 9));
        assertEquals("Popular", ((TextView) app.find(R.id.recent_header)).getText().toString());
        List<String> shown = symbols((RecyclerView) app.find(R.id.quotes_list));
        assertTrue(shown.toString(), shown.containsAll(List.of("ACME", "GLBX", "INIT", "HOOL")));
        View none = app.find(R.id.no_results);
        assertTrue("no-results shown with the list", none == null || !none.isShown());
    }
}
