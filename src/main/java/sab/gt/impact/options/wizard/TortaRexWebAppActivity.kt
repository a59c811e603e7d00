/*
 * Base activity for the options wizard web app. It creates an ImpactOptionsWizardWebAppFragment
 * with the launch extras as its arguments and leaves the option chain intent, flags and toolbar
 * holder to subclasses. It also turns off the nav menu, the launchpad and navigation-root
 * behavior. Records pushed in later retitle the toolbar through the holder stored in
 * onCreateGuarded. A record that has no option chain link opens the chain screen instead and
 * closes this one.
 */
package sab.gt.impact.options.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import control.Record
import app.flags.IntFlags
import app.activity.contractdetails.ContractTextStyler
import app.activity.webdriver.WebDrivenFragmentActivity
import app.shared.activity.orders.OrderUtils
import app.shared.ui.TwsToolbar
import app.shared.util.BaseUIUtil
import app.login.telemetry.MenuTelemetry
import text.CoreUtils

abstract class TortaRexWebAppActivity : WebDrivenFragmentActivity<ImpactOptionsWizardWebAppFragment>() {
    /**
     * Null until onCreateGuarded runs; until then updateFromRecordUi has no effect.
     */
    private var m_toolbarHolder: ToolbarHolder? = null

    abstract fun optionChainFlags(): IntFlags?

    abstract fun optionChainIntent(record: Record): Intent?
    abstract fun toolbarHolder(): ToolbarHolder?

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_toolbarHolder = toolbarHolder()
        MenuTelemetry.reportOptionsToolsOpened()
    }

    fun updateFromRecordUi(record: Record) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so this may be called
        // from any thread.
        runOnUiThread { m_toolbarHolder?.bindRecord(record) }
    }

    fun openOptionChainActivityDueToMissingLink(record: Record) {
        val intent = optionChainIntent(record)
        if (intent != null) startActivity(intent)
        // finish runs even when the subclass returns no intent, so this screen closes either way.
        finish()
    }

    override fun screenNameForFeedback(): String {
        return "OptionsWizard"
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun isNavigationRoot(): Boolean {
        return false
    }

    override fun createFragment(): ImpactOptionsWizardWebAppFragment? {
        val f = ImpactOptionsWizardWebAppFragment()
        // All launch extras, including conidExchange, become the arguments. With no extras the
        // arguments are null, and requireArguments in the fragment then throws.
        f.arguments = intent?.extras
        return f
    }

    abstract class ToolbarHolder(twsToolbar: TwsToolbar, val context: Context?) : ContractTextStyler(context) {
        abstract fun getForegroundColorAttr(): Int

        val titleView: TextView = twsToolbar.titleView as TextView

        // Shows "<symbol> <formatted text>" with the symbol tinted by the theme color
        fun bindRecord(record: Record) {
            val symbol = record.symbol()
            val position = record.position()
            val currency = record.currency()
            // The title is left unchanged unless symbol, position and currency are all non-empty.
            if (!CoreUtils.isEmpty(currency) && !CoreUtils.isEmpty(position) && !CoreUtils.isEmpty(symbol)) {
                val fmtPosition = OrderUtils.formatCurrencyText(position, true, currency, "")
                val title = symbol + " " + fmtPosition
                val styledTitle = SpannableStringBuilder(title)
                val fgColor = BaseUIUtil.getThemeColor(context, getForegroundColorAttr())
                val span = ForegroundColorSpan(fgColor)
                // For example, symbol "ABC" gives "ABC " followed by the formatted position, and
                // the span covers indices 0 until 3. Only the symbol is tinted, and because the
                // span is exclusive at both ends, text inserted at its edges stays untinted.
                styledTitle.setSpan(span, 0, symbol.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                titleView.text = styledTitle
            }
        }
    }
}
