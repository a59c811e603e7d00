package sab.gt.impact.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import app.config.AppServices;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import control.AllowedFeatures;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.orders.ImpactOrderJobTest;
import sab.gt.impact.orders.TransactionHistoryJobTest;
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceActivity;

/**
 * Notifications from the start: each of two fills of alice's limit buys (placed by taps; Order fills turned on in Settings >
 * Notifications between them) is a notification row of the inbox that the main screen's bell opens, its name and date
 * on screen; a tap on a row opens it with the fill's details, its Disclaimer shows the kind's disclaimer and its help
 * line opens the fill's extended page, both as the server sends them. The logon grants FYI (feature bit ALLOW_FYI, as
 * AllowedFeatures.isFyiEnabled reads it) and gives the session its client tag (SUBSCRIPTION_ID), so the notifications
 * screen the menu opens stays up with its FYI list instead of leaving with "not supported" / "please log in" (both
 * checked too, with the tag taken away and FYI switched off).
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
        // alice buys 5 ACME, then 2 more, at a limit through the ask from contract details' ticket, as ImpactOrderJobTest
        // does; between the two she turns Order fills on in Settings > Notifications (its requests and the inbox's
        // subscription are one FYI stream)
        ImpactOrderJobTest.openBuyTicket(app);
        assertTrue("FYI not allowed after the logon", Control.getInstance().allowedFeatures().isFyiEnabled());
        assertNotNull("no client tag", Control.getInstance().getClientTag());
        buyFilled("5");
        NotificationSettingsJobTest.openNotificationSettings(app, backToMain());
        assertTrue("the switch stayed off", ImpactOrderJobTest.tap(app, "Order fills")
                && app.follow(5000, () -> ((CompoundButton) app.find(R.id.settingSwitch)).isChecked()));
        backToMain();
        ImpactOrderJobTest.openBuyTicketFromMain(app);
        buyFilled("2");
        // back to the main screen; its toolbar's bell opens the inbox with the two fills' notifications
        Activity main = backToMain();
        assertTrue("no bell", app.follow(10000, () -> ImpactOrderJobTest.tap(app, R.id.notification_button)));
        assertTrue("no FYI list", app.follow(10000, () -> app.find(R.id.fyi_list_view) != null));
        // each row as a person sees it: the notification's name and its date shown, not blank
        assertTrue("not two notification rows on screen: " + shownTexts(app.find(R.id.fyi_list_view)), app.follow(10000, () -> {
            List<String> shown = shownTexts(app.find(R.id.fyi_list_view));
            return Collections.frequency(shown, "Order filled: ACME") == 2
                    && shown.stream().filter(t -> t.matches("\\w{3} \\d{1,2}, \\d{4}")).count() == 2;
        }));
        // the placeholder row (FyiListTableModel's, where older ones load) is the list's last while older ones may come;
        // here the inbox's first page (FYIManager.loadMoreIfNeeded) finds none older and ends the paging, so it may be
        // gone: its text shows only as the last row, and no notification row shows it
        String more = app.top().getString(R.string.fyi_list_placeholder);
        List<String> shown = shownTexts(app.find(R.id.fyi_list_view));
        assertTrue("the placeholder's text on another row: " + shown, Collections.frequency(shown, more) == 0
                || Collections.frequency(shown, more) == 1 && more.equals(shown.get(shown.size() - 1)));
        // a tap on each row opens it: the fill's details (the newest first: the buy of 2, then of 5)
        opens(0);
        opens(1);
        // a tap on the details (the list's row click, which asks for the type's disclaimer first: none waits) closes
        // the row; it opens again with them
        StandInLogin.tap(row(0).findViewById(R.id.fyi_description));
        assertTrue("the row stays open", app.follow(5000, () -> !row(0).findViewById(R.id.fyi_description).isShown()));
        opens(0);
        // its Disclaimer shows the disclaimer of its kind as the server sends it; its help line has a word, and a finger's
        // tap on it opens the notification's extended page that the server sends (the fill's page)
        StandInLogin.tap(row(0).findViewById(R.id.fyi_secondary_button));
        assertTrue("no disclaimer: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().stream()
                .anyMatch(t -> t.startsWith("Fill notifications are for your information only"))));
        assertTrue(ImpactOrderJobTest.tap(app, "Ok"));
        assertTrue("the help line has no word", shownTexts(row(0)).contains(app.top().getString(R.string.LEARN_MORE)));
        StandInLogin.tap(row(0).findViewById(R.id.fyi_help));
        assertTrue("no extended page", app.follow(10000, () -> app.dialogTexts().contains("Close") && new String(Base64.getMimeDecoder()
                .decode(shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view)).getLastLoadData().data))
                .contains("<h3>Order filled: ACME</h3><p>Bought 2 ACME @ ")));
        assertTrue(ImpactOrderJobTest.tap(app, "Close"));
        Activity screen = app.top();
        assertEquals(ImpactNotificationActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.NOTIFICATIONS), ((TextView) screen.findViewById(R.id.title)).getText().toString());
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

    private View row(int i) {
        return ((ViewGroup) app.find(R.id.fyi_list_view)).getChildAt(i);
    }

    /** A tap on the inbox's row i (the newest first) shows its fill's details. */
    private void opens(int i) {
        StandInLogin.tap(row(i).findViewById(R.id.fyi_name));
        String bought = "Bought " + (i == 0 ? 2 : 5) + " ACME @ ";
        assertTrue("row " + i + " shows no details", app.follow(5000, () -> shownTexts(row(i)).stream()
                .anyMatch(t -> t.startsWith(bought) && t.endsWith(", U200001)"))));
    }

    /** Back, screen by screen, to the main screen. */
    private Activity backToMain() {
        assertTrue("not back on the main screen", TransactionHistoryJobTest.backToMain(app));
        return app.top();
    }

    /** The texts a person sees under v: of views shown and laid out, not empty. */
    public static List<String> shownTexts(View v) {
        List<String> texts = new ArrayList<>();
        if (v == null || !v.isShown() || v.getHeight() == 0) return texts;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
        return texts;
    }

    /** On the ticket: a limit buy of the quantity through the ask, previewed, submitted, filled; Done. */
    private void buyFilled(String quantity) {
        ImpactOrderJobTest.typeInto(app, R.id.QtyEditor, quantity);
        ImpactOrderJobTest.typeInto(app, R.id.LmtPriceEditor, "130");
        ImpactOrderJobTest.tap(app, R.id.oe_preview_button);
        assertTrue("no preview", app.follow(10000, () -> ImpactOrderJobTest.tap(app, "Submit buy")));
        assertTrue("no fill", app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Filled")));
        assertTrue(ImpactOrderJobTest.tap(app, "Done"));
    }

    private void assertLeaves(Activity main, int toast) {
        app.follow(600, () -> false); // the app drops a second start of a screen within 500 ms (DebouncedIntentManager)
        main.startActivity(new Intent(main, AppServices.screens().notificationsActivity()));
        assertTrue(main.getString(toast), app.follow(5000, () -> ShadowToast.showedToast(main.getString(toast))));
        assertTrue("the page stayed", app.follow(2000, () -> !(app.top() instanceof ImpactNotificationActivity)));
    }
}
