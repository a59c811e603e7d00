package app.impact

import android.content.Intent
import app.activity.navmenu.NavMenuItemDescriptor

/**
 * Extended Impact menu item that optionally shows a subtitle.
 */
open class ImpactMenuItem(
    caption: String,
    iconId: Int?,
    subtitle: String? = caption,
    intent: Intent,
) : NavMenuItemDescriptor(caption, subtitle, iconId, intent)
