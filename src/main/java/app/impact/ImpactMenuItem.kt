package app.impact

import android.content.Intent
import app.activity.navmenu.NavMenuItemDescriptor

/**
 * Extended Impact menu item that optionally shows a subtitle; the short caption is the descriptor's tag
 * (as MenuItemsProvider passes it).
 */
open class ImpactMenuItem(
    caption: String,
    iconId: Int?,
    subtitle: String? = caption,
    intent: Intent,
    shortCaption: String? = "NULL",
) : NavMenuItemDescriptor(caption, subtitle, iconId, intent, tag = shortCaption)
