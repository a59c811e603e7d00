package app.shared.activity.login

import android.content.Context
import androidx.annotation.ColorInt
import res.ColorIds
import res.Drawables
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil

/**
 * This class represents a simple informational panel shown to the users when there are currently any maintenance messages.
 * This uses the [BaseMaintenanceBottomSheetFragment] for the common code.
 */
class MaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {

    /**
     * Resolved from the current theme, so the divider follows the active theme's color.
     */
    @ColorInt
    override fun dividerBackgroundColor(context: Context): Int {
        return BaseUIUtil.getThemeColor(context, ColorIds.maintenanceDividerColor)
    }

    /**
     * The same icon fills both the single-message and the list icon views.
     */
    override fun maintenanceIconResourceId(): Int {
        return Drawables.maintenanceIcon
    }

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = MaintenanceBottomSheetFragment()
    }
}
