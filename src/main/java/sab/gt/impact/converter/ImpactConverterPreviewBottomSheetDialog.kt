/*
 * Shows a bottom sheet that previews a currency conversion before it is sent, reading both
 * currencies, the amounts and any preview result from the subscription owned by the hosting
 * ImpactCurrencyConverterActivity. onAttach takes the subscription and the two CashBalance values.
 * onViewCreated fills the fixed fields and then either binds a stored preview or asks the
 * subscription for one. updatePreview and previewFailed are how a result reaches the sheet. Flag
 * images come from FlagImageLoader, whose registered listener repaints both flags on each download
 * until onDestroyView removes it.
 */
package sab.gt.impact.converter

import account.AllocationDataHolder
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import api.LinkItem
import api.LinkType
import api.LinksListener
import app.converter.ImpactBalanceViewHolder
import control.Control
import control.LinksCacheManager
import app.currency.CashBalance
import flags.FlagImageLoader
import orders.OrderTypeToken
import impact.state.OrderPreviewRequest.OrderPreviewResponse
import ixrivik.IxriVik.LoaderListener
import sab.gt.app.R
import shared.app.BaseClient
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import utils.MessageUtils

class ImpactConverterPreviewBottomSheetDialog : TwsBottomSheetDialogFragment() {
    /**
     * Both currencies are read from the subscription in onAttach; if either is null there, the
     * sheet dismisses itself.
     */
    private var m_fromCurrency: CashBalance? = null
    private var m_toCurrency: CashBalance? = null
    /**
     * Shared with the host activity and released in onDestroyView only when the sheet itself is
     * being removed.
     */
    private lateinit var m_subscription: ImpactCurrencyConverterSubscription

    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    private lateinit var m_balanceTableAdapter: ImpactBalanceViewHolder

    private lateinit var m_convert: View
    private lateinit var m_convertDisclaimer: View

    private lateinit var m_estimatedValue: TextView
    private lateinit var m_estimatedLabel: View

    private lateinit var m_rates: View

    /**
     * Kept as a field so the instance given to addListener in onViewCreated is the same one passed
     * to removeListener in onDestroyView; it ignores both arguments and redraws both flags.
     */
    private val m_imageDownloadCallback = LoaderListener { _, _ -> setFlags() }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // The cast throws ClassCastException under any other activity, so the sheet must only be
        // shown from ImpactCurrencyConverterActivity.
        val ifa = activity as ImpactCurrencyConverterActivity
        m_subscription = ifa.subscription

        m_fromCurrency = m_subscription.fromCurrency()
        m_toCurrency = m_subscription.toCurrency()

        val fromCurrencyMissing = m_fromCurrency == null
        val toCurrencyMissing = m_toCurrency == null
        // Without both currencies there is nothing to preview, so the sheet dismisses itself and
        // logs the gap instead of binding empty fields.
        if (fromCurrencyMissing || toCurrencyMissing) {
            dismiss()
            MessageUtils.logError("Converter preview bottom sheet is missing from or to currency data.")
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.impact_converter_preview_bottom_dialog, container, false)
        return v
    }

    override fun onDestroyView() {
        FlagImageLoader.getInstance().removeListener(m_imageDownloadCallback)

        // isRemoving is false when the view is destroyed for a configuration change, so the
        // subscription survives rotation and is released only when the sheet is actually going
        // away.
        if (isRemoving)
            m_subscription.release()

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds any preview that arrived or changed while the sheet was paused.
        m_subscription.preview?.let { updatePreview(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }

        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        val fromBalance = view.findViewById<TextView>(R.id.from_balance)
        val fromCurrencyCode = view.findViewById<TextView>(R.id.from_currency_code)

        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        val toBalance = view.findViewById<TextView>(R.id.to_balance)
        val toCurrencyCode = view.findViewById<TextView>(R.id.to_currency_code)

        view.findViewById<TextView>(R.id.account_value).apply {
            // Looks the current account up first by id-or-name, then by name, and shows the raw
            // accountId when neither finds it; currentAccount must be non-null here or the !!
            // throws.
            var account = AllocationDataHolder.findAccountByIdOrName(Control.getInstance().currentAccount!!.accountId)
            if (account == null)
                account = AllocationDataHolder.findAccountByName(Control.getInstance().currentAccount!!.accountId)
            text = if (account != null) account.name else Control.getInstance().currentAccount!!.accountId
        }
        view.findViewById<TextView>(R.id.order_type_value).apply {
            // The preview always shows the MARKET token's label as the order type.
            text = OrderTypeToken.fromKey(OrderTypeToken.MARKET.key).label
        }
        m_estimatedValue = view.findViewById(R.id.estimated_value)
        // Estimate and its label stay hidden until updatePreview receives a response carrying the
        // expected notices.
        m_estimatedValue.visibility = View.INVISIBLE
        m_estimatedLabel = view.findViewById(R.id.estimated_label)
        m_estimatedLabel.visibility = View.INVISIBLE
        m_rates = view.findViewById(R.id.rates)
        requestCommissionRatesLinkIfNeeded()

        m_convert = view.findViewById<View>(R.id.convert).apply {
            setOnClickListener {
                m_subscription.convert()
            }
        }
        m_convertDisclaimer = view.findViewById<View>(R.id.convert_disclaimer)

        // The holder reports whether the preview allows converting, and the Convert button and its
        // disclaimer are shown or hidden together from that flag.
        m_balanceTableAdapter = ImpactBalanceViewHolder(view) { isVisible ->
            BaseUIUtil.setInvisibleOrVisible(m_convert, isVisible)
            BaseUIUtil.setInvisibleOrVisible(m_convertDisclaimer, isVisible)
        }

        fromCurrencyCode.text = m_fromCurrency?.symbol
        toCurrencyCode.text = m_toCurrency?.symbol

        val numberFormat = ImpactConverterFragment.getNumberFormat()
        // Amounts use the converter screen's shared number format so both screens print the same
        // figures.
        fromBalance.text = numberFormat.format(m_subscription.amountFrom)
        toBalance.text = numberFormat.format(m_subscription.amountTo)

        // The listener is registered before preloading so a quick download still triggers
        // setFlags, and setFlags also runs at once to paint whatever getImage can supply now.
        FlagImageLoader.getInstance().addListener(m_imageDownloadCallback)
        m_fromCurrency?.symbol?.let {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(it))
        }
        m_toCurrency?.symbol?.let {
            FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(it))
        }
        setFlags()

        // If there is already a preview for this order, bind the data right away.
        m_subscription.preview?.let {
            updatePreview(it)
        // Otherwise, we need to request the data.
        } ?: run {
            m_subscription.requestPreview()
        }

        BaseUIUtil.setHeaderText(view.findViewById<TextView>(R.id.watermark_text))
    }

    fun previewFailed(message: String?) {
        // A null message becomes an empty warning instead of being passed on.
        m_balanceTableAdapter.showWarning(message.orEmpty())
    }

    fun updatePreview(previewResponse: OrderPreviewResponse?) {
        m_balanceTableAdapter.bind(previewResponse)

        val notices = previewResponse?.notices
        // Only a response with exactly three notices is read, and its second entry is shown as the
        // estimate; a response with two or four notices leaves the estimate as it was, and nothing
        // here hides it again once shown.
        if (notices != null && notices.size == 3) {
            val estimatedAmount = notices[1]
            m_estimatedValue.text = estimatedAmount?.toString()
            m_estimatedValue.visibility = View.VISIBLE
            m_estimatedLabel.visibility = View.VISIBLE
        }
    }

    private fun requestCommissionRatesLinkIfNeeded() {
        // The links callback may arrive off the main thread, so view changes are posted through
        // runOnUiThread; if the fragment has no activity by then, nothing changes.
        LinksCacheManager.getInstance().requestLinks(LinkType.FX_COMMISSION_RATES_URL, object : LinksListener {
            override fun onLinksLoaded(links: MutableMap<String, MutableList<LinkItem>>) {
                val urlItems = links[LinkType.FX_COMMISSION_RATES_URL.code]
                // Only the first FX commission item is used; a missing or empty list leaves the
                // rates view untouched.
                if (!urlItems.isNullOrEmpty()) {
                    val urlFull = urlItems[0].resolvedUrl
                    activity?.runOnUiThread {
                        m_rates.setOnClickListener {
                            BaseClient.getInstance().loginWithUser(urlFull)
                        }
                        // The click handler is set even for a null URL, but the view is then made
                        // invisible.
                        m_rates.visibility = if (urlFull != null) View.VISIBLE else View.INVISIBLE
                    }
                }
            }

            override fun onFailure(errorMessage: String?) {
                // Failures are only logged and the rates view is left as it was.
                MessageUtils.logError("Failed to get ${LinkType.FX_COMMISSION_RATES_URL.code}")
            }
        })
    }

    private fun setFlags() {
        m_fromCurrency?.symbol?.let {
            // The ImageView's hash code goes along with the file name as a key for this view; the
            // callback sets the bitmap it receives.
            FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(it), m_fromCurrencyFlag.hashCode()) {
                m_fromCurrencyFlag.setImageBitmap(it)
            }
        }

        m_toCurrency?.symbol?.let {
            FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(it), m_toCurrencyFlag.hashCode()) {
                m_toCurrencyFlag.setImageBitmap(it)
            }
        }
    }

    companion object {
        const val TAG = "sab.gt.impact.converter.ImpactConverterPreviewBottomSheetDialog"

        /**
         * Takes no arguments because everything the sheet shows comes from the activity's
         * subscription.
         */
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactConverterPreviewBottomSheetDialog()
        }
    }
}
