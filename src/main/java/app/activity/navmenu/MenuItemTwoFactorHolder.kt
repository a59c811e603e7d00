/*
 * Two-factor menu entry that picks its primary action, and an optional secondary action, once at
 * construction. The choice rests on activation status, whether local activation is allowed, a
 * stored recovery id and a recovery block check. The two-factor item class reads the pair to pick
 * its icon, text and action label.
 */
package app.activity.navmenu

import android.content.Intent
import control.AllowedFeatures
import app.lorvavia.RecoveryGate
import app.impact.ImpactMenuItem
import lorvavia.LorvaViaPlatformAccessor
import app.shared.persistent.AppConfig
import utils.LorvaViaStatus

class MenuItemTwoFactorHolder(platformAccessor: LorvaViaPlatformAccessor, blockedTwsFlow: Boolean, blockedRecoveryFlow: Boolean, caption: String, helpResId: Int? = null, details: String? = caption, shortCaption: String = caption) : ImpactMenuItem(caption, helpResId, details, Intent(), shortCaption) {
    public val primaryAction: Action
    public val secondaryAction: Action?
    public enum class Action {
        ACTIVATE_VIA_SID, ADD_USER, GENERATE_CODE, RECOVER_COMMON, RECOVER_UUID, VERIFY_PHONE
    }

    init {
        val hasBook = AppConfig.instance.hasRecoveryUuid()
        val isInBlockTime = RecoveryGate.isBlocked(blockedRecoveryFlow)
        val hasActivations = AllowedFeatures.isLorvaViaLocalAllowed(platformAccessor, blockedTwsFlow)
        // Priority order: an activated app gets generate-code plus add-user. Otherwise the first
        // true check among local activation, stored recovery id and block time picks activate,
        // recover-by-id or common recovery. If none is true the result is add-user; every
        // non-activated case has no secondary action.
        if (LorvaViaStatus.instance.isActivated()) {
            primaryAction = Action.GENERATE_CODE
            secondaryAction = Action.ADD_USER
        } else {
            secondaryAction = null
            if (hasActivations) primaryAction = Action.ACTIVATE_VIA_SID
            else {
                if (hasBook) primaryAction = Action.RECOVER_UUID
                else {
                    if (isInBlockTime) primaryAction = Action.RECOVER_COMMON
                    else primaryAction = Action.ADD_USER
                }
            }
        }
    }
}
