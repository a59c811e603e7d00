/*
 * A view whose only job is to paint a theme colour as its background.
 */
package sab.gt.shared.activity.orders.orderentry

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import res.ColorIds
import app.shared.util.BaseUIUtil

/** A simple view drawn as a divider */
class ImpactDivider(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        applyBackground()
    }

    /**
     * Called from init; calling it again re-reads the current theme colour.
     */
    fun applyBackground() {
        background = ColorDrawable(BaseUIUtil.getThemeColor(context, ColorIds.j))
    }
}
