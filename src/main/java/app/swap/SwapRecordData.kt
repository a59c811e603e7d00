/*
 * Holds a mutable snapshot of one instrument's contract, market-data and position fields for a
 * swap, filled from Record objects and read back through the OrderTextSource and ProviderSource
 * getters. updateFromRecord copies the contract, instrument and position fields, and
 * updateFromQuoteRecord copies only the four prices; either can be called repeatedly and in any
 * order. Most fields change only when the incoming value is present, so a later record that lacks
 * a field leaves the earlier value in place. conid, the two contract descriptors and halted are
 * overwritten on every updateFromRecord call.
 */
package app.swap

import app.contract2.ContractDescriptor
import app.contract2.SecType
import control.OrderTextSource
import control.ProviderSource
import control.Record
import fix.tag.FieldTags
import app.shared.util.BaseUIUtil
import text.CoreUtils

class SwapRecordData : OrderTextSource, ProviderSource {
    // region --- CONTRACT IDENTIFIERS ---
    var conid: Int? = null // Unique identifier for the financial instrument (CON ID).
    var conidExch: String? =
        null // String identifier combining conid and exchange.
    var conidExchObj: ContractDescriptor? = null // Descriptor for the contract.

    // Trading exchange.
    var exchangeOrListingExchange: String? =
        ""

    /**
     * Starts as an empty string rather than null, as does exchangeOrListingExchange above;
     * updateFromRecord replaces either one only when the record's value passes
     * CoreUtils.isNotEmpty, so an empty incoming value keeps the previous one.
     */
    var listingExchange: String? =
        "" // Listing exchange.

    // endregion

    // region --- INSTRUMENT DETAILS ---
    var underlying: String? = null // Underlying asset symbol.

    var companyName: String? = null // Full name of the company.

    var shortSymbol: String? = null // Short symbol of the instrument.

    var secType: SecType? = null // Security type.

    var tradingClass: String? = null // Trading class of the instrument.

    // endregion

    // region --- MARKET DATA FIELDS ---
    var bboExchangeKeys: String? = null // Field for BBO exchange line.

    var mktDataAvailability: String? = null // Market data availability.

    var halted: Boolean = false // Current trading halt status.
    var lastPrice: String? = null // Last traded price.
    var closePrice: String? = null // Close price.
    var markPrice: String? = null // Mark price.
    var midPrice: String? =
        null // Mid-price.
    // endregion

    // region --- POSITION FIELDS ---
    var position: String? = null // Current position size.
    var formattedPosition: String? = null // Formatted position value.

    /**
     * Taken from the record's portfolioName in updateFromRecord; independentPositionNumber is
     * parsed from this same text with BaseUIUtil.parsePrice at that moment, so the two always
     * change together.
     */
    var independentPosition: String? = null
    var independentPositionNumber: Double? = null

    /**
     * Taken from the record's portfolioExchange when that is non-null.
     */
    var formattedIndependentPosition: String? = null
    /**
     * Copied unchanged from the record's rawPositionText when present, and not printed by
     * toString.
     */
    var rawPositionText: String? = null

    // endregion

    override fun getLabel(): String? = midPrice

    /**
     * Together with getLabel above, these getters expose the price fields: label gives the mid
     * price, value the last price, close the close price and key the mark price, so all four read
     * whatever updateFromQuoteRecord last stored.
     */
    override fun getValue(): String? = lastPrice

    override fun close(): String? = closePrice

    override fun getKey(): String? = markPrice

    override fun getOrderType(): SecType? = secType

    override fun getDescriptorInfo(): ContractDescriptor? = conidExchObj

    /**
     * Set only when the record's committed snapshot carries the FUND_FAMILY_CONIDEX tag; once set,
     * a later record without that tag does not clear it.
     */
    var fundFamilyConidEx: String? = null // conidEx of the fund's family (FUND_FAMILY_CONIDEX).

    /** The conidEx of the fund family (a fund swap searches within it); null for other contracts. */
    fun fundFamilyConidex(): String? = fundFamilyConidEx

    /**
     * Reads conid and conidExchObj from the record's contract descriptor and the fund-family tag
     * from its committed snapshot; shortSymbol is filled from the record's displayExchange.
     */
    fun updateFromRecord(record: Record) {
        this.conid = record.contractDescriptor.conId()
        val fundFamily = FieldTags.FUND_FAMILY_CONIDEX.get(record.descriptor.committedSnapshot)
        if (fundFamily != null) {
            this.fundFamilyConidEx = fundFamily
        }
        this.conidExch = record.conidExch()
        this.conidExchObj = record.contractDescriptor
        val exchange = record.exchange
        if (CoreUtils.isNotEmpty(exchange)) {
            this.exchangeOrListingExchange = exchange
        }
        val listingExchange = record.listingExchange
        if (CoreUtils.isNotEmpty(listingExchange)) {
            this.listingExchange = listingExchange
        }
        if (record.underlying != null) {
            this.underlying = record.underlying
        }
        if (record.companyName != null) {
            this.companyName = record.companyName
        }
        if (record.displayExchange != null) {
            this.shortSymbol = record.displayExchange
        }
        if (record.secType != null) {
            // The record's secType code is converted through SecType.fromCode; a null code leaves
            // the previous secType in place.
            this.secType = SecType.fromCode(record.secType)
        }
        if (record.tradingClass != null) {
            this.tradingClass = record.tradingClass
        }
        if (record.bboExchangeKeys != null) {
            this.bboExchangeKeys = record.bboExchangeKeys
        }
        if (record.mktDataAvailability != null) {
            this.mktDataAvailability = record.mktDataAvailability
        }
        // halted is a plain Boolean and is copied on every call, so it always reflects the latest
        // record.
        this.halted = record.halted
        if (record.position != null) {
            this.position = record.position
        }
        if (record.formattedPosition != null) {
            this.formattedPosition = record.formattedPosition
        }
        val independentPosition = record.portfolioName
        if (independentPosition != null) {
            this.independentPosition = independentPosition
            // The parsed Double is kept next to the text so callers can compare positions
            // numerically without reparsing.
            this.independentPositionNumber = BaseUIUtil.parsePrice(independentPosition)
        }

        if (record.portfolioExchange != null) {
            this.formattedIndependentPosition = record.portfolioExchange
        }

        if (record.rawPositionText != null) {
            this.rawPositionText = record.rawPositionText
        }
    }

    /**
     * Updates only the prices the record supplies, so a quote that carries just a last price
     * leaves close, mid and mark as they were; contract and position fields are not touched.
     */
    fun updateFromQuoteRecord(record: Record) {
        if (record.lastPrice != null) {
            this.lastPrice = record.lastPrice
        }
        if (record.close() != null) {
            this.closePrice = record.close()
        }
        if (record.midPrice() != null) {
            this.midPrice = record.midPrice()
        }
        if (record.markPrice() != null) {
            this.markPrice = record.markPrice()
        }
    }

    /**
     * Fields print in a different order from their declarations, and closePrice is printed under
     * the label close.
     */
    override fun toString(): String {
        return "SwapRecordData(conid=" +
            this.conid +
            ", conidExch=" +
            this.conidExch +
            ", conidExchObj=" +
            this.conidExchObj +
            ", exchangeOrListingExchange=" +
            this.exchangeOrListingExchange +
            ", underlying=" +
            this.underlying +
            ", companyName=" +
            this.companyName +
            ", shortSymbol=" +
            this.shortSymbol +
            ", secType=" +
            this.secType +
            ", bboExchangeKeys=" +
            this.bboExchangeKeys +
            ", mktDataAvailability=" +
            this.mktDataAvailability +
            ", halted=" +
            this.halted +
            ", lastPrice=" +
            this.lastPrice +
            ", close=" +
            this.closePrice +
            ", markPrice=" +
            this.markPrice +
            ", midPrice=" +
            this.midPrice +
            ", position=" +
            this.position +
            ", formattedPosition=" +
            this.formattedPosition +
            ", independentPosition=" +
            this.independentPosition +
            ", formattedIndependentPosition=" +
            this.formattedIndependentPosition +
            ")"
    }
}
