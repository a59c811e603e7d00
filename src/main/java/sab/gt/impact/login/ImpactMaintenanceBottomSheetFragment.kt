/*
 * Gives the shared maintenance bottom sheet the impact icon and a divider colour read from the
 * theme attribute. ImpactLoginActivity creates it through newInstance.
 */
package sab.gt.impact.login

import android.content.Context
import sab.gt.app.R
import app.shared.activity.login.BaseMaintenanceBottomSheetFragment
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil

class ImpactMaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    override fun maintenanceIconResourceId(): Int {
        return R.drawable.ic_impact_maintenance;
    }

    override fun dividerBackgroundColor(context: Context): Int {
        return BaseUIUtil.getThemeColor(context, R.attr.impact_border);
    }

    companion object {
        /**
         * Returned as the base dialog type expected by createMaintenanceBottomSheet.
         */
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactMaintenanceBottomSheetFragment()
        }
    }
}
