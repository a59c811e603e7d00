package sab.gt.impact.login

import android.os.Bundle

import androidx.annotation.UiThread

import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import app.alratix.SimulatedLoginScreen
import sab.gt.activity.login.BaseFullAccessLoginActivity
import sab.gt.app.R
import app.shared.ui.TwsToolbar

/**
 * Impact-specific implementation of full access login screen to work with BaseFullAccessLoginActivity
 */
class ImpactFullAccessLoginActivity : BaseFullAccessLoginActivity<SimulatedLoginScreen?>() {
    /**
     * Full-access login screen using the shared base activity with the Impact layout, theme and
     * status bar.
     */
    override fun contentLayoutId() = R.layout.impact_login_activity
    /**
     * The status bar takes the content colour, with dark icons only in light mode so they stay
     * visible.
     */
    override fun initStatusBar() =
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.impact_content), !ThemeUtils.isDarkMode(this))

    override fun applyBackgroundColorFilter(doApply: Boolean) {
        // leave background drawable unchanged for Impact
    }

    override fun getThemeId() = ThemeUtils.getThemeVariant(this)

    @UiThread
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // Impact implementation - initialize toolbar navigation
        contentView().findViewById<TwsToolbar>(R.id.impact_login_toolbar).navigationView?.run {
            setOnClickListener { onBackPressed() }
        }
    }

    override fun provideLoginLogic() = SimulatedLoginScreen(this)

    /**
     * Zero means no window background resource is applied.
     */
    override fun windowBackground() = 0

    override fun setVersion(buildVersion: CharSequence?) {
        // intentionally blank - no version displayed for Impact
    }
}
