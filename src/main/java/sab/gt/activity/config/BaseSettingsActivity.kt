package sab.gt.activity.config

import android.app.Dialog
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import app.activity.base.BaseFragmentActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.config.AutoReconnectSyncListener
import app.shared.ui.TwsToolbar

/**
 * Base activity for settings screens hosted in a navigation graph.
 */
abstract class BaseSettingsActivity : BaseFragmentActivity<BaseSubscription>(), AutoReconnectSyncListener {


    /**
     * Handle title changing when switching navigation against items in the nav graph.
     * Also sets up the back/up button handling.
     */
    fun setupTitleHandling() {
        // Set the navController
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Called on every navigation, including the start destination, so the title always follows
        // the current graph node.
        navController.addOnDestinationChangedListener { controller: NavController, destination: NavDestination, _: Bundle?, ->
            destinationChanged(destination, controller)
        }
        // Handle back buttons
        for (toolbar: TwsToolbar in getTwsToolbars()) {
            // Toolbar up presses go through the same back path as the system button, so registered
            // back callbacks also apply.
            toolbar.navigationView?.setOnClickListener { _ -> onBackPressed() }
        }
    }


    /**
     * Handle changing the title (user sees when they switch navigations choices from a setting menu)
     */
    open fun destinationChanged(destination: NavDestination, controller: NavController) {
        for (toolbar: TwsToolbar in getTwsToolbars()) {
            // A destination with no label gives the text "null" here.
            toolbar.setTitleText(destination.label.toString())
        }
    }


    /** We do not allow the side menu to show up from within settings. */
    override fun allowShowNavMenu() : Boolean {
        return false
    }

    /** Subclasses must implement sync of the AutoReconnect preference. */
    abstract override fun syncAutoReconnectPreference();


    /** Disables the Impact trade launchpad on settings screens. */
    public override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }


    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }


    /**
     * The visible nav fragment gets the first chance to build the dialog; a null from it falls
     * back to the activity's own handling.
     */
    override fun onCreateDialog(dialogID : Int, data : Bundle?) : Dialog? {
        var base = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.primaryNavigationFragment
        if (base is BaseCommonSettingFragment) {
            base.onCreateDialog(dialogID, data, this)?.let {
                return it
            }
        }
        return super.onCreateDialog(dialogID, data)
    }
}
