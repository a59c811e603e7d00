/*
 * Picks the pending-tasks bottom sheet's button text and layout from the legacy-menu flag: legacy
 * keeps the inherited text and the plain layout, and otherwise the REVIEW_TASKS string and the
 * account-menu layout are used.
 */
package app.activity.base;

import sab.gt.app.R;
import sab.gt.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import app.shared.persistent.AppConfig;

import app.compat.AndroidResources;

public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {

    @Override
    public String getReviewTasksButtonText() {
        if (AppConfig.instance.shouldShowLegacyMenu()) {
            return super.getReviewTasksButtonText();
        }
        return AndroidResources.getString(R.string.REVIEW_TASKS);
    }

    @Override
    public int layoutId() {
        return AppConfig.instance.shouldShowLegacyMenu()
                ? R.layout.pending_tasks_layout
                : R.layout.pending_tasks_layout_account_menu;
    }
}
