/*
 * Builds the rows of an unlimited trades list from aggregated trade data. fromTrade turns one
 * AggTradeDataService.AggTrade into a single-fill row, copying its identity fields and
 * preformatting the price, time and action text. aggregate then folds a group of such rows into
 * one header row for a partially filled trade. It sums sizes, commissions, net amounts and
 * realized P&L, merges exchanges and codes, and shows the fill price only as a formatted
 * size-weighted average.
 */
package sab.gt.activity.trades.unlimited

import app.activity.trades.unlimited.IUnlimitedTradeItem
import app.compat.AndroidResources
import app.contract2.SecType
import app.shared.util.WeightedAverage
import sab.gt.app.R
import utils.DateFormats
import utils.NumberUtils
import utils.TextSpanUtils
import ws.services.AggTradeDataService

/**
 * Immutable row model. As a data class, its equality covers every constructor field, including the
 * private id and isHeaderExpanded, so toggling expansion gives a row unequal to the old one.
 */
data class UnlimitedTradeItem(
    private val id: String,
    val symbol: String,
    val secType: SecType,
    val exchange: String?,
    val contractDescription: String?,
    val tradeCodes: List<String>,
    val extPosHolder: String?,
    val tradeActionText: String,
    val tradeSize: Double,
    val priceDecimalDigits: Int,
    val sideColorAttr: Int,
    val orderDescription: String?,
    val formattedFillPrice: CharSequence,
    val fillPrice: Double,
    val netAmount: Double,
    val tradeCurrency: String?,
    val tradeCommission: Double,
    val timeMillis: Long,
    val timeString: String,
    val dateString: String,
    val realizedPnl: Double,
    val isPartOfPartialFillTradeGroup: Boolean,
    val isPartialFillHeader: Boolean,
    val isHeaderExpanded: Boolean
) : IUnlimitedTradeItem {
    override fun getItemType(): IUnlimitedTradeItem.ItemType = IUnlimitedTradeItem.ItemType.TRADE

    override fun getId(): String = id

    companion object {
        /**
         * Maps one aggregated trade to a row that is never a header. The caller decides group
         * membership and supplies the already formatted date.
         */
        fun fromTrade(trade: AggTradeDataService.AggTrade, isPartOfPartialFillTradeGroup: Boolean, dateString: String): UnlimitedTradeItem {
            // Pending-fund trades wrap the exercise type's label in the SIDE_PENDING format
            // string; other trades show the label unchanged.
            val tradeActionText = if (trade.isPendingFund) {
                AndroidResources.getFormattedString(R.string.SIDE_PENDING, trade.effectiveExerciseType.displayLabel)
            } else {
                trade.effectiveExerciseType.displayLabel
            }

            return UnlimitedTradeItem(
                id = trade.tradeId,
                symbol = trade.symbol ?: "",
                secType = trade.secType,
                exchange = trade.exchange,
                contractDescription = trade.contractDescription,
                // The trade's codes come paired with their descriptions; the row keeps the codes.
                tradeCodes = trade.codes.mapNotNull { it.first },
                extPosHolder = trade.externalPositionHolder,
                tradeActionText = tradeActionText,
                tradeSize = trade.size,
                priceDecimalDigits = trade.priceDecimalDigits,
                sideColorAttr = TextSpanUtils.getSideColorRes(trade.effectiveExerciseType.code),
                orderDescription = trade.description,
                formattedFillPrice = TextSpanUtils.formatCurrency(trade.currency, trade.formattedPrice, false),
                fillPrice = trade.price,
                netAmount = trade.netAmountRounded,
                tradeCurrency = trade.currency,
                tradeCommission = trade.commissionRounded,
                timeMillis = trade.tradeTimeMillis,
                timeString = DateFormats.timeOnlyFormat.format(trade.tradeTime),
                dateString = dateString,
                realizedPnl = trade.realizedPnl,
                isPartOfPartialFillTradeGroup = isPartOfPartialFillTradeGroup,
                isPartialFillHeader = false,
                isHeaderExpanded = false
            )
        }

        /**
         * Folds the rows of one partial-fill group into a header row identified by tradeId. trades
         * must not be empty, because trades[0] supplies the symbol, side, currency, time and other
         * shared fields.
         */
        fun aggregate(trades: List<UnlimitedTradeItem>, tradeId: String, isHeaderExpanded: Boolean, dateString: String): UnlimitedTradeItem {
            val exchanges = HashSet<String>()
            val codesSet = HashSet<String>()
            var extPosHolder: String? = null
            var tradeSize = 0.0
            val weightedAverage = WeightedAverage()
            var netAmount = 0.0
            var totalCommission = 0.0
            var realizedPnl = 0.0
            var priceDecimalDigits = 0

            trades.forEach {
                if (it.exchange != null) {
                    exchanges.add(it.exchange)
                }
                codesSet.addAll(it.tradeCodes)

                // Keeps the first non-null holder met in list order; any later, different holders
                // are ignored.
                if (extPosHolder == null && it.extPosHolder != null) {
                    extPosHolder = it.extPosHolder
                }

                tradeSize += it.tradeSize
                // Each fill price enters WeightedAverage with that fill's size as its weight, and
                // the result becomes the header's formatted price.
                weightedAverage.add(it.fillPrice, it.tradeSize)
                totalCommission += it.tradeCommission
                realizedPnl += it.realizedPnl
                netAmount += it.netAmount

                // Tracks the largest digit count across all fills, so fills with 2 and 4 digits
                // give 4. Only the formatted average uses this value.
                if (it.priceDecimalDigits > priceDecimalDigits) {
                    priceDecimalDigits = it.priceDecimalDigits
                }
            }

            // First exchange, with a "+N" suffix counting the other exchanges
            var exchange: String?
            if (exchanges.isEmpty()) {
                exchange = null
            } else {
                // HashSet iteration order is unspecified, so which exchange is named does not
                // follow list order. Three distinct exchanges A, B and C give one of them followed
                // by "+2".
                exchange = exchanges.elementAt(0)
                if (exchanges.size > 1) {
                    exchange += "+" + (exchanges.size - 1)
                }
            }

            // One extra digit of precision for the averaged fill price
            val priceDecimalDigitsToUse = priceDecimalDigits + 1

            // The header stores fillPrice -1.0 instead of a real price, and its priceDecimalDigits
            // come from the first fill, not the maximum found above. The average appears only in
            // formattedFillPrice, with 0 to priceDecimalDigitsToUse fraction digits, so a maximum
            // of 4 allows up to 5.
            return UnlimitedTradeItem(
                id = tradeId,
                symbol = trades[0].symbol,
                secType = trades[0].secType,
                exchange = exchange,
                contractDescription = trades[0].contractDescription,
                tradeCodes = codesSet.toList(),
                extPosHolder = extPosHolder,
                tradeActionText = trades[0].tradeActionText,
                tradeSize = tradeSize,
                priceDecimalDigits = trades[0].priceDecimalDigits,
                sideColorAttr = trades[0].sideColorAttr,
                orderDescription = trades[0].orderDescription,
                formattedFillPrice = NumberUtils.formatFractionRange(weightedAverage.average(), 0, priceDecimalDigitsToUse),
                fillPrice = -1.0,
                netAmount = netAmount,
                tradeCurrency = trades[0].tradeCurrency,
                tradeCommission = totalCommission,
                timeMillis = trades[0].timeMillis,
                timeString = trades[0].timeString,
                dateString = dateString,
                realizedPnl = realizedPnl,
                isPartOfPartialFillTradeGroup = false,
                isPartialFillHeader = true,
                isHeaderExpanded = isHeaderExpanded
            )
        }
    }
}
