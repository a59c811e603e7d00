/*
 * A two-factor menu item that keeps all inherited behavior and only overrides its help URL key.
 */
package impact.settings

import android.content.Context
import app.activity.navmenu.MenuItemTwoFactorHolder
import app.activity.navmenu.TwoFactorMenuItem

class ImpactLorvaviaMenuItem(context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder): TwoFactorMenuItem(context, menuItemTwoFactorHolder) {
    override fun getHelpUrl(): String = "impact_lorvavia"
}
