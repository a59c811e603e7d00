/*
 * Gives table code one way to run work on the UI thread, look up views and reach the Activity,
 * whatever holds the activity. BaseActivityHost goes through a BaseUiActivity and resolves the
 * Activity again on every call. Its runOnUiThread therefore reports false when no Activity is
 * available or the post throws. DirectActivityHost wraps a plain Activity and always reports true.
 */
package app.shared.ui.table;

import android.app.Activity;
import android.view.View;

import app.activity.base.BaseUiActivity;
import utils.MessageUtils;

/**
 * host for the table
 */
public interface ActivityHost {

    /**
     * @param runnable runs on ui thread
     * @return true if submitted
     */
    boolean runOnUiThread(Runnable runnable);

    /**
     * @param id id of the view
     * @return the view or child
     */
    View findViewById(int id);

    /**
     * The Activity currently behind the host; the BaseActivityHost version may return null, so
     * callers should check.
     */
    Activity activity();

    /**
     * host backed by a {@link BaseUiActivity}
     */
    class BaseActivityHost implements app.shared.ui.table.ActivityHost {
        public final BaseUiActivity activity;

        /**
         * @param activity base
         */
        public BaseActivityHost(BaseUiActivity activity) {
            this.activity = activity;
        }


        @Override
        public boolean runOnUiThread(Runnable runnable) {
            try {
                // Resolved per call through activity(), so the result follows whatever
                // BaseUiActivity.getActivity returns at that moment.
                Activity activity = activity();
                if (activity != null) {
                    activity.runOnUiThread(runnable);
                    return true;
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the caller sees false instead of a
                // crash.
                MessageUtils.logError("error: " + e);
            }
            return false;
        }

        @Override
        public View findViewById(int id) {
            // View lookup goes to the BaseUiActivity itself, not to the Activity that activity()
            // resolves.
            return activity.findViewById(id);
        }

        @Override
        public Activity activity() {
            return activity.getActivity();
        }
    }

    class DirectActivityHost implements ActivityHost {
        public final Activity activity;

        public DirectActivityHost(Activity activity) {

            this.activity = activity;
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            // There is no null check here, so the wrapped Activity must be non-null; the method
            // reports true whether or not the runnable has run yet.
            activity.runOnUiThread(runnable);
            return true;
        }

        @Override
        public View findViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public Activity activity() {
            return activity;
        }
    }
}
