package app.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import app.shared.activity.base.RoRwSwitchContract;
import app.shared.activity.base.RoRwSwitchLogic;

/**
 * A contract details screen or section (activity or fragment) that the contract details actions
 * start screens from: directly, or through the read-only/read-write switch for inactive accounts.
 */
public interface ContractDetailsHost extends RoRwSwitchContract {

    Context getContext();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    @Override
    RoRwSwitchLogic roRwSwitchLogic();

    /** A child screen (order ticket and the like) is about to open from the host. */
    void childNavigation(boolean opening);
}
