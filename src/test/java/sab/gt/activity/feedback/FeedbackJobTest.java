package sab.gt.activity.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import app.shared.util.BaseUIUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.rating.RatingActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Feedback (job 55) from the app's start: the server lists the feedback web app's link, so the drawer offers
 * "Send feedback report bug"; its sheet loads the feedback web app's page. The rating page has no entry in this build
 * (NavMenuBuilder's FEEDBACK item needs FeedbackUtil.isFeedbackEnabled, false in the mobile build): it is started with
 * that item's intent; its text's link opens the same feedback sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class FeedbackJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void drawerFeedbackRowOpensTheFeedbackPage() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        main.getTwsToolbar().getNavigationView().performClick();
        app.follow(500, () -> false);
        ((View) withText(main.findViewById(R.id.nav_menu_recycler_view), "Send feedback report bug").getParent()).performClick();
        assertFeedbackPage();
    }

    @Test
    public void ratingPageLinkOpensTheFeedbackPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(BaseUIUtil.createIntent(main, RatingActivity.class).putExtra("no_collapse", "true"));
        assertTrue("no rating page", app.follow(10000, () -> app.top() instanceof RatingActivity && app.find(R.id.ratingButton) != null));
        TextView text = (TextView) app.find(R.id.ratingTextView);
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        // a finger on the link's first letter
        int at = spanned.getSpanStart(links[0]);
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(at) + 2;
        float y = text.getTotalPaddingTop() + text.getLayout().getLineTop(text.getLayout().getLineForOffset(at)) + 2;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertFeedbackPage();
    }

    private void assertFeedbackPage() throws Exception {
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/feedback";
        assertTrue("no feedback page", app.follow(15000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            String url = sheet == null || !sheet.isShowing() ? null : CalendarFlowTest.loadedUrl(sheet.findViewById(R.id.tws_web_view));
            return url != null && url.startsWith(page);
        }));
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(
                ShadowDialog.getLatestDialog().findViewById(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
        assertTrue(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("feedback"));
    }
}
