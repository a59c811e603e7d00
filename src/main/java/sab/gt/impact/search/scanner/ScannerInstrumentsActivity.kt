package sab.gt.impact.search.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activity.base.BaseActivity
import app.activity.base.BaseSingleFragmentActivity
import app.contract.state.ContractSelectedParcelable
import app.shared.persistent.UserPersistentStorage
import org.json.JSONException
import org.json.JSONObject
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.impact.search.scanner.ScannerFiltersSubscription.ScannerOption
import utils.MessageUtils

/**
 * Hosts ScannerInstrumentsFragment: the instruments found by a scanner for the chosen filter
 * options. Opened for result, a picked contract is handed back through parseResult.
 */
class ScannerInstrumentsActivity : BaseSingleFragmentActivity<ScannerInstrumentsFragment>(),
    ImpactQuotesPredefinedFragment.QueryContractActivity2 {

    override fun createFragment(): ScannerInstrumentsFragment {
        val type = ScannerType.values()[intent.getIntExtra(TYPE_KEY, ScannerType.STOCKS.ordinal)]
        @Suppress("DEPRECATION")
        val options = intent.getParcelableArrayListExtra<ScannerOption>(OPTIONS_KEY) ?: savedOptions(type)
        return ScannerInstrumentsFragment().apply {
            arguments = ScannerInstrumentsFragment.createFragmentBundle(type, options, intent.getBooleanExtra(RESULT_KEY, false))
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The Impact screens open it in the Impact container; the classic scanner screens do not.
        if (!intent.getBooleanExtra(TWS_STYLE_KEY, false)) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT)
        }
        super.onCreateGuarded(savedInstanceState)
        twsToolbars.forEach { toolbar -> toolbar.getNavigationView()?.setOnClickListener { onBackPressed() } }
    }

    override fun allowShowNavMenu(): Boolean = false

    /** A contract picked in the list (redirect mode) is the result of this screen. */
    override fun exitActivity(selectedParcelable: ContractSelectedParcelable) {
        setResult(Activity.RESULT_OK, Intent().putExtra(SELECTED_KEY, selectedParcelable))
        finish()
    }

    companion object {
        const val TYPE_KEY = "sab.gt.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"
        private const val OPTIONS_KEY = "sab.gt.impact.search.scanner.ScannerInstrumentsActivity.OPTIONS_KEY"
        private const val RESULT_KEY = "sab.gt.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY"
        private const val TWS_STYLE_KEY = "sab.gt.impact.search.scanner.ScannerInstrumentsActivity.TWS_STYLE_KEY"
        private const val SELECTED_KEY = "sab.gt.contractdetails.data"

        /** Opens the scanner with the given filter options. */
        @JvmStatic
        fun createIntent(context: Context, type: ScannerType, options: ArrayList<ScannerOption?>,
                         forResult: Boolean, twsStyle: Boolean): Intent =
            Intent(context, ScannerInstrumentsActivity::class.java)
                .putExtra(TYPE_KEY, type.ordinal)
                .putParcelableArrayListExtra(OPTIONS_KEY, ArrayList(options.filterNotNull()))
                .putExtra(RESULT_KEY, forResult)
                .putExtra(TWS_STYLE_KEY, twsStyle)

        /** Opens the scanner with the filter options saved for the type. */
        @JvmStatic
        fun createIntent(context: Context, type: ScannerType, forResult: Boolean, twsStyle: Boolean): Intent =
            Intent(context, ScannerInstrumentsActivity::class.java)
                .putExtra(TYPE_KEY, type.ordinal)
                .putExtra(RESULT_KEY, forResult)
                .putExtra(TWS_STYLE_KEY, twsStyle)

        @JvmStatic
        fun buildStartIntentWithSaved(context: Context, type: ScannerType, forResult: Boolean, twsStyle: Boolean): Intent =
            createIntent(context, type, forResult, twsStyle)

        /** The contract picked on this screen, from its result data. */
        @JvmStatic
        fun parseResult(data: Intent): ContractSelectedParcelable? {
            @Suppress("DEPRECATION")
            return data.getParcelableExtra(SELECTED_KEY)
        }

        /** The options saved for the type: JSON objects, each followed by the "\ufffc" separator. */
        private fun savedOptions(type: ScannerType): ArrayList<ScannerOption> {
            val result = ArrayList<ScannerOption>()
            val saved = UserPersistentStorage.getInstance()?.getScannerFilters(type.m_name) ?: return result
            for (text in saved.split("\ufffc")) {
                if (text.isEmpty()) continue
                try {
                    result.add(ScannerOption(JSONObject(text)))
                } catch (e: JSONException) {
                    MessageUtils.logError("ScannerInstrumentsActivity: skipped a saved scanner option: ${e.message}")
                }
            }
            return result
        }
    }
}
