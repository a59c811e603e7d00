package sab.gt.impact.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.base.BaseActivity;
import app.contract2.ContractSearchJobTest;
import app.impact.search.ImpactQueryContractActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/** Watchlists: a symbol added from a search result or by the watchlist's Add instrument, and one taken out in "Edit watchlist". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class WatchlistEditJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /**
     * A search result's + adds HOOL to the watchlist (the first one); "Edit watchlist" lists its rows, a row's Delete
     * takes it out, and the toolbar's back saves (Save changes: Save) the rows that are left; the watchlist's Add
     * instrument adds it again.
     */
    @Test
    public void addFromSearchAndRemoveInEditWatchlist() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        View result = ContractSearchJobTest.search(app, "HOOL");
        assertTrue("no + on the result", result.findViewById(R.id.add_watchlist_button).isShown());
        result.findViewById(R.id.add_watchlist_button).performClick();
        app.follow(3000, () -> false); // the contract's details come, then the watchlist takes it
        app.top().onBackPressed();
        assertTrue("search screen stays", app.follow(5000, () -> app.find(R.id.bottomNavigation) != null));
        tapTab("Watchlist");
        assertTrue("HOOL not added", app.follow(15000, () -> app.find(R.id.quotes_list) != null
                && withText(app.find(R.id.quotes_list), "HOOL") != null));
        // below the rows, the add row (FakeRowViewHolder shows it for a watchlist with contracts) holds its two buttons
        View addRow = app.find(R.id.quotes_list).findViewById(R.id.FAKE_ROW_ADD);
        assertTrue("no add row", addRow != null && addRow.isShown());
        assertTrue("the buttons are not in the add row", withText(addRow, "Add instrument") != null && withText(addRow, "Edit watchlist") != null);

        withText(app.find(R.id.quotes_list), "Edit watchlist").performClick();
        assertTrue("no edit screen", app.follow(10000, () -> app.top() instanceof ImpactQuotesPageEditActivity));
        Activity edit = app.top();
        RecyclerView rows = (RecyclerView) app.find(R.id.recyclerView);
        assertTrue("no rows to edit", app.follow(5000, () -> rows.getChildCount() == 4));
        View hooli = withText(rows, "Hooli Software");
        while (hooli.getParent() != rows) hooli = (View) hooli.getParent();
        View delete = hooli.findViewById(R.id.delete_btn);
        long t = SystemClock.uptimeMillis();
        delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue("row not deleted", app.follow(5000, () -> rows.getChildCount() == 3 && withText(rows, "Hooli Software") == null));

        ((BaseActivity<?>) edit).getTwsToolbar().getNavigationView().performClick();
        assertTrue("no save question: " + app.dialogTexts(), app.follow(5000, () -> app.dialogTexts().contains("Save")));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save").performClick();
        assertTrue("edit screen stays", app.follow(5000, edit::isFinishing));
        Intent saved = Shadows.shadowOf(edit).getResultIntent();
        assertEquals(3, saved.getStringArrayExtra("sab.gt.form.quotes.quotesPageContentModified").length);
        // the watchlist under it resumes with the saved rows (BaseQuotesFragment takes the result on its resume)
        assertTrue("the saved watchlist is not applied", app.follow(10000, () -> app.find(R.id.quotes_list) != null
                && withText(app.find(R.id.quotes_list), "Edit watchlist") != null && withText(app.find(R.id.quotes_list), "HOOL") == null));

        // the watchlist's own Add instrument (below its rows) opens the contract search; the contract picked there joins it
        app.follow(600, () -> false); // a person's tap comes after the screen's 500 ms debounce of a second start
        withText(app.find(R.id.quotes_list), "Add instrument").performClick();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        ((EditText) app.find(R.id.EditTextContractSelect)).setText("HOOL");
        RecyclerView results = (RecyclerView) app.find(R.id.type_ahead_result_list);
        assertTrue("no result", app.follow(10000, () -> withText(results, "Hooli Software") != null));
        View row = withText(results, "Hooli Software");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        assertTrue("HOOL not added", app.follow(15000, () -> app.find(R.id.quotes_list) != null
                && withText(app.find(R.id.quotes_list), "HOOL") != null));
    }

    private void tapTab(String title) {
        View tab = withText(app.find(R.id.bottomNavigation), title);
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
    }
}
