/*
 * Hosts a single ManageItemsFragment. start puts a storage key into the intent extras, and
 * createFragment reads it back to build the fragment. The overrides turn on wide-screen support
 * and theming, hide the nav menu and the launchpad, and make a nav menu click act as Back.
 */
package sab.gt.ui.manageitems

import android.app.Activity
import android.content.Intent
import android.view.View
import app.activity.base.BaseSingleFragmentActivity
import sab.gt.app.R

class ManageItemsActivity : BaseSingleFragmentActivity<ManageItemsFragment>() {

    override fun supportsWideScreen(): Boolean = true
    override fun supportsTheming(): Boolean = true
    override fun allowShowNavMenu(): Boolean = false
    override fun enableImpactTradeLaunchpad(): Boolean = false

    companion object {
        @JvmStatic
        fun start(activity: Activity, storageKey: String, setTransparentStatusBar: Boolean) {
            val intent = Intent(activity, ManageItemsActivity::class.java)
            // When false, no transparency extra is added at all.
            if (setTransparentStatusBar) {
                val transparent = true
                intent.putExtra("sab.gt.activity.transparent", transparent)
            }
            // Uses the fragment's argument key, so createFragment reads the value back under the
            // same name.
            intent.putExtra(ManageItemsFragment.STORAGE_KEY_ARGUMENT, storageKey)
            activity.startActivity(intent)
        }

    }

    override fun onNavMenuClick(view: View?) {
        onBackPressed()
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun createFragment(): ManageItemsFragment {
        // The return inside let exits createFragment. If the extras or the key are missing,
        // execution falls through to the exception.
        intent.extras?.getString(ManageItemsFragment.STORAGE_KEY_ARGUMENT)?.let { storageKey ->
            return  ManageItemsFragment.newInstance(storageKey)
        }
        throw IllegalArgumentException("ManageItemsActivity needs a storage key.")
    }
}
