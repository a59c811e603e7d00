package sab.gt.activity.lorvavia.debitcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.shared.ui.TwsToolbar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Debit cards. This build offers no entry (the login screen's banking button and the drawer's card rows need
 * a standard build): the screen is started with the banking button's intent (startCardPreAuthActivity). Its card
 * list shows in the screen's content, below the title bar; it lists the cards the activated authenticator holds:
 * none here (the authenticator, a sign-in service, isn't rebuilt), and no banking options in this build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DebitCardJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void debitCardsListShowsBelowTheTitle() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(LorvaViaCardPreAuthActivity.createStartIntent(main, null));
        assertTrue("no card list", app.follow(10000, () -> app.top() instanceof LorvaViaCardPreAuthActivity
                && app.find(R.id.cardsRecyclerView) != null));
        View list = app.find(R.id.cardsRecyclerView);
        for (View v = list; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertFalse("the card list stands in the title bar", v instanceof TwsToolbar);
        }
        assertTrue(list.isShown());
        assertEquals(0, ((RecyclerView) list).getAdapter().getItemCount());
        assertEquals(View.GONE, app.find(R.id.directDebitButton).getVisibility());
    }
}
