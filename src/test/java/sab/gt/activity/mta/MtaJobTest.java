package sab.gt.activity.mta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import alerts.AlertInfo;
import alerts.ConditionType;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The trading assistant after the login. This build shows no entry to it (the notification
 * settings, NotificationSettingFragment.setupMta, are the other build's): it is started with the intent they start
 * it with. The trading assistant screen asks the server for the account's assistant alert (its
 * tool id, app.flags.MtaAlertTool) and holds it as the alert it edits; a section switches on (its title follows);
 * back saves the alert, which the assistant shows again when it is opened next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class MtaJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void assistantLoadsTheAccountsAlert() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, MtaActivity.class));
        assertTrue(app.follow(10000, () -> app.top() instanceof MtaActivity && alert() != null));
        assertTrue("the assistant stays behind its progress", app.follow(5000, () -> !app.dialogTexts().contains(
                app.top().getString(R.string.progress_message))));
        assertEquals(Long.valueOf(55834574848L), alert().tollId);
        assertEquals("DU100001", alert().getAccount());
        // the P&L section's amounts are labelled in the account's currency, the loss and the profit beside their sliders
        assertEquals("Daily P&L (USD)", ((TextView) app.find(R.id.profitLabel)).getText().toString());
        assertEquals("Loss", ((TextView) app.find(R.id.profitSteppers).findViewById(R.id.primaryLabel)).getText().toString());
        assertEquals("Profit", ((TextView) app.find(R.id.profitSteppers).findViewById(R.id.secondaryLabel)).getText().toString());

        // the e-mail field says what it takes; the time zone's info icon shows, and a tap on it tells about the time zone
        assertEquals("Send to email", String.valueOf(((EditText) app.find(R.id.messageInput)).getHint()));
        ImageView info = (ImageView) app.find(R.id.timeZoneInfo);
        assertTrue(info.getDrawable() != null && info.getWidth() > 0);
        StandInLogin.tap(info);
        assertEquals(app.top().getString(R.string.timeZoneInfo), ShadowToast.getTextOfLatestToast());
        // the P&L section's percent slider shows its value with its "%"; a finger drawn along the bar moves it
        TextView percent = app.find(R.id.lossSeekBar).findViewById(R.id.primaryValueText);
        assertNotNull("the percent slider shows no value", percent);
        String before = String.valueOf(percent.getText());
        StandInLogin.slide(app.find(R.id.lossSeekBar).findViewById(R.id.primarySeekBar));
        String moved = String.valueOf(percent.getText());
        assertTrue(before + " -> " + moved, before.matches("\\d+%") && moved.matches("\\d+%") && !moved.equals(before));

        CompoundButton range = app.find(R.id.rangeSection).findViewById(R.id.sectionToggle);
        String off = ((TextView) app.find(R.id.rangeTitle)).getText().toString();
        assertFalse(range.isChecked());
        range.performClick();
        app.follow(500, () -> false);
        assertTrue(range.isChecked());
        assertNotEquals(off, ((TextView) app.find(R.id.rangeTitle)).getText().toString());

        // with an e-mail address to notify, back saves the changed alert and leaves; opened again, the assistant shows
        // the saved section on
        ((EditText) app.find(R.id.messageInput)).setText("demo@example.com");
        Activity assistant = app.top();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            assistant.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertTrue("the assistant did not close: " + app.dialogTexts(), app.follow(10000, assistant::isFinishing));
        app.follow(600, () -> false);
        app.top().startActivity(new Intent(app.top(), MtaActivity.class));
        assertTrue(app.follow(10000, () -> app.top() != assistant && app.top() instanceof MtaActivity && alert() != null));
        assertTrue("the section was not saved", app.follow(5000, () ->
                ((CompoundButton) app.find(R.id.rangeSection).findViewById(R.id.sectionToggle)).isChecked()));
        // the saved alert's percent condition holds the value the slider showed, which it shows again
        assertEquals(moved, ((List<AlertInfo.Condition>) alert().getConditions()).stream().filter(c -> c.getType()
                == ConditionType.CONDITION_TYPE_PERCENT.getCode()).findFirst().get().getValue() + "%");
        assertEquals(moved, ((TextView) app.find(R.id.lossSeekBar).findViewById(R.id.primaryValueText)).getText().toString());
    }

    private AlertInfo alert() {
        AlertInfo a = ((MtaActivity) app.top()).fragment().subscription().getCurrentAlert();
        return a != null && a.getAlertId() != null ? a : null;
    }
}
