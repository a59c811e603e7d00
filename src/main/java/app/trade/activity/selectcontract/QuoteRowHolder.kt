/*
 * Fills and shows a single contract row. bind writes the symbol with its exchange, a status text
 * and the description, routes taps to the given listener and shows the contract logo. The logo is
 * first looked up by conid and shown, or a placeholder is shown instead, and a download is
 * requested at most once per conidExch key. While the listener is registered with
 * CompanyLogoLoader, each loader update reloads the logo of the record bound last. Each
 * registerLogoListener call needs a matching unregisterLogoListener to stop these updates.
 */
package app.trade.activity.selectcontract

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import control.Record
import ixrivik.IxriVik
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import text.CoreUtils
import utils.MessageUtils
import utils.TextSpanUtils
import app.contract2.ContractDescriptor

internal class QuoteRowHolder(contractView: View) {
    private val rootView = contractView
    private val activeQuote: View = contractView.findViewById(R.id.active_quote)
    private val iconView: ImageView
    private val symbolView: TextView
    private val extPosView: TextView
    private val descriptionView: TextView

    private var currentRecord: Record? = null

    /**
     * Keyed by conidExch and never cleared, so rebinding the same contract does not request its
     * logo again during this holder's life.
     */
    private val logoRequested = HashMap<String, Boolean>()

    // Reloads the logo of the bound record whenever the loader reports an update
    private val logoListener = IxriVik.LoaderListener { code1, code2 ->
        val record = currentRecord ?: return@LoaderListener
        // The loader's codes are ignored, and the reload targets whichever record is bound now. It
        // touches iconView, so it is routed through runOnUiOrPlatform.
        BaseUIUtil.runOnUiOrPlatform { loadLogo(record.contractDescriptor()) }
    }

    init {
        iconView = rootView.findViewById<ImageView>(R.id.icon)
        symbolView = rootView.findViewById<TextView>(R.id.SYMBOL)
        extPosView = rootView.findViewById<TextView>(R.id.ext_pos_holder)
        descriptionView = rootView.findViewById<TextView>(R.id.DESCRIPTION)

        // The row stays hidden until the first bind, as isVisible reports.
        rootView.visibility = View.GONE
    }

    fun isVisible() = (rootView.visibility == View.VISIBLE)

    fun registerLogoListener() {
        CompanyLogoLoader.instance().addListener(logoListener)
    }

    fun unregisterLogoListener() {
        CompanyLogoLoader.instance().removeListener(logoListener)
    }

    fun bind(record: Record, listener: ImpactQuotesPredefinedFragment.QuoteSelectedListener) {
        currentRecord = record

        rootView.visibility = View.VISIBLE
        val baseLabel = TextSpanUtils.formatSymbol(record)
        val exchangePart =
            BaseUIUtil.getExchangeForDisplay(
                rootView.context, record.exchange(),
                record.contractDescriptor().symbol, record.listingExchange(), record.primaryExchange()
            )
        val tickerName = OrderPolicy.combineWithSmallSecondPart(rootView.context, baseLabel, exchangePart)
        symbolView.text = tickerName
        BaseUIUtil.setStatusText(extPosView, record.paxosName)
        descriptionView.text = record.description()
        
        // The click listener is replaced on each bind, so it always passes the record bound last.
        activeQuote.setOnClickListener { listener.onQuoteSelected(record) }

        val conId = record.contractDescriptor()
        // Shows an available logo or the placeholder at once, before any download request below.
        loadLogo(conId)

        val record_ = record
        // Request the company logo only once per contract
        if (CoreUtils.isNotBlank(record_.logoKey()) && !MessageUtils.boolOrDefault(logoRequested[record_.conidExch()], false)) {
            CompanyLogoLoader.instance().loadLogo(record_, CompanyLogoLoader.CompanyLogoType.MARK_SMALL)
            logoRequested[record_.conidExch()] = true
        }
    }

    private fun loadLogo(contractDescriptor: ContractDescriptor) {
        // The loader is only queried when isZeroOrMaxInt is false; otherwise the placeholder is shown
        // straight away.
        if (!CoreUtils.isZeroOrMaxInt(contractDescriptor.conId)) {
            CompanyLogoLoader.instance().loadLogoForConid(
                contractDescriptor.conId,
                CompanyLogoLoader.CompanyLogoType.MARK_SMALL, iconView.hashCode()
            ) { bitmap: Bitmap? ->
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap)
                } else {
                    iconView.setImageResource(R.drawable.logo_empty_company)
                }
            }
        } else {
            iconView.setImageResource(R.drawable.logo_empty_company)
        }
    }
}
