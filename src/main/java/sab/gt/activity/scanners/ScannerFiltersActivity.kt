/*
 * Decides where the stock scanner opens and hosts the scanner filter screen. The companion's
 * launch reads the saved stock scanner filters. It opens the instrument list when those filters
 * are usable and this activity otherwise. When this activity opens, createFragment reads the
 * scanner type from the Intent extra that launch writes and builds the filter fragment for it. The
 * subscription comes from that fragment, so it has to exist before getSubscription is called.
 */
package sab.gt.activity.scanners

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activity.base.BaseSingleFragmentActivity
import app.shared.activity.base.BaseSubscription
import app.shared.persistent.UserPersistentStorage
import sab.gt.app.R
import sab.gt.impact.search.scanner.ScannerFiltersFragment
import sab.gt.impact.search.scanner.ScannerInstrumentsActivity
import sab.gt.impact.search.scanner.ScannerType
import utils.MessageUtils

class ScannerFiltersActivity : BaseSingleFragmentActivity<ScannerFiltersFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The navigation view closes the screen. If the toolbar or its navigation view is null, no
        // listener is set.
        twsToolbar?.navigationView?.setOnClickListener { finish() }
    }

    override fun createFragment(): ScannerFiltersFragment {
        // The key must match the one launch writes. -1 is the sentinel for a missing extra.
        val _type = intent.getIntExtra("sab.gt.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", -1)
        val type = if (_type == -1) {
            MessageUtils.logError("No Type is provided in ScannerFiltersActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            ScannerType.STOCKS
        } else {
            // The extra is an ordinal, so 0 maps to ScannerType.values()[0].
            ScannerType.values()[_type]
        }
        return ScannerFiltersFragment.createFragment(type, false, true)
    }

    /**
     * This depends on the fragment from createFragment already being attached, because of the !!.
     */
    override fun getSubscription(): BaseSubscription = fragment()!!.getOrCreateSubscription()

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back
    override fun supportsTheming() = true
    override fun supportsWideScreen() = true

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    companion object {
        /**
         * Exposes the method as a static for Java callers.
         */
        @JvmStatic
        fun startStockScanner(context: Context) {
            launch(context)
        }

        // Opens the stock instrument list when stock scanner filters are already saved, otherwise the filter screen
        fun launch(context: Context) {
            // When the storage or the saved string is null, or the block returns null, the elvis
            // falls through to the filter screen.
            val intent =
                UserPersistentStorage.getInstance()
                    ?.getScannerFilters(ScannerType.STOCKS.m_name)?.run {
                        split("\uFFFC").let { result ->
                            result.iterator().run {
                                when {
                                    hasNext() && next().length > 0 -> {
                                        ScannerInstrumentsActivity.createIntent(
                                            context,
                                            ScannerType.STOCKS, false, true
                                        )
                                    }
                                    else -> {
                                        null
                                    }
                                }
                            }
                        }
                    } ?: Intent(context, ScannerFiltersActivity::class.java).apply {
                        // Stores the ordinal that createFragment reads back.
                        putExtra("sab.gt.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", ScannerType.STOCKS.ordinal)
                    }
            context.startActivity(intent)
        }
    }
}
