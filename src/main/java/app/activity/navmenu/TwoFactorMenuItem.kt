/*
 * Turns the holder's chosen actions into display fields for a two-factor leaf entry: icon, tint,
 * text, link, description and action label, all fixed at construction. In every branch the icon
 * comes from a theme attribute and the tint is null. The branch taken depends only on the
 * primary/secondary pair. Subclasses supply the help address through getHelpUrl, which this
 * constructor calls before any subclass fields are set, so an override must not rely on its own
 * state.
 */
package app.activity.navmenu

import android.content.Context
import android.content.res.ColorStateList
import android.text.Html
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.compat.AndroidResources
import control.Control
import sab.gt.app.R
import utils.MessageUtils

abstract class TwoFactorMenuItem (context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder, private val itemType: NavMenuItem.Type = NavMenuItem.Type.TWO_FACTOR_TWS) : NavMenuItem {
    public val holder: MenuItemTwoFactorHolder = menuItemTwoFactorHolder
    @get:DrawableRes public final val iconResId: Int
    public final val iconTint: ColorStateList?
    public final val text: CharSequence?
    public final val linkUrl: String?
    public final val description: String
    @get:StringRes public final val actionResId: Int

    override fun getType(): NavMenuItem.Type = itemType

    override fun getChildren(): List<NavMenuItem>? {
        return null
    }

    override fun getChildCount(): Int = 0

    init {
        val typedValue = TypedValue()
        val theme = context.getTheme()
        // Resolves the themed icon attribute; if it does not resolve, resourceId stays 0.
        theme.resolveAttribute(R.attr.lorvaViaIcon, typedValue, true)
        val iconFromAttr: Int = typedValue.resourceId
        val primaryAction = menuItemTwoFactorHolder.primaryAction
        // Activated case: the description is the generate-response text and the action label is
        // add-user.
        if (primaryAction == MenuItemTwoFactorHolder.Action.GENERATE_CODE && menuItemTwoFactorHolder.secondaryAction == MenuItemTwoFactorHolder.Action.ADD_USER) {
            this.iconResId = iconFromAttr
            this.iconTint = null
            this.text = AndroidResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATED_CORE, "\${keyApp}")
            this.linkUrl = null
            this.description = AndroidResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE)
            this.actionResId = R.string.ADD_USER
        } else if (menuItemTwoFactorHolder.secondaryAction == null) {
            // Either recovery action shows recovery text and title, with no action label (0).
            if (menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.RECOVER_COMMON || menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.RECOVER_UUID) {
                this.iconResId = iconFromAttr
                this.iconTint = null
                this.text = AndroidResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_RECOVERY_CODE, "\${keyApp}")
                this.linkUrl = null
                this.description = AndroidResources.getWhiteLabeledString(R.string.IB_KEY_RECOVERY_TITLE, "\${keyApp}")
                this.actionResId = 0
            } else if (menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID || menuItemTwoFactorHolder.primaryAction == MenuItemTwoFactorHolder.Action.ADD_USER) {
                this.iconResId = iconFromAttr
                this.iconTint = null
                this.text = buildText(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTVATE_CORE, R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATE_LINK)
                this.linkUrl = if (Control.isMobileBuild()) null else getHelpUrl()
                this.description = AndroidResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "\${keyApp}")
                this.actionResId = 0
            } else {
                MessageUtils.logError("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
                this.iconResId = iconFromAttr
                this.iconTint = null
                this.text = null
                this.linkUrl = null
                this.description = holder.primaryAction.ordinal.toString()
                this.actionResId = 0
            }
        } else {
            // A secondary action without the generate-code/add-user pairing lands here and gets
            // the generic action label.
            MessageUtils.logError("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
            this.iconResId = iconFromAttr
            this.iconTint = null
            this.text = null
            this.linkUrl = null
            this.description = holder.primaryAction.ordinal.toString()
            this.actionResId = R.string.ACTION
        }
    }

    // On mobile builds the link part is left out and the text stays plain
    fun buildText(@StringRes mainResId: Int, @StringRes linkResId: Int): CharSequence {
        val output = AndroidResources.getWhiteLabeledString(mainResId, "\${keyApp}")
        // Off mobile, the link resource is joined after a space and the whole string is parsed as
        // HTML, so markup in either string renders as styled text.
        if (Control.isMobileBuild()) return output!!
        else return Html.fromHtml(output + " " + AndroidResources.getString(linkResId))
    }

    abstract fun getHelpUrl(): String?

}
