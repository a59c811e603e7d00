package sab.gt.activity.debug.lorvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Job 53 (the debug screen's authenticator errors page, as DebugActivity opens it) after the login: the page
 * lists the authenticator's errors; a tapped error shows as the authenticator's error screen with its
 * description, and its button returns to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LorvaViaErrorsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void errorsListShowsEachErrorScreen() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, LorvaViaErrorsActivity.class));
        assertTrue("no error rows", app.follow(10000, () -> app.find(R.id.errorsRecyclerView) != null
                && ((RecyclerView) app.find(R.id.errorsRecyclerView)).getChildCount() > 0));
        RecyclerView list = (RecyclerView) app.find(R.id.errorsRecyclerView);
        TextView firstDescription = list.getChildAt(0).findViewById(R.id.descriptionTextView);
        String description = firstDescription.getText().toString();

        list.getChildAt(0).performClick();
        assertTrue("no error screen", app.follow(5000, () -> app.find(R.id.contentTextView) != null));
        assertTrue(((TextView) app.find(R.id.contentTextView)).getText().length() > 0);
        app.find(R.id.positiveButton).performClick();
        assertTrue("not back to the list", app.follow(5000, () -> app.find(R.id.errorsRecyclerView) != null));
        assertEquals(description, ((TextView) ((RecyclerView) app.find(R.id.errorsRecyclerView)).getChildAt(0)
                .findViewById(R.id.descriptionTextView)).getText().toString());
    }
}
