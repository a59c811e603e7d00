package sab.gt.impact.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import app.config.AppServices;
import account.Account;
import control.AllowedFeatures;
import control.Control;
import orders.OrderFlowTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Job 46 logged in on the in-process stand-in: the logon grants FYI (feature bit ALLOW_FYI, as
 * AllowedFeatures.isFyiEnabled reads it) and gives the session its client tag (SUBSCRIPTION_ID), so the
 * notifications screen the menu opens stays up with its FYI list instead of leaving with "not supported"
 * / "please log in" (both checked too, with the tag taken away and FYI switched off). The login starts the
 * FYI engine, so a fill of the user's market order comes in as a notification row of the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class NotificationsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void notificationsScreenOpensWithItsFyiList() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        assertTrue("FYI not allowed after the logon", Control.getInstance().allowedFeatures().isFyiEnabled());
        assertNotNull("no client tag", Control.getInstance().getClientTag());

        Account account = Control.getInstance().getCurrentAccount();
        OrderFlowTest.Submit placed = new OrderFlowTest.Submit();
        Control.getInstance().sendOrderRequest(orders.Order.create(account.getAccountCode(), "100001@NASDAQ", 5.0, null,
                null, null, orders.OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE, "F1", null, "DAY",
                Boolean.FALSE, null, null, Boolean.FALSE, false), placed);
        assertTrue("no order reply", app.follow(10000, () -> placed.reply.get() != null));

        main.startActivity(new Intent(main, AppServices.screens().notificationsActivity()));
        assertTrue("no FYI list", app.follow(10000, () -> app.find(R.id.fyi_list_view) != null));
        assertTrue("no notification row of the fill", app.follow(10000,
                () -> texts(app.find(R.id.fyi_list_view)).contains("Order filled: ACME")));
        Activity screen = app.top();
        assertEquals(ImpactNotificationActivity.class, screen.getClass());
        assertFalse("the notifications screen left", screen.isFinishing());
        assertEquals(1, ((ViewPager2) screen.findViewById(R.id.viewpager)).getAdapter().getItemCount());

        // the page's gate: no client tag -> "please log in" and it leaves; FYI switched off -> "not supported"
        screen.finish();
        String tag = Control.getInstance().getClientTag();
        try {
            Control.setClientTag(Control.getInstance(), null);
            assertLeaves(main, R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS);
            Control.setClientTag(Control.getInstance(), tag);
            AllowedFeatures.fyiSetting.state = Boolean.FALSE;
            assertLeaves(main, R.string.FYI_NOTIFICATIONS_IS_NOT_SUPPORTED);
        } finally {
            Control.setClientTag(Control.getInstance(), tag);
            AllowedFeatures.fyiSetting.state = null;
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private void assertLeaves(Activity main, int toast) {
        app.follow(600, () -> false); // the app drops a second start of a screen within 500 ms (DebouncedIntentManager)
        main.startActivity(new Intent(main, AppServices.screens().notificationsActivity()));
        assertTrue(main.getString(toast), app.follow(5000, () -> ShadowToast.showedToast(main.getString(toast))));
        assertTrue("the page stayed", app.follow(2000, () -> !(app.top() instanceof ImpactNotificationActivity)));
    }
}
