/*
 * Supplies the activity controller with two choices: starting the complete-application flow and
 * then setting the login flag, and picking which navigation menu to build for an activity's
 * fragment view.
 */
package app.activity.base

import android.app.Activity
import android.view.View
import control.Control
import sso.AssoAuthenticator
import app.activity.navmenu.AbstractNavMenu
import app.activity.navmenu.TwsNavMenu
import sab.gt.activity.navmenu.accountmenu.AccountNavigationDrawer
import app.shared.persistent.AppConfig

open class BaseActivityDelegate (activityInterface: BaseActivityController.ActivityHost) : BaseActivityController(activityInterface) {

  override fun showFeatureIntroActivity(activity: Activity) {
    AssoAuthenticator.openCompleteApplication(activity)
    // Set only after openCompleteApplication returns, so the flag follows the launch of that flow.
    Control.getInstance().setLoginFlag(true)
  }

  override fun createNavMenuFragment(fragmentView: View, activity: BaseActivity<*>): AbstractNavMenu {
    // The legacy switch is read on every call. False gives the account drawer; true gives
    // TwsNavMenu. Both are built on the same view and activity.
    return if (!AppConfig.instance.shouldShowLegacyMenu())
          AccountNavigationDrawer(fragmentView, activity)
        else
          TwsNavMenu(fragmentView, activity)
  }

}
