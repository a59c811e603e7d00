package sab.gt.impact.contractdetails3.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.impact.orders.ImpactOrderJobTest;

/**
 * An option's performance details and greeks from the app's start: olga holds an ACME call at the stand-in;
 * Portfolio, her row opens the option's contract details, whose performance section shows the break-even (at least
 * the strike), the most the call can lose (its premium for 100 shares) and the probability of profit, and whose
 * greeks section shows the call's delta (between 0 and 1), gamma, theta (a day: negative) and vega from the stand-in's
 * quote. The position sheet over the page's lower sections has the screen's background: they don't show through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OptionPerformanceJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private double number(int id) {
        return Double.parseDouble(((TextView) app.find(id)).getText().toString().replaceAll("[^0-9.-]", ""));
    }

    private boolean shown(int id) {
        return app.find(id) != null && ((TextView) app.find(id)).getText().toString().matches(".*\\d.*");
    }

    @Test
    public void heldOptionShowsItsPerformanceAndGreeks() throws Exception {
        app = new StandInLogin();
        app.mainScreen("olga", "options1");
        assertTrue("no Portfolio tab", app.follow(10000, () -> ImpactOrderJobTest.tap(app, "Portfolio")));
        assertTrue("no contract details", app.tapUntil(60000, () -> app.find(R.id.ext_pos_holder),
                () -> app.top() instanceof ContractDetailsActivity3));

        assertTrue("no performance", app.follow(15000, () -> shown(R.id.break_even_value) && shown(R.id.max_loss_value)
                && shown(R.id.profit_prob_title)));
        String option = ((TextView) app.find(R.id.nameText)).getText().toString(); // "ACME yyyymmdd 125.00 C"
        double strike = Double.parseDouble(option.split(" ")[2]);
        double breakEven = number(R.id.break_even_value);
        assertTrue(option + " breaks even at " + breakEven, breakEven > strike);
        assertEquals(100 * (breakEven - strike), number(R.id.max_loss_value), 100 * 0.05);
        assertTrue(((TextView) app.find(R.id.profit_prob_title)).getText().toString().matches(".*\\d+%"));

        assertTrue("no greeks", app.follow(15000, () -> shown(R.id.greek_delta) && shown(R.id.greek_vega)));
        assertTrue("delta " + number(R.id.greek_delta), number(R.id.greek_delta) > 0 && number(R.id.greek_delta) < 1);
        assertTrue("gamma " + number(R.id.greek_gamma), number(R.id.greek_gamma) > 0);
        assertTrue("theta " + number(R.id.greek_theta), number(R.id.greek_theta) < 0);
        assertTrue("vega " + number(R.id.greek_vega), number(R.id.greek_vega) > 0);

        View sheet = app.find(R.id.bottom_sheet);
        assertNotNull("the position sheet lets the page show through", sheet.getBackground());
    }
}
