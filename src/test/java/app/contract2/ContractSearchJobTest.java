package app.contract2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.impact.search.ImpactQueryContractActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Contract search from the main screen's toolbar: the search button opens the search screen, a symbol typed
 * and the keyboard's search action send the "f" request; the stand-in's match is shown as a row (symbol, company) and
 * tapping it opens contract details on that contract. The Impact screen searches as you type (the type-ahead,
 * feature bit 78 that the stand-in grants); a symbol the stand-in doesn't know shows the screen's no-result message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ContractSearchJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The first contract row of the results (the list starts with a header row). */
    private static View resultRow(RecyclerView results) {
        for (int k = 0; k < results.getChildCount(); k++) {
            if (results.getChildAt(k).findViewById(R.id.SYMBOL) != null) return results.getChildAt(k);
        }
        return null;
    }

    /** From the main screen: the toolbar's search button, the text searched; the first contract row of the results. */
    public static View search(StandInLogin app, String text) throws Exception {
        // a person's tap comes later than the 500 ms in which the screen drops a second start of the same screen
        // (DebouncedIntentManager): right after back from the search screen, a driver's tap would come sooner
        app.follow(600, () -> false);
        app.find(R.id.search_button).performClick();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        EditText editor = (EditText) app.find(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = (RecyclerView) app.find(R.id.type_ahead_result_list);
        assertTrue("no result row", app.follow(10000, () -> resultRow(results) != null));
        return resultRow(results);
    }

    /** Taps the result row; contract details open on it. */
    public static void openDetails(StandInLogin app, View row) throws Exception {
        tapResult(app, row);
        assertTrue("no contract details: " + app.top().getClass().getName(),
                app.follow(10000, () -> app.top() instanceof ContractDetailsActivity3));
    }

    /** Taps the result row, until the search starts the screen that it opens. */
    public static void tapResult(StandInLogin app, View row) throws Exception {
        android.app.Activity search = app.top();
        RecyclerView results = (RecyclerView) app.find(R.id.type_ahead_result_list);
        row.performClick();
        // as ContractDetailsJobTest: the opener waits for the record (main looper clock) while the screen finishes
        long end = System.currentTimeMillis() + 30000, retap = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && org.robolectric.Shadows.shadowOf(search).peekNextStartedActivity() == null) {
            // the search's later answer rebinds the list: a row tapped before it is gone, and a person taps the row
            // shown; a tap that opened nothing in 5 s (the record's answer came after the opener's wait) is tapped again
            if (row == null || row.getParent() != results || results.getChildAdapterPosition(row) == RecyclerView.NO_POSITION
                    || System.currentTimeMillis() > retap) {
                row = resultRow(results);
                if (row != null) row.performClick();
                retap = System.currentTimeMillis() + 5000;
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void searchFromTheToolbarShowsTheMatchAndOpensItsDetails() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        app.find(R.id.search_button).performClick();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        ((EditText) app.find(R.id.EditTextContractSelect)).setText("ZZZQ");
        TextView noResults = (TextView) app.find(R.id.type_ahead_no_results);
        assertTrue("no no-result message", app.follow(10000, () -> noResults.isShown()));
        assertEquals("No results found", noResults.getText().toString());
        app.top().onBackPressed();
        assertTrue("search screen stays", app.follow(5000, () -> app.find(R.id.search_button) != null));

        View row = search(app, "ACM");
        assertTrue(((TextView) row.findViewById(R.id.SYMBOL)).getText().toString().startsWith("ACME"));
        assertEquals("Acme Corporation", ((TextView) row.findViewById(R.id.DESCRIPTION)).getText().toString());

        openDetails(app, row);
        // the header names the chosen contract by its symbol, as from the portfolio (ContractDetailsJobTest)
        assertEquals("ACME", ((TextView) app.find(R.id.primaryText)).getText().toString());
    }
}
