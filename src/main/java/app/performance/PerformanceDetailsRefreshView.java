/*
 * Keeps a count badge hidden once its views are bound.
 */
package app.performance;

import android.view.View;

import app.shared.ui.CountBadge;

public class PerformanceDetailsRefreshView extends CountBadge {

    public PerformanceDetailsRefreshView(View view, int id, int layoutId, String label, boolean visible) {
        super(view, id, layoutId, label, visible);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // hide runs after super.bindViews, so the views it acts on are already bound and the badge
        // starts hidden.
        hide();
    }
}
