/*
 * Concrete two-factor item whose help address is a fixed knowledge-base page.
 */
package app.activity.navmenu

import android.content.Context

class TwoFactorHelpMenuItem(context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder) : TwoFactorMenuItem(context, menuItemTwoFactorHolder) {

    public override fun getHelpUrl(): String? {
        return "https://kb.example/node/3237"
    }

}
