/*
 * Hosts a single ImpactOptionChainFragment full screen, with the header button, navigation menu
 * and trade launchpad turned off. Callers build the launch intent with getStartActivityIntent,
 * which packs the startup parameters as extras, and createFragment passes those same extras to the
 * fragment as its arguments. Toolbar lookups and back presses go to the fragment.
 */
package app.impact.options

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activity.base.BaseSingleFragmentActivity
import app.trader.shared.options.OptionsUtils
import app.shared.ui.TwsToolbar
import app.login.telemetry.MenuTelemetry

class ImpactOptionChainActivity : BaseSingleFragmentActivity<ImpactOptionChainFragment>() {


    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, startupParam: OptionsUtils.StartupParam): Intent {
            val intent = Intent(context, ImpactOptionChainActivity::class.java)
            // If an instance is already in the task, the activities above it are cleared and that
            // instance receives the intent through onNewIntent rather than a new one being
            // created.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtras(ImpactOptionChainFragment.prepareStartArgs(Bundle(), startupParam))
            return intent
        }
    }

    override fun createFragment(): ImpactOptionChainFragment {
        val fragment = ImpactOptionChainFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun showHeaderFyiButton(): Boolean {
        return false
    }

    override fun getTwsToolbar(): TwsToolbar? {
        return fragment()?.toolbar()
    }

    override fun getTwsToolbars(): MutableList<TwsToolbar> {
        // A missing fragment or toolbar is filtered out, which gives an empty list rather than one
        // holding null.
        return mutableListOf(fragment()?.toolbar())
            .mapNotNullTo(mutableListOf()) { it }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
        MenuTelemetry.reportOptionsToolsOpened()
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // The != true test treats a missing fragment (null) the same as a fragment that did not
        // consume the press, so default back handling runs in both cases.
        if (fragment()?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun screenNameForFeedback(): String {
        return "Impact Option Chain"
    }

    override fun supportsTheming(): Boolean {
        return true
    }
}
