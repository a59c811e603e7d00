package app.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Account balances from the app's start: log in, open the account screen (as the menu's "Account" item
 * opens it), and its first page (Balances) lists the stand-in's values of the account ("AP" page request,
 * AccountSubscription -> AccountData -> AccountTable).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AccountJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = app.top().findViewById(R.id.account_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.A1);
            TextView value = row.findViewById(R.id.r2);
            if (name != null && value != null) out.add(name.getText() + "=" + value.getText());
        }
        return out;
    }

    @Test
    public void balancesPageListsTheAccountValues() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        main.startActivity(new Intent(main, AccountActivity.class));

        assertTrue("no account rows: " + rows(), app.follow(15000, () -> app.top() instanceof AccountActivity && rows().size() == 6));
        assertEquals("NetLiquidation=100000.00 USD", rows().get(0));
        assertEquals("Commissions=0.00 USD", rows().get(5));
    }
}
