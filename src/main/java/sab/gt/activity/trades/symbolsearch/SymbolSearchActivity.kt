/*
 * Hosts a SymbolSearchFragment in a single-fragment activity and builds the Intent that starts it.
 * The fragment is created from this activity's intent extras, so the values launch puts in the
 * Intent are what the fragment receives.
 */
package sab.gt.activity.trades.symbolsearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher

import app.activity.base.BaseSingleFragmentActivity

class SymbolSearchActivity : BaseSingleFragmentActivity<SymbolSearchFragment>() {
    companion object {
        const val DATES = "SYMBOL_SEARCH_DATES"
        const val CAPPED = "SYMBOL_SEARCH_CAPPED"

        @JvmStatic
        fun startActivityForResult(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>?,
            filters: String?,
            selectedFilters: String?,
            dates: String?,
            capped: Boolean?,
        ) {
            // Static entry point for Java callers; it forwards its arguments unchanged to launch.
            launch(activity, launcher, filters, selectedFilters, dates, capped)
        }

        fun launch(
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>?,
            filters: String?,
            selectedFilters: String?,
            dates: String?,
            capped: Boolean?,
        ) {
            val intent = Intent(activity, SymbolSearchActivity::class.java)

            // All extras, including dates and capped, are added only when filters is non-null;
            // otherwise the activity starts with none.
            if (filters != null) {
                intent.putExtra("sab.gt.activity.transparent", true)
                intent.putExtra("UNLIMITED_TRADES_FILTERS", filters)
                intent.putExtra("UNLIMITED_TRADES_SELECTED_FILTERS", selectedFilters)
                intent.putExtra(DATES, dates)
                intent.putExtra(CAPPED, capped)
            }

            // With a null launcher nothing is started; any result arrives through the launcher's
            // callback.
            launcher?.launch(intent)
        }
    }

    override fun supportsTheming(): Boolean = true

    override fun supportsWideScreen(): Boolean = true

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun createFragment(): SymbolSearchFragment = SymbolSearchFragment.newInstance(intent.extras)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Fullscreen is set before the base class setup runs.
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }
}
