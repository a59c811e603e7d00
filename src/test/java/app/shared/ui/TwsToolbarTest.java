package app.shared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The window title bar as the screens fill it: the login screen's page menu icon opens its page menu (dialog 82,
 * which the host builds through onCreateDialog(id, args)); the main screen's title bar holds the screen's title
 * as its text (no toolbar nested in it), the search and the notification bell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class TwsToolbarTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void theLoginScreensPageMenuAndTheMainScreensTools() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.find(R.id.page_config_icon).performClick();
        assertTrue("no page menu", app.follow(3000, () -> app.dialogTexts().contains("Paper login")));

        app.login("demo", "demo123");
        TwsToolbar toolbar = ((BaseActivity<?>) app.top()).getTwsToolbar();
        assertTrue(app.follow(5000, () -> "Portfolio".equals(((TextView) toolbar.getTitleView()).getText().toString())));
        assertEquals(View.VISIBLE, toolbar.getSearchView().getVisibility());
        assertEquals(View.VISIBLE, toolbar.getNotificationView().getVisibility());
    }
}
