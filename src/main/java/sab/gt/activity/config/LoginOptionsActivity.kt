/*
 * Hosts the login options screen and provides a hidden way to reach it. A click listener attached
 * to a page's logo feeds taps into a TapCounter, whose action starts this activity. The screen
 * hides the nav menu and the trade launchpad, and the fragment it shows depends on the device's
 * country override setting.
 */
package sab.gt.activity.config

import android.content.Intent
import android.view.View
import sab.gt.app.R
import shared.app.DeviceInfo
import utils.MessageUtils
import utils.TapCounter

class LoginOptionsActivity : PreferenceFragmentActivity<ProdLoginOptionsFragment>() {
    companion object {
        @JvmStatic
        fun addBackdoorClickListener(view: View?) {
            view?.setOnClickListener(BackdoorClickListener(view))
        }

        /** The white-label logo of a login page is the tap target that opens the login options. */
        @JvmStatic
        fun setupLogo(logo: View?) {
            addBackdoorClickListener(logo)
        }

        // Opens the login options screen after repeated taps on the view.
        class BackdoorClickListener(view: View) : View.OnClickListener {
            /**
             * Each listener owns its own counter, so taps on different views are counted
             * separately.
             */
            val tapCounter = TapCounter(5, { openLoginOptions(view) }, 2000L)

            fun openLoginOptions(view: View) {
                view.context.startActivity(Intent(view.context, LoginOptionsActivity::class.java))
            }

            override fun onClick(view: View) {
                tapCounter.tap()
                MessageUtils.logDebug("header right icon click. m_count=${tapCounter.count()}")
            }
        }
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun createFragment(): ProdLoginOptionsFragment =
        if (DeviceInfo.isCountryOverrideEnabled())
            LoginOptionsFragment()
        else
            ProdLoginOptionsFragment()
}
