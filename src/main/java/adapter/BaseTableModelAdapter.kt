package adapter

import android.content.Context
import android.content.res.ColorStateList
import app.activity.navmenu.MenuItemTwoFactorHolder
import app.activity.navmenu.TwoFactorHelpMenuItem
import app.activity.navmenu.TwoFactorMenuItem

/**
 * What the two-factor block of the security settings shows for the holder's action pair: the
 * same icon, text, link and labels as the nav menu's two-factor help item. The primary button
 * shows the item's description, the secondary button its action label (0 = no secondary).
 */
class BaseTableModelAdapter(context: Context, val holder: MenuItemTwoFactorHolder) {
    private val item: TwoFactorMenuItem = TwoFactorHelpMenuItem(context, holder)

    fun iconResId(): Int = item.iconResId

    fun iconTint(): ColorStateList? = item.iconTint

    fun contentText(): CharSequence? = item.text

    fun getLinkUrl(): String? = item.linkUrl

    fun primaryButtonText(): String = item.description

    fun secondaryButtonTextResId(): Int = item.actionResId
}
