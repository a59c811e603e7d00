package sab.gt.activity.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import app.shared.util.BaseUIUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.activity.feedback.FeedbackJobTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Rating. The rating page has no entry in this build (NavMenuBuilder's FEEDBACK item needs
 * FeedbackUtil.isFeedbackEnabled, false in the mobile build): it is started with that item's intent. Its rate button
 * opens the app's page in the device's store; its text's link opens the feedback sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class RatingJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void rateButtonOpensTheStoreAndTheLinkTheFeedbackPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(BaseUIUtil.createIntent(main, RatingActivity.class).putExtra("no_collapse", "true"));
        assertTrue("no rating page", app.follow(10000, () -> app.top() instanceof RatingActivity && app.find(R.id.ratingButton) != null));
        // the rate button opens the app's page in the device's app store
        ComponentName store = new ComponentName("store.app", "store.app.Details");
        Shadows.shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, market);
        app.find(R.id.ratingButton).performClick();
        Intent rate = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), rate == null ? null : rate.getDataString());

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
        FeedbackJobTest.assertFeedbackPage(app);
    }
}
