/*
 * Renders one side of a swap order as a compound view with four panes: a select-contract prompt,
 * loading, error, and the bound contract with its price section. setSelectState, setLoadingState
 * and setErrorState switch between those panes and hide the non-taxable hint. bindRecord,
 * bindTargetOrder and bindSoldOrder fill the title, subtitle, symbol, company name, logo and price
 * from a SwapRecordData and its order rules, and bindRecordDetails then reveals the contract pane.
 * The style attribute, read once at construction, picks the title and subtitle texts for the
 * select and loading states. Company logos arrive through a callback and are applied by posting
 * back onto the view.
 */
package sab.gt.shared.orders.swap

import account.Account
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import control.ContractKey
import text.CoreUtils
import res.ColorIds
import res.Drawables
import res.LayoutIds
import res.StringIds2
import res.StyleableAttrs
import res.ViewIds
import app.swap.SwapRecordData
import orders.OrderRulesResponse
import app.bratalia.SnapshotDialog
import app.shared.activity.orders.PriceRule
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import utils.CommonUtils2
import app.contract2.SecType
import app.compat.AndroidResources

class SwapOrderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * These four panes are each set by bindRecordDetails and by every state method, so only one of
     * them is visible after any of those calls.
     */
    private lateinit var m_selectContract: View
    private lateinit var m_selectContractLabel: View
    private lateinit var m_loadingContract: View
    private lateinit var m_errorState: View
    private lateinit var m_contract: View

    private lateinit var m_companyLogo: ImageView
    private lateinit var m_symbol: TextView
    private lateinit var m_companyName: TextView
    private lateinit var m_title: TextView
    private lateinit var m_subTitle: TextView

    /**
     * The price row holds the price label and snapshot icon, and is shown only together with the
     * contract pane.
     */
    private lateinit var m_vdrSection: View
    private lateinit var m_priceLabel: TextView
    private lateinit var m_snapshotIcon: ImageView

    /**
     * Only bindTargetOrder can show this container, and only when the sold and target records
     * share an account; every state method hides it.
     */
    private lateinit var m_nonTaxableContainer: View

    /**
     * Holds the SwapOrderView_style attribute, which defaults to 0; only values 0 and 1 change the
     * title and subtitle texts, and any other value leaves them as they are.
     */
    private var style: Int = 0

    init {
        initViews(context, attrs)
    }

    //Called when a target order is bound. Show info for sold order in the title if applicable
    fun bindTargetOrder(activity: Activity, account: Account?,
                        targetRecord: SwapRecordData, targetOrderRules: OrderRulesResponse,
                        soldRecord: SwapRecordData?, soldOrderRules: OrderRulesResponse?,
                        showSold: Boolean) {
        // Stays false unless a sold record with rules is shown, so the non-taxable hint is hidden
        // on every other path.
        var showNonTaxable = false
        if (soldRecord != null && soldOrderRules != null && showSold) {
            val cash = isCashRecord(soldRecord)
            // A FUND sold record gets the fixed cash title; any other sold record's title embeds
            // its independent position, formatted with the sold record's own order rules.
            m_title.text = if (cash) AndroidResources.getString(StringIds2.swap_cash_title) else AndroidResources.getFormattedString(StringIds2.swap_sold_title,
                PriceRule.formatPriceFromInput(soldRecord, soldRecord.independentPosition,
                    soldOrderRules, account, false))

            // Cash swaps hide the subtitle; other records show it again.
            m_subTitle.visibility = if (cash) View.GONE else View.VISIBLE

            // Always filters out empty return values
            val independentPos: String? = soldRecord.independentPosition
            if (CoreUtils.isNotEmpty(independentPos) && !cash) {
                // The sold position is turned into an adjusted price with the sold record's rules,
                // then formatted with the target record's rules, so the subtitle shows the sold
                // amount on the target side.
                val soldPrice = BaseUIUtil.parsePosition(independentPos)
                val adjustedPrice = PriceRule.computeAdjustedPrice(soldRecord, soldOrderRules, account, soldPrice.toDouble(), false)
                m_subTitle.text = AndroidResources.getFormattedString(StringIds2.swap_amount_subtitle, PriceRule.formatPriceTextWithValue(targetRecord,
                    targetOrderRules, account, adjustedPrice, false))
            } else {
                m_subTitle.text = ""
            }

            showNonTaxable = SwapContractController.isSameAccount(soldRecord, targetRecord)
        } else {
            // Without a sold record, its rules, or showSold, the sold title gets an empty amount
            // and the subtitle is cleared, but the subtitle's visibility is left as it was.
            m_title.text = AndroidResources.getFormattedString(StringIds2.swap_sold_title, "")
            m_subTitle.text = ""
        }

        BaseUIUtil.setVisibleOrGone(m_nonTaxableContainer, showNonTaxable)
        if (showNonTaxable) {
            // The listener reads the sold record's underlying at click time, so a null underlying
            // makes the click do nothing; it is attached only while the container is visible.
            m_nonTaxableContainer.setOnClickListener { view ->
                soldRecord?.let { record ->
                    record.underlying?.let { showNonTaxableMessage(it) }
                }
            }
        }

        // The contract details always come from the target record, whichever title branch ran.
        bindRecordDetails(activity, targetRecord, targetOrderRules)
    }

    //Shows the sold record's amount in the title
    fun bindSoldOrder(soldRecord: SwapRecordData, soldOrderRules:OrderRulesResponse, account: Account?) {
        // Only the title changes here; the subtitle, symbol and panes keep their current state.
        m_title.text = if (isCashRecord(soldRecord)) AndroidResources.getString(StringIds2.swap_cash_title) else AndroidResources.getFormattedString(StringIds2.swap_sold_title,
            PriceRule.formatPriceFromInput(soldRecord, soldRecord.independentPosition,
                soldOrderRules, account, false))
    }

    private fun bindRecordDetails(activity: Activity, record: SwapRecordData, orderRules:OrderRulesResponse) {
        val secType = record.secType
        val conidExchangeObj = record.conidExchObj
        // Cash records and records that fail the eligibility check show the bare underlying.
        // Eligible records append a smaller second part built from the sec type, contract object
        // and exchanges. The legs flag is true only when the contract object exists and has legs.
        m_symbol.text = if (isCashRecord(record)) record.underlying
        else if (!OrderPolicy.checkEligibility(true, record.exchangeOrListingExchange,
                secType?.code, orderRules.optAccounts,
                null, record.listingExchange, conidExchangeObj != null && conidExchangeObj.hasLegs())) {
            record.underlying
        } else {
            OrderPolicy.combineWithSmallSecondPart(m_symbol.context, record.underlying,
                BaseUIUtil.buildText(activity, record.secType,
                    record.conidExchObj, record.exchangeOrListingExchange,
                    record.listingExchange))
        }

        m_companyName.text = record.companyName

        if (SecType.isStock(record.secType)) {
            m_companyLogo.visibility = VISIBLE
            // Logo loading is asynchronous: the logo view's hash code is passed to the loader with
            // the request, and the resulting bitmap is handed to onLogoLoaded.
            CompanyLogoLoader.getInstance().loadLogoWithCallback(
                record,
                SwapContractController.getLogoType(),
                m_companyLogo.hashCode()) { bitmap ->
                onLogoLoaded(this@SwapOrderView, bitmap)
            }
        } else {
            m_companyLogo.visibility = GONE
        }

        val mdStatus = BaseUIUtil.computeOrderStatus(record.mktDataAvailability, record.secType?.code,
            record.exchangeOrListingExchange,
            record.halted, false)
        // optAccounts is treated as a currency code for the price suffix, and it is also passed to
        // the snapshot dialog.
        val accountCurrency = orderRules.optAccounts
        // The last price wins, and the mark price is used only when the last price is empty. For
        // example, with an empty last price, a mark of 12.50 and USD, the label shows $12.50; with
        // EUR it shows 12.50 EUR; with no currency it shows the bare number. If both prices are
        // empty, the not-available string is shown without a currency.
        var price = if (CoreUtils.isEmpty(record.lastPrice)) CoreUtils.sanitize(record.markPrice) else record.lastPrice
        if (CoreUtils.isEmpty(price)) {
            price = AndroidResources.getString(StringIds2.price_not_available)
        } else if (CoreUtils.stringsEqual("USD", accountCurrency)) {
            price = "$$price"
        } else if (CoreUtils.isNotEmpty(accountCurrency)) {
            price = "$price $accountCurrency"
        }

        m_priceLabel.text = TextUtils.concat(AndroidResources.getString(StringIds2.price_prefix), " ", BaseUIUtil.bidiWrapDefault(
            BaseUIUtil.formatStatusText(mdStatus, price)))

        // Snapshot-only and professional-or-paper availability get a tappable icon that opens the
        // snapshot dialog, and its content description names the underlying.
        if (ContractKey.isSnapshotOnly(record.mktDataAvailability) || ContractKey.isProfessionalOrPaper(record.mktDataAvailability)) {
            m_snapshotIcon.setOnClickListener { v ->
                SnapshotDialog.showDialog(activity, record.conidExch, record.bboExchangeKeys, null, orderRules.optAccounts)
            }
            m_snapshotIcon.visibility = VISIBLE
            m_snapshotIcon.contentDescription = AndroidResources.getFormattedString(StringIds2.snapshot_description, record.underlying)
        } else {
            m_snapshotIcon.visibility = GONE
        }

        // Make sure the contract view is shown
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = GONE
        m_contract.visibility = VISIBLE
        m_vdrSection.visibility = VISIBLE
    }

    fun bindRecord(activity: Activity, recordData: SwapRecordData, orderRules:OrderRulesResponse) {
        // For cash records the title is not set here, so the earlier title stays and only the
        // subtitle is hidden.
        val isCash = isCashRecord(recordData)
        if (isCash) {
            m_subTitle.visibility = GONE
        } else {
            m_title.setText(StringIds2.swap_record_title)
            m_subTitle.visibility = VISIBLE
        }

        // Unlike bindTargetOrder, this uses the record's own preformatted position with no price
        // conversion, and the text is set even while the subtitle is hidden.
        val independentPos = recordData.formattedIndependentPosition
        // Always filters out empty return values
        m_subTitle.text = if (CoreUtils.isNotEmpty(independentPos)) AndroidResources.getFormattedString(StringIds2.swap_amount_subtitle, independentPos) else ""

        bindRecordDetails(activity, recordData, orderRules)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // Parse the styleable attributes
        val a = context.theme.obtainStyledAttributes(attrs, StyleableAttrs.SwapOrderView, 0, 0)
        style = a.getInt(StyleableAttrs.SwapOrderView_style, 0)
        a.recycle()

        // Assign views
        CommonUtils2.inflate(this, (LayoutIds.swap_order_view), true)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // All lookups must follow the inflation into this layout. The lateinit fields are first
        // assigned here, and init calls this from the constructor, so the public methods always
        // see them set.
        m_selectContract = findViewById(ViewIds.select_contract)
        m_selectContractLabel = findViewById(ViewIds.select_contract_label)
        m_loadingContract = findViewById(ViewIds.loading_contract)
        m_errorState = findViewById(ViewIds.error_state)
        m_contract = findViewById(ViewIds.contract)

        m_companyLogo = findViewById<ImageView>(ViewIds.company_logo)
        m_symbol = findViewById<TextView>(ViewIds.symbol)
        m_companyName = findViewById<TextView>(ViewIds.company_name)
        m_title = findViewById<TextView>(ViewIds.title)
        m_subTitle = findViewById<TextView>(ViewIds.sub_title)

        m_vdrSection = findViewById(ViewIds.vdr_section)
        // These two are looked up inside the price row rather than across the whole view.
        m_priceLabel = m_vdrSection.findViewById(ViewIds.price_label)
        m_snapshotIcon = m_vdrSection.findViewById(ViewIds.snapshot_icon)

        m_nonTaxableContainer = findViewById(ViewIds.non_taxable_container)

        updateTitle()
    }

    /**
     * The FUND sec type is what this view treats as cash, both for titles and for hiding the
     * subtitle.
     */
    private fun isCashRecord(record: SwapRecordData): Boolean {
        return record.secType == SecType.FUND
    }

    /**
     * The subtitle is forced visible first. For style 0 or 1 it is then hidden for FUND or given
     * that style's select text, and for any other style the existing text stays visible. The
     * colour is reset to secondary text, undoing the error colour that setErrorState applies.
     */
    private fun updateSubTitle(secType: SecType?) {
        m_subTitle.visibility = VISIBLE
        if (style == 0) {
            if (secType == SecType.FUND) {
                m_subTitle.visibility = GONE
            } else {
                m_subTitle.setText(StringIds2.swap_select_subtitle)
            }
        } else if (1 == style) {
            if (secType == SecType.FUND) {
                m_subTitle.visibility = GONE
            } else {
                m_subTitle.setText(StringIds2.swap_select_subtitle_alt)
            }
        }

        m_subTitle.setTextColor(BaseUIUtil.getViewThemeColor(m_subTitle, ColorIds.secondary_text))
    }

    /**
     * Style 1 uses the cash title even in the select state, and styles other than 0 and 1 leave
     * the title untouched.
     */
    private fun updateTitle() {
        if (style == 0) {
            m_title.setText(StringIds2.swap_select_title)
        } else if (1 == style) {
            m_title.setText(StringIds2.swap_cash_title)
        }
    }

    private fun showNonTaxableMessage(message: String) {
        BaseUIUtil.showPopupText(m_nonTaxableContainer, AndroidResources.getFormattedString(StringIds2.non_taxable_popup, message))
    }

    /**
     * The enabled flag reaches only the text views and the select and contract panes; the logo,
     * price row, loading and error panes keep their own state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        m_title.isEnabled = enabled
        m_subTitle.isEnabled = enabled
        m_symbol.isEnabled = enabled
        m_companyName.isEnabled = enabled

        m_selectContract.isEnabled = enabled
        m_contract.isEnabled = enabled

        m_selectContractLabel.isEnabled = enabled
    }

    /**
     * The message replaces the subtitle and turns it to the error colour, while the title is left
     * as it is; a null message leaves the subtitle empty.
     */
    fun setErrorState(message: String?) {
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = VISIBLE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE

        m_nonTaxableContainer.visibility = GONE

        m_subTitle.text = message
        m_subTitle.setTextColor(BaseUIUtil.getViewThemeColor(m_subTitle, ColorIds.error_text))
        m_subTitle.visibility = VISIBLE
    }

    /**
     * This is the same pane switch as setSelectState but shows the loading pane, and the title is
     * not refreshed.
     */
    fun setLoadingState(secType: SecType) {
        m_selectContract.visibility = GONE
        m_loadingContract.visibility = VISIBLE
        m_errorState.visibility = GONE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE

        m_nonTaxableContainer.visibility = GONE

        updateSubTitle(secType)
    }

    /**
     * Clicks are routed to the select, contract and error panes instead of this layout; the
     * loading pane gets none, and since super is not called the layout itself keeps no listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        m_selectContract.setOnClickListener(listener)
        m_contract.setOnClickListener(listener)
        m_errorState.setOnClickListener(listener)
    }

    fun setSelectState(secType: SecType) {
        m_selectContract.visibility = VISIBLE
        m_loadingContract.visibility = GONE
        m_errorState.visibility = GONE
        m_contract.visibility = GONE
        m_vdrSection.visibility = GONE

        m_nonTaxableContainer.visibility = GONE

        updateSubTitle(secType)
        updateTitle()
    }

    companion object {
        /**
         * Posting to the view's queue makes applyLogo run on the UI thread, whatever thread
         * delivers the bitmap.
         */
        private fun onLogoLoaded(companyLogoView: SwapOrderView, img: Bitmap?) {
            companyLogoView.post { applyLogo(img, companyLogoView) }
        }

        private fun applyLogo(img: Bitmap?, companyLogoView: SwapOrderView) {
            // A null bitmap shows the placeholder; any other bitmap is first scaled to fit the
            // logo view.
            if (img != null) {
                val shr = BaseUIUtil.scaleCompanyLogo(img, companyLogoView.m_companyLogo)
                companyLogoView.m_companyLogo.setImageBitmap(shr)
            } else {
                companyLogoView.m_companyLogo.setImageResource(Drawables.company_logo_placeholder)
            }
        }
    }
}
