/*
 * Hosts the Impact settings navigation graph and its collapsible toolbar. onCreateGuarded sets the
 * container type, content view, fragment holder and app bar, then calls the base setup, then sets
 * the toolbar behavior and title handling. On each destination change deeper screens get an
 * expanded toolbar, and reconnect-preference sync requests are passed to the security fragment
 * when it is the one shown.
 */
package sab.gt.impact.setting

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import app.activity.base.BaseActivity
import app.activity.base.BaseFragmentActivity
import sab.gt.activity.config.BaseSettingsActivity
import sab.gt.app.R

class ImpactSettingsActivity : BaseSettingsActivity() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        setContentView(R.layout.impact_settings)
        // m_fragmentHolder and m_appbar are assigned before super.onCreateGuarded runs, so they
        // are already set for anything that call does.
        m_fragmentHolder = findViewById(R.id.nav_host_fragment)
        m_appbar = findViewById(R.id.appBarLayout)
        super.onCreateGuarded(savedInstanceState)
        setBehaviors(BaseFragmentActivity.ToolbarBehavior.SHRINK, true)
        setupTitleHandling()
    }

    override fun destinationChanged(destination: NavDestination, controller: NavController) {
        super.destinationChanged(destination, controller)

        // a previous back-stack entry means a deeper settings screen is shown
        val previousBackStackEntry: NavBackStackEntry? = controller.previousBackStackEntry
        // On the root screen there is no previous entry, and the toolbar is left to the main
        // fragment, which restores its own state.
        if (previousBackStackEntry != null) {
            // -> expanded toolbar
            twsToolbarCollapser?.setExpanded(true, true)
        }
    }

    override fun syncAutoReconnectPreference() {
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        if (fragment != null) {
            // Navigation makes the current destination's fragment the primary navigation fragment,
            // so only the visible security screen is synced.
            val primaryNavigationFragment: Fragment? = fragment.childFragmentManager.getPrimaryNavigationFragment()
            if (primaryNavigationFragment is ImpactSecuritySettingFragment) {
                primaryNavigationFragment.syncRequiredPreference()
            }
        }
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_simple_collapsible_noprivacy
    }
}
