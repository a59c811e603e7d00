package sab.gt.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Alerts from the app's start: this build shows no entry to the alerts list, so it is opened with the
 * intent the notification settings start it with (NotificationSettingFragment.setupAlerts); then by
 * taps: Create alert, the condition's "+", the condition type "Price", which opens the contract selector; ACME picked,
 * the condition editor shows its contract (by its symbol), operator and price rows; saving a price of 0 gets the screen's
 * "Invalid price" message (an emptied price field keeps the editor's last valid price, the current one it offers); with a
 * price the condition joins the alert, which Create alert saves to the list, named by its condition ("ACME >=121.50"). A
 * second alert the same way; the first one's row opens it, its name is changed and saved; the second one's page menu
 * deletes it once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AlertsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void priceAlertIsCreatedByTaps() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, AlertsListActivity.class));
        assertTrue("no alerts list", app.follow(10000, () -> app.top() instanceof AlertsListActivity && app.find(R.id.addFAB) != null));

        createAlert("121.50", 1);
        // a second alert, then the first one edited (its name) and saved, then the second one deleted
        createAlert("130.00", 2);
        alertRow(0);
        assertTrue("no editor of the alert", app.follow(10000, () -> app.top() instanceof AlertEditActivity && app.find(R.id.button_save) != null
                && app.find(R.id.button_save).isShown()));
        Activity edit = app.top();
        ((EditText) app.find(R.id.name)).setText("ACME above 121");
        app.find(R.id.button_save).performClick();
        assertTrue("the edit was not saved", app.follow(10000, () -> edit.isFinishing() && app.top() instanceof AlertsListActivity
                && StandInLogin.withText(app.find(R.id.alerts_menu), "ACME above 121") != null));
        assertEquals(2, alertCount());

        app.follow(600, () -> false); // a person's next tap (the app ignores a second start of the editor within 500 ms)
        alertRow(1);
        assertTrue("no editor of the second alert", app.follow(10000, () -> app.top() instanceof AlertEditActivity && app.find(R.id.page_config_icon) != null));
        Activity second = app.top();
        app.find(R.id.page_config_icon).performClick();
        assertTrue("no page menu", app.follow(5000, () -> app.dialogTexts().contains(second.getString(R.string.DELETE))));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), second.getString(R.string.DELETE)));
        assertTrue("no confirmation", app.follow(5000, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue("the alert was not deleted", app.follow(10000, () -> second.isFinishing() && app.top() instanceof AlertsListActivity && alertCount() == 1));
        assertTrue(StandInLogin.withText(app.find(R.id.alerts_menu), "ACME above 121") != null);
    }

    private int alertCount() {
        return ((ListView) app.find(R.id.alerts_menu)).getAdapter().getCount();
    }

    /** Taps the alert list's row. */
    private void alertRow(int row) {
        ListView list = (ListView) app.find(R.id.alerts_menu);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** Create alert, an ACME price condition at the price, Create alert: the list then holds that many alerts. */
    private void createAlert(String atPrice, int listed) {
        app.find(R.id.addFAB).performClick();
        assertTrue("no alert editor", app.follow(10000, () -> app.top() instanceof AlertEditActivity && app.find(R.id.conditionButtonA) != null));
        app.find(R.id.conditionButtonA).performClick();
        assertTrue("no condition type picker", app.follow(5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        ListView types = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.select_dialog_listview);
        assertEquals("Price", ((TextView) types.getChildAt(0)).getText().toString()); // the kinds by name
        types.performItemClick(types.getChildAt(0), 0, types.getItemIdAtPosition(0)); // the price condition

        assertTrue("no contract selector", app.follow(10000, () -> app.find(R.id.EditTextContractSelect) != null));
        Activity selector = app.top();
        ((EditText) app.find(R.id.EditTextContractSelect)).setText("ACME");
        assertTrue("no search result", app.follow(10000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), "ACME NASDAQ") != null));
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), "ACME NASDAQ"));
        assertTrue("the selector did not close", app.follow(10000, selector::isFinishing));
        Activity editor = app.top();
        assertTrue(editor.toString(), editor instanceof ConditionEditActivity);
        // the editor shows the contract, then its operator and price rows, once it has read the result
        app.follow(10000, () -> "ACME".equals(((TextView) app.find(R.id.g5)).getText().toString())
                && app.find(R.id.Gh).getVisibility() == View.VISIBLE && app.find(R.id.uf).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, app.find(R.id.Gh).getVisibility()); // the price row
        assertEquals(View.VISIBLE, app.find(R.id.uf).getVisibility()); // the operator row
        assertEquals("ACME", ((TextView) app.find(R.id.g5)).getText().toString());

        // the editor offers the current price (processPriceRules' default); the person types the alert's price
        EditText price = (EditText) ((ViewGroup) app.find(R.id.priceEditor)).getChildAt(0);
        // the price rules have come once the price shows (without them no price is taken)
        assertTrue("no current price", app.follow(10000, () -> price.getText().length() > 0));
        if (listed == 1) {
            // a price of nothing (0) gets the screen's message, and the editor stays
            price.setText("0");
            price.onEditorAction(EditorInfo.IME_ACTION_DONE);
            app.find(R.id.alert_button_okay).performClick();
            assertTrue("no message: " + app.dialogTexts(), app.follow(5000, () -> app.dialogTexts().contains(editor.getString(R.string.INVALID_PRICE))));
            assertFalse(editor.isFinishing());
            ShadowDialog.getLatestDialog().dismiss();
        }
        price.setText(atPrice);
        price.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        app.find(R.id.alert_button_okay).performClick();
        assertTrue("the condition was not saved", app.follow(5000, editor::isFinishing));
        Activity alert = app.top();
        assertTrue("no condition row", app.follow(2000, () -> ((ViewGroup) app.find(R.id.conditionsList)).getChildCount() == 1));
        ((EditText) app.find(R.id.email)).setText("demo@example.com");
        app.find(R.id.button_create).performClick();
        assertTrue("the alert is not listed", app.follow(10000, () -> alert.isFinishing() && app.top() instanceof AlertsListActivity
                && alertCount() == listed));
        // named by its condition (the editor's default name): the contract's symbol, the operator and the price
        assertTrue("not named by its symbol", StandInLogin.withText(app.find(R.id.alerts_menu), "ACME >=" + atPrice) != null);
    }
}
