package sab.gt.impact.options.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.activity.exercise.OptionExerciseListActivity;
import app.activity.exercise.OptionExerciseListFragment;
import app.activity.exercise.OptionExerciseSubscription;
import app.activity.navmenu.MenuItemsProvider;
import app.config.AppServices;
import app.activity.portfolio.PortfolioFragment;
import app.portfolio.view.PortfolioRow;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Option exercise from the app's start: olga holds an ACME call expiring next Friday at the stand-in; the
 * Portfolio tab's row (tapped) opens the option's contract details, whose position section offers "Exercise" (a held, exercisable
 * position; the row values the contract at 100 times its price), which opens the option exercise web app on the stand-in's option_exercise page; the page's handshake
 * carries the option's contract, and its closetool request (the exercise done) closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OptionExerciseJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The shown text view whose text matches the pattern, or null. */
    private static View matching(View v, String pattern) {
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().matches(pattern)) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = matching(((android.view.ViewGroup) v).getChildAt(i), pattern);
            if (found != null) return found;
        }
        return null;
    }

    /** The portfolio page's first row, or null. */
    private PortfolioFragment page() {
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment p : f.getChildFragmentManager().getFragments()) {
                if (p instanceof PortfolioFragment && ((PortfolioFragment) p).adapter() != null
                        && !((PortfolioFragment) p).adapter().getDisplayRows().isEmpty()) return (PortfolioFragment) p;
            }
        }
        return null;
    }

    @Test
    public void exerciseOfAHeldOptionOpensTheExerciseScreen() throws Exception {
        app = new StandInLogin();
        app.mainScreen("olga", "options1");
        assertTrue("no Portfolio tab", app.follow(10000, () -> app.find(R.id.bottomNavigation) != null
                && StandInLogin.withText(app.find(R.id.bottomNavigation), "Portfolio") != null));
        StandInLogin.tap(StandInLogin.withText(app.find(R.id.bottomNavigation), "Portfolio"));
        assertTrue("no portfolio row", app.follow(15000, () -> page() != null));
        // the option's value counts the 100 shares of its contract: one contract is worth 100 times its price
        PortfolioRow row = (PortfolioRow) page().adapter().getDisplayRows().get(0);
        portfolio.Position held = row.getPosition();
        assertEquals(Double.parseDouble(held.getMarketPrice()) * 100, Double.parseDouble(held.getMarketValue().replace(",", "")), 1.0);
        // the row's tap (its symbol) opens the option's contract details
        assertTrue("no contract details: " + app.top(), app.tapUntil(40000, () -> matching(app.top().getWindow().getDecorView(), "ACME \\d{8} .* C"),
                () -> app.top() instanceof ContractDetailsActivity3));

        String exercise = app.top().getString(R.string.EXERCISE_ROLL);
        assertTrue("no exercise button", app.follow(15000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), exercise) != null));
        StandInLogin.withText(app.top().getWindow().getDecorView(), exercise).performClick();

        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/option_exercise";
        assertTrue("exercise screen not loaded: " + app.top(), app.follow(15000, () -> {
            String url = app.top() instanceof ImpactOptionExerciseActivity
                    ? CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) : null;
            return url != null && url.startsWith(page);
        }));
        // the page's handshake gets the held option's contract; its closetool (after the exercise) ends the screen
        Activity screen = app.top();
        OptionExerciseSubscription exerciser = ((ImpactOptionExerciseActivity) screen).fragment().getSubscription();
        JSONObject attributes = new JSONObject(exerciser.preProcessReceivedData(new JSONObject("{\"T\":\"HS\",\"P\":{}}")));
        assertEquals("setAttribs", attributes.getString("action"));
        assertEquals("200001020", attributes.getJSONObject("data").getString("CEX").split("@")[0]); // olga's call
        assertNull(exerciser.preProcessReceivedData(new JSONObject(
                "{\"T\":\"PR\",\"P\":{\"action\":\"server\",\"data\":{\"param\":\"tws://closetool/\"}}}")));
        assertTrue("exercise screen not closed", screen.isFinishing());
    }

    /**
     * The option exercise list: this build offers no entry to it (NavMenuBuilder's OPTION_EXERCISE item), so it is
     * started with that item's intent; olga's call is listed with its expiry (ExpirationColumn's cell).
     */
    @Test
    public void exerciseListShowsTheHeldOptionWithItsExpiry() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("olga", "options1");
        main.startActivity(MenuItemsProvider.Companion.buildItem(main, "", null, 0, AppServices.screens().optionExerciseActivity(),
                "OptionExercise", OptionExerciseListFragment.class, false, null).getIntent());
        assertTrue("no exercise list", app.follow(10000, () -> app.top() instanceof OptionExerciseListActivity));
        assertTrue("no expiry shown", app.follow(15000, () -> {
            View d = app.find(R.id.DESCRIPTION);
            return d != null && d.isShown() && ((android.widget.TextView) d).getText().toString().matches("\\w{3} \\d+, \\d{4} .*");
        }));
    }
}
