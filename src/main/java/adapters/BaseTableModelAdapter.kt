package adapters

import android.content.Context
import android.content.res.ColorStateList
import app.activity.navmenu.MenuItemTwoFactorHolder
import app.activity.navmenu.TwoFactorMenuItem
import impact.settings.ImpactLorvaviaMenuItem

/**
 * What the two-factor block of the Impact security settings shows for the holder's action pair:
 * the same icon, text, link and labels as the Impact settings two-factor menu item. The primary
 * button shows the item's description, the secondary button its action label (0 = no secondary).
 */
class BaseTableModelAdapter(context: Context, val holder: MenuItemTwoFactorHolder) {
    private val item: TwoFactorMenuItem = ImpactLorvaviaMenuItem(context, holder)

    val iconResId: Int
        get() = item.iconResId

    val text: CharSequence?
        get() = item.text

    val linkUrl: String?
        get() = item.linkUrl

    val primaryText: String
        get() = item.description

    val secondaryTextRes: Int
        get() = item.actionResId

    fun getIconTint(): ColorStateList? = item.iconTint
}
