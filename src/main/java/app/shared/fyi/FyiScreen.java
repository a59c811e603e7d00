package app.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.ScrollControlListView;
import app.shared.util.ResultCallback;

/**
 * A screen showing the FYI notification list (sab.gt.activity.fyi.BaseFyiFragment): what the list
 * logic (BaseFyiListLogic) and the notification host read from it.
 */
public interface FyiScreen {
    Activity activity();

    FyiSubscription subscription();

    BaseSubscription getSubscription();

    View contentView();

    ScrollControlListView listView();

    /** The id of the notification to open expanded, or null. */
    String fyiIdToExpand();

    void startFullAuthenticationIfNeeded(ResultCallback callback);

    /** A notification update arrived (push extras). */
    void updateArrived(Bundle extras);
}
