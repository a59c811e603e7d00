/*
 * Hosts the news language settings fragment. The static start intent opens this screen, and the
 * new fragment receives the launching intent's extras as its arguments. The title bar layout
 * depends on the build type.
 */
package sab.gt.activity.melneno.restapiwebapp.news2

import android.content.Context
import android.content.Intent

import control.AllowedFeatures

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity
import sab.gt.app.R

class NewsLanguageSettingsActivity : RestWebAppActivity<NewsLanguageSettingsFragment>() {
    public companion object {
        @JvmStatic
        fun getStartIntent(context: Context): Intent = Intent(context, NewsLanguageSettingsActivity::class.java)
    }

    override fun customTitleLayoutId(): Int {
        // Internal builds get the no-FYI back title bar; all other builds get the no-feedback one.
        if (AllowedFeatures.isInternalBuild()) return R.layout.window_title_nofyi_back
        else return R.layout.window_title_nofeedback_back
    }

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun createFragment(): NewsLanguageSettingsFragment? {
        val fragment = NewsLanguageSettingsFragment()
        fragment.setArguments(this.intent.extras)
        return fragment
    }
}
