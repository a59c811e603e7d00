package app.impact

import android.content.Intent
import app.activity.navmenu.NavMenuItemDescriptor

/**
 * Extended Impact menu item that optionally shows a subtitle.
 */
internal open class ImpactMenuItem(
    caption: String,
    iconId: Int?,
    public val subtitle: String? = caption,
    intent: Intent,
    shortCaption: String = caption,
) : NavMenuItemDescriptor(caption, shortCaption, iconId, intent)
