package sab.gt.impact.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import app.activity.base.BaseActivity;
import app.shared.activity.login.LanguageManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.TicksColorSchema;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.orders.TransactionHistoryJobTest;

/**
 * Settings and the bug report from the app's start: the toolbar's account icon opens the drawer
 * (AbstractNavMenu), its Settings row the settings screen, a setting screen's row, and what the screen then does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SettingsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The toolbar's account icon opens the drawer; its Settings row: the settings screen with its list of setting screens. */
    private Activity openSettings(BaseActivity<?> main) {
        AtomicInteger drawerState = new AtomicInteger(-1);
        main.navigationDrawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerStateChanged(int newState) { drawerState.compareAndSet(-1, newState); }
        });
        main.getTwsToolbar().getNavigationView().performClick();
        assertEquals("the drawer does not move", DrawerLayout.STATE_SETTLING, drawerState.get());
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && !app.top().isDestroyed() && app.find(R.id.settings) != null && ((ViewGroup) app.find(R.id.settings)).getChildCount() > 0));
        assertEquals("Settings", ((TextView) app.find(R.id.title)).getText().toString());
        return app.top();
    }

    /** Logs in, opens the settings screen, then its row with this title. */
    private BaseActivity<?> openSetting(String title) throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        ((View) withText(openSettings(main).findViewById(R.id.settings), title).getParent().getParent()).performClick();
        app.follow(1000, () -> false);
        return main;
    }

    /** The row (a preference or a setting screen) whose title shows this text, on the settings screen's page. */
    private View row(String title) {
        return (View) withText(app.find(R.id.nav_host_fragment), title).getParent().getParent();
    }

    @Test
    public void languageAndDisplaySettingsTakeEffect() throws Exception {
        openSetting("Localization");
        // the language list offers the app's languages; a choice is kept for the app's next start
        row("Language").performClick();
        app.follow(500, () -> false);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no language list", list != null && list.isShowing() && list.getListView().getCount() == LanguageManager.getLanguageValues().length);
        int german = Arrays.asList(LanguageManager.getLanguageValues()).indexOf("de");
        list.getListView().performItemClick(list.getListView().getChildAt(german), german, german);
        app.follow(500, () -> false);
        assertEquals("de", AppConfig.instance.getRequestedLanguage());
        assertNotNull("the row doesn't show the choice", withText(app.find(R.id.nav_host_fragment), LanguageManager.getDisplayNames()[german]));
        // it applies at the next start: the app offers to restart now (the host's dialog 218); a second choice asks again
        assertRestartOffered(LanguageManager.getDisplayNames()[german]);
        row("Language").performClick();
        app.follow(500, () -> false);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        int french = Arrays.asList(LanguageManager.getLanguageValues()).indexOf("fr");
        list.getListView().performItemClick(list.getListView().getChildAt(french), french, french);
        app.follow(500, () -> false);
        assertEquals("fr", AppConfig.instance.getRequestedLanguage());
        assertRestartOffered(LanguageManager.getDisplayNames()[french]);
        // the tick colours: a tap on the red choice's label makes rising prices red
        StandInLogin.tap(withText(app.find(R.id.nav_host_fragment), "Rising prices in red"));
        assertEquals(TicksColorSchema.INVERSE, AppConfig.instance.getTicksColorSchema());
        assertTrue(((RadioButton) app.find(R.id.rise_red_button)).isChecked());

        // privacy mode: the Display screen's switch
        app.top().onBackPressed();
        app.follow(500, () -> false);
        row("Display").performClick();
        app.follow(1000, () -> false);
        row("Privacy mode").performClick();
        assertTrue("privacy mode not on", AppConfig.instance.shouldEnforcePrivacyMode());
        // the dark theme (the screen is made again with it): back on the main screen, the screens opened next are dark
        app.find(R.id.dark_container).performClick();
        app.follow(1000, () -> false);
        // back on the main screen (made again with the dark theme as it resumes), its drawer reads: light text on dark
        assertTrue("not back on the main screen", TransactionHistoryJobTest.backToMain(app));
        assertTrue("a light drawer", app.follow(5000, () -> {
            View drawer = app.top().findViewById(R.id.nav_menu_recycler_view);
            View item = drawer == null ? null : withText(drawer, "Transaction history");
            return item != null && Color.luminance(((ColorDrawable) drawer.getBackground()).getColor()) < 0.2f
                    && Color.luminance(((TextView) item).getCurrentTextColor()) > 0.5f;
        }));
        BaseActivity<?> dark = (BaseActivity<?>) app.top();
        dark.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(withText(dark.findViewById(R.id.nav_menu_recycler_view), "Transaction history"));
        assertTrue("no transaction history", app.follow(10000, () -> app.top() != dark && !app.top().isDestroyed()));
        TypedValue background = new TypedValue();
        app.top().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue("light background " + Integer.toHexString(background.data), Color.luminance(background.data) < 0.2f);
        // with rising ticks in red, as chosen
        TypedValue up = new TypedValue();
        app.top().getTheme().resolveAttribute(R.attr.UP_TICK_COLOR, up, true);
        assertEquals(0xFFC62828, up.data);
    }

    /** The restart question names the language; Cancel (the restart would end this process) leaves the choice for the next start. */
    private void assertRestartOffered(String language) {
        assertTrue("no restart question for " + language, app.follow(3000, () -> app.dialogTexts().stream().anyMatch(t -> t.contains(language))
                && app.dialogTexts().contains("Confirm")));
        StandInLogin.tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel"));
        assertTrue(app.follow(1000, () -> app.dialogTexts().isEmpty()));
    }

    @Test
    public void newsLanguageLoadsItsPage() throws Exception {
        openSetting("News language");
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/searchable_news";
        assertTrue("no news language page: " + CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view));
            return url != null && url.startsWith(page + "#/languages");
        }));
        // the stand-in's answer: the news web app's page (the page reads its route and session after the #)
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
        assertTrue(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("searchable_news"));
    }

    @Test
    public void bugReportFromAdvancedUploadsTheLogBundle() throws Exception {
        openSetting("Advanced");
        assertNotNull("no report row", app.find(R.id.upload_diagnostics));
        assertEquals("Advanced", ((TextView) app.find(R.id.title)).getText().toString());
        app.find(R.id.upload_diagnostics).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no report dialog", dialog != null && dialog.isShowing());
        EditText comment = dialog.findViewById(R.id.comment);
        comment.setText("the chart froze");
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("nothing uploaded", app.follow(20000, () -> !app.server.logUploads.isEmpty()));
        String body = new String(app.server.logUploads.get(0), StandardCharsets.ISO_8859_1);
        assertTrue("no log bundle file in the upload", body.contains("filename=\"aGlobal_ULOG_"));
        assertTrue("no comment in the bundle", body.contains("comment.txt"));
    }
}
