package sab.gt.activity.recurringinvesttment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import app.activity.base.BaseActivity;
import app.investment.InvestmentRecordHolder;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.component.GuardedWebView;
import sab.gt.impact.transactionhistory.ImpactTransactionHistoryActivity;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Recurring investments: alice's launchpad shows the recurring card (U200001 is eligible); with no
 * recurring investment yet, the card opens the set-up page (the SSO action RECURR_INV for her account) in the app's
 * web screen, which the stand-in's SSO serves. Its form (posted as the page does) sets up a plan; back in the app,
 * the transaction history's Recurring investments tab lists it once, and its row opens the plan's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class RecurringInvestmentJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        GuardedWebView.state(null);
        if (app != null) app.close();
    }

    @Test
    public void recurringCardOpensTheSetUpPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        GuardedWebView.state(GuardedWebView.State.AVAILABLE); // a device has a WebView package; Robolectric none
        app.find(R.id.tradeLaunchpadFAB).performClick();
        assertTrue("no recurring card", app.follow(10000, () -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
            return f != null && f.getDialog() != null && f.getDialog().findViewById(R.id.recurring_investment_container).isShown();
        }));
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
        sheet.getDialog().findViewById(R.id.recurring_investment_container).performClick();

        assertTrue("no set-up page: " + app.top(), app.follow(15000, () -> app.top() != main
                && CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) != null));
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(url, url.contains("action=RECURR_INV") && url.contains("acct_id=U200001"));
        assertTrue("screen " + app.top(), app.top() instanceof RecurringInvestmentCreateActivity);
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("U200001"));

        // the page's form sets up a monthly 100 of ACME on U200001 (a page's submit: web pages don't run here)
        HttpURLConnection post = (HttpURLConnection) c.getURL().openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("account=U200001&symbol=ACME&amount=100&frequency=MONTHLY".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        // back in the app, the transaction history's Recurring investments tab lists it; its row opens its page
        app.top().onBackPressed();
        assertTrue(app.follow(10000, () -> app.top() == main));
        ((BaseActivity<?>) main).getTwsToolbar().getNavigationView().performClick();
        app.follow(1000, () -> false);
        assertTrue("no drawer item", app.follow(5000, () -> tapIn(R.id.nav_menu_recycler_view, "Transaction history")));
        assertTrue("no transaction history", app.follow(10000, () -> app.top() instanceof ImpactTransactionHistoryActivity));
        assertTrue(tapIn(R.id.tabs, "Recurring investments"));
        android.widget.ListView list = (android.widget.ListView) app.find(R.id.transactions_list);
        assertTrue("no plan listed", app.follow(10000, () -> list.isShown() && list.getChildCount() > 0));
        app.follow(3000, () -> false); // the loads that follow the tab's start (its resume, the manager's answers)
        StringBuilder listed = new StringBuilder(); // which plans (ids) and account entries, should it list more
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            listed.append(' ').append(((InvestmentRecordHolder) list.getAdapter().getItem(k)).investment.getInvestmentId());
        }
        listed.append(", account entries: ").append(RecurringInvestmentManager.getInstance().accounts.size());
        assertEquals("the plan is listed more than once:" + listed, 1, list.getAdapter().getCount());
        assertTrue(tapIn(R.id.transactions_list, "Recurring inv cash description: USD 100.00 ACME"));
        assertTrue("no page of the plan", app.follow(10000, () -> app.top() instanceof RecurringInvestmentCreateActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).contains("recurringInvestmentId=1")));
    }

    /** Taps the text under the view of the id as a finger does (a drawer row, a tab, a list row). */
    private boolean tapIn(int id, String text) {
        android.view.View v = StandInLogin.withText(app.find(id), text);
        if (v != null) StandInLogin.tap(v);
        return v != null;
    }
}
