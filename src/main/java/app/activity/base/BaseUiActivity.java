package app.activity.base;

import android.app.Activity;
import android.view.View;

/**
 * A screen a table can be bound to: an activity (BaseActivity) or a fragment host (ActivityHost). The table host
 * looks up its views and the live activity through it.
 */
public interface BaseUiActivity {
    /** Generic as Activity's own, so an activity implements it as it is. */
    <T extends View> T findViewById(int id);

    Activity getActivity();
}
