/*
 * Immutable data row that identifies itself by the TradePageCounter column type id; its toString
 * prints a TradePageCounter label instead of the class name.
 */
package sab.gt.activity.tradelaunchpad

data class PageCounterColumn(
    val countStr: String,
    val name: String,
    val tradePageCounterType: TradePageCounterType,
    val isInline: Boolean
):TradePageCounterColumn {
    override fun getTypeId(): Int {
        return TradePageCounterColumn.Type.TradePageCounter.id
    }

    override fun toString(): String {
        return "TradePageCounter(countStr=$countStr, name=$name, tradePageCounterType=$tradePageCounterType, isInline=$isInline)"
    }
}
