package sab.gt.impact.dividends;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.contract.state.ContractSelectedParcelable;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Dividends (job 42) from the app's start: log in, open the dividend history the way contract details'
 * market data section does (MarketDataFragment: conidExchange + the contract's ContractSelectedParcelable);
 * the "ca" reply of the stand-in fills the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DividendsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void dividendHistoryOfTheContractArrives() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        String conidExchange = "100001@NASDAQ";
        ContractSelectedParcelable contract = ContractSelectedParcelable.fromRecord(Control.getInstance().getRecord(conidExchange));
        main.startActivity(new Intent(main, DividendsActivity.class)
                .putExtra("sab.gt.activity.conidExchange", conidExchange)
                .putExtra("sab.gt.contractdetails.data", contract));

        assertTrue("no dividends shown", app.follow(15000, () -> app.top() instanceof DividendsActivity
                && app.find(R.id.dividend_list) != null && app.find(R.id.dividend_list).getVisibility() == View.VISIBLE
                && !((BaseFixedColumnTableRowAdapter) ((RecyclerView) app.find(R.id.dividend_list)).getAdapter()).getRows().isEmpty()));
    }
}
