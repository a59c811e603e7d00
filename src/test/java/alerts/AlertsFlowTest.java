package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import control.Control;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import orders.list.LiveOrder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.alerts.AlertEditActivity;
import sab.gt.activity.alerts.AlertsListActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Alerts, logged in on the in-process stand-in: the alerts screen lists the user's alerts ("t" l);
 * an alert saved as the editor saves it ("t" s) shows in the list, the editor opened on it shows its
 * details ("t" d), deactivated ("t" a) the row shows it inactive, deleted ("t" c) it leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AlertsFlowTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static class Done implements AlertCallback {
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        @Override public void onSuccess() { ok.set(true); }
        @Override public void onFailure() { ok.set(false); }
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = (ListView) app.find(R.id.alerts_menu);
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                LiveOrder alert = (LiveOrder) list.getAdapter().getItem(i);
                out.add(alert.getTicker() + (alert.getLiveOrder().isActive() ? "" : " (inactive)"));
            }
        }
        return out;
    }

    @Test
    public void alertsScreenShowsCreatedChangedAndDeletedAlerts() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        main.startActivity(new Intent(main, AlertsListActivity.class));
        assertTrue("no alerts screen", app.follow(10000, () -> app.top() instanceof AlertsListActivity && app.find(R.id.alerts_menu) != null));

        AlertInfo alert = new AlertInfo();
        alert.setAlertName("ACME above 120");
        alert.setAccount(Control.getInstance().getCurrentAccount().getAccountCode());
        AlertInfo.Condition price = new AlertInfo.Condition();
        price.setType(ConditionType.PRICE.getId());
        price.setConidEx("100001@NASDAQ");
        price.operator = ">=";
        price.setValue("120");
        price.logicBind = "n"; // the editor gives every condition its AND/OR/last key
        alert.getConditions().add(price);
        AlertManager saver = new AlertManager();
        Done saved = new Done();
        saver.sendAlert(false, alert, saved);
        assertTrue("no save reply", app.follow(10000, () -> saved.ok.get() != null));
        assertTrue(saver.getErrorText(), saved.ok.get());
        Long id = saver.getResultAlert().getAlertId();
        assertTrue("not listed: " + rows(), app.follow(10000, () -> rows().equals(List.of("ACME above 120"))));

        // a tap on the row opens the editor on the alert (AlertsController.itemClickListener): its details load
        main.startActivity(new Intent(main, AlertEditActivity.class).putExtra("sab.gt.act.order.orderId", id));
        assertTrue("no editor with the alert", app.follow(10000, () -> app.top() instanceof AlertEditActivity
                && "ACME above 120".equals(((TextView) app.find(R.id.name)).getText().toString())));
        TextView condition = app.find(R.id.conditionsList).findViewById(R.id.conditionText);
        assertTrue(condition.getText().toString(), condition.getText().toString().startsWith("ACME NASDAQ >=120"));
        app.top().finish();
        assertTrue(app.follow(5000, () -> app.top() instanceof AlertsListActivity));

        new ActivateRequest().activate(id, false, new Done());
        assertTrue("still active: " + rows(), app.follow(10000, () -> rows().equals(List.of("ACME above 120 (inactive)"))));

        new DeleteAlertCommand().cancelAlert(id, new Done());
        assertTrue("still listed: " + rows(), app.follow(10000, () -> rows().isEmpty()));
    }

    @Test
    public void editorShowsTheConditionOfTheFirstAlert() throws Exception {
        // the first alert (AlertsUtility.CreateFirstAlertTask: AlertInfo.create) has one condition with no AND/OR key
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        AlertManager saver = new AlertManager();
        Done saved = new Done();
        saver.save(true, AlertInfo.create("", null), saved);
        assertTrue("not saved", app.follow(10000, () -> Boolean.TRUE.equals(saved.ok.get())));
        main.startActivity(new Intent(main, AlertEditActivity.class).putExtra("sab.gt.act.order.orderId", saver.getResultAlert().getAlertId()));
        assertTrue("no editor with the condition", app.follow(10000, () -> app.top() instanceof AlertEditActivity
                && app.find(R.id.conditionsList).findViewById(R.id.conditionText) != null));
        TextView condition = app.find(R.id.conditionsList).findViewById(R.id.conditionText);
        assertEquals("Any account@Any account Any account", condition.getText().toString());
    }
}
