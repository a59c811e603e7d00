package sab.gt.shared.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.client.Client;
import app.notify2.Bulletin;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;

/**
 * Server bulletins, logged in on the in-process stand-in: a server bulletin ("u", SUBMSG_TYPE B, sent after the
 * logon) reaches the session's notify processor through the dispatcher and is kept for the bulletins
 * list (not as a popup); a popup bulletin posted once the app is past its login screen shows over the main
 * screen (the Impact inbox has no bulletins page) until its Done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class BulletinsFlowTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void serverBulletinReachesTheBulletinsList() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        BulletinsMessageHandler bulletins = Client.getInstance().getConnection().webViewManager.bulletinsHandler();
        assertTrue("no bulletin", app.follow(10000, () -> bulletins.getBulletinById(1) != null));
        Bulletin b = bulletins.getBulletinById(1);
        assertEquals("Stand-in server", b.title);
        assertTrue(b.text, b.text.startsWith("Maintenance"));
        assertFalse(b.isPopup());
        assertEquals(1, bulletins.countPopupBulletins()); // unread
    }

    @Test
    public void popupBulletinShowsOverTheMainScreenUntilDone() throws Exception {
        app = new StandInLogin();
        app.mainScreen("nina", "notice01");
        // the stand-in posts nina's notice as a popup after her logon
        assertTrue("no bulletin popup", app.follow(10000, () -> app.dialogTexts().contains("Bulletin 2 of 2")));
        android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.webkit.WebView page = popup.findViewById(sab.gt.app.R.id.bulletin_web_view);
        String html = org.robolectric.Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Your account U410001 has a message"));
        assertTrue(app.dialogTexts().contains(popup.getContext().getString(sab.gt.app.R.string.DONE)));

        StandInLogin.tap(popup.findViewById(sab.gt.app.R.id.next_button));
        BulletinsMessageHandler bulletins = Client.getInstance().getConnection().webViewManager.bulletinsHandler();
        assertTrue("the popup stayed", app.follow(5000, () -> !popup.isShowing()));
        // read: only the plain bulletin is left unread
        assertTrue("the notice is still unread", app.follow(5000, () -> bulletins.countPopupBulletins() == 1));
    }
}
