package app.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.base.BaseActivity;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.setting.ImpactSettingsActivity;

/**
 * Job 54 from the main screen: the toolbar's account icon opens the drawer (AbstractNavMenu), its Settings row
 * opens the settings screen (ImpactSettingsActivity) with its title and its list of setting screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DrawerSettingsJobTest {
    private StandInLogin app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** The drawer row (a direct child of the menu list) holding this title. */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void accountIconOpensTheDrawerAndItsSettingsRowTheSettingsScreen() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");

        AtomicInteger drawerState = new AtomicInteger(-1);
        main.navigationDrawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerStateChanged(int newState) { drawerState.compareAndSet(-1, newState); }
        });
        main.getTwsToolbar().getNavigationView().performClick();
        assertEquals("the drawer does not move", DrawerLayout.STATE_SETTLING, drawerState.get());

        View settings = row(main.findViewById(R.id.nav_menu_recycler_view), "Settings");
        assertNotNull("no Settings row in the drawer", settings);
        settings.performClick();
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && ((RecyclerView) app.top().findViewById(R.id.settings)).getChildCount() > 0));
        assertEquals("Settings", ((TextView) app.top().findViewById(R.id.title)).getText().toString());
    }
}
