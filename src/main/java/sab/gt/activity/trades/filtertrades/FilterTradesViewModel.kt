/*
 * Holds the state behind the trade filter sheet: filters built for each trade, all offered
 * filters, the chosen set, group-by switches and buttons. setTrades turns each AggTrade into one
 * filter per category via buildFilters and resets the selection. clearSelectedFilters,
 * removeFilter and setSelectedFilters each publish a new set so observers see the change.
 * TradeFilterType.matchesFilters tests a trade against a set, requiring a match within every
 * category that has filters. saveSwitches persists only switches whose state differs from
 * savedValues, which setSwitches seeds, so setSwitches must run first for the comparison to mean
 * anything.
 */
package sab.gt.activity.trades.filtertrades

import app.contract2.SecType
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import orders.OrderTypeToken
import app.compat.AndroidResources
import sab.gt.activity.trades.filtertrades.FilterItems.FilterButton
import sab.gt.activity.trades.filtertrades.FilterItems.GroupBySwitchFilterItem
import sab.gt.app.R
import app.shared.persistent.UserPersistentStorage
import ws.services.AggTradeDataService.AggTrade

class FilterTradesViewModel : ViewModel() {
    /**
     * Inner lists follow the category order that buildFilters uses.
     */
    val filterRows = MutableLiveData<List<List<TradeFilter>?>?>() //trade, trade filters
    val filterOptions = MutableLiveData<List<TradeFilter>?>() //all filters
    val selectedFilters = MutableLiveData<MutableSet<TradeFilter>?>() //selected filteres
    val switches = MutableLiveData<ArrayList<GroupBySwitchFilterItem>?>()
    private var buttonsList: List<FilterButton>? = null
    /**
     * Last known checked state per switch id, keyed the same way saveSwitches matches ids; it
     * decides whether a switch changed.
     */
    @JvmField
    var savedValues: HashMap<Int?, Boolean?> = HashMap<Int?, Boolean?>()


    /**
     * Copying gives LiveData a new set object instead of mutating the one observers already hold;
     * with no selection (null) nothing is posted.
     */
    fun clearSelectedFilters() {
        selectedFilters.getValue()?.let {
            val newSet: MutableSet<TradeFilter> = it.toMutableSet()
            newSet.clear()
            selectedFilters.setValue(newSet)
        }
    }

    /**
     * Adds one filter per category in fixed order: asset class, order type, side, currency, option
     * side, realized P&L; a null or blank value becomes that type's "other" filter. Option side is
     * added only for "P" or "C", so a trade with putOrCall "X" yields five filters, not six.
     */
    private fun buildFilters(trade: AggTrade): ArrayList<TradeFilter> {
        val filterArray = ArrayList<TradeFilter>()

        val assetClass = assetClassOf(trade)
        if (assetClass != null) {
            if (!assetClass.isBlank()) filterArray.add(TradeFilter(assetClass, TradeFilterType.ASSET_CLASS))
            else filterArray.add(TradeFilterType.ASSET_CLASS.otherFilter)
        } else {
            filterArray.add(TradeFilterType.ASSET_CLASS.otherFilter)
        }

        val orderType = trade.orderType
        if (orderType != null) {
            if (!orderType.isBlank()) {
                // The raw key is mapped to its label first; a key whose label is blank also falls
                // back to "other".
                val nativeOrderType = OrderTypeToken.fromKey(orderType).getLabel()
                if (nativeOrderType.isBlank()) filterArray.add(TradeFilterType.ORDER_TYPE.otherFilter)
                else filterArray.add(TradeFilter(nativeOrderType, TradeFilterType.ORDER_TYPE))
            } else {
                filterArray.add(TradeFilterType.ORDER_TYPE.otherFilter)
            }
        } else {
            filterArray.add(TradeFilterType.ORDER_TYPE.otherFilter)
        }

        val side = trade.side.label
        if (!side.isBlank()) filterArray.add(TradeFilter(side, TradeFilterType.ORDER_SIDE))
        else filterArray.add(TradeFilterType.ORDER_SIDE.otherFilter)

        val currency = trade.currency
        if (currency != null) {
            if (!currency.isBlank()) filterArray.add(TradeFilter(currency, TradeFilterType.CURRENCY))
            else filterArray.add(TradeFilterType.CURRENCY.otherFilter)
        } else {
            filterArray.add(TradeFilterType.CURRENCY.otherFilter)
        }

        when(trade.putOrCall) {
            "P" -> filterArray.add(TradeFilter(
                    AndroidResources.getString(R.string.PUTS), TradeFilterType.OPTION_SIDE))
            "C" -> filterArray.add(TradeFilter(
                    AndroidResources.getString(R.string.CALLS), TradeFilterType.OPTION_SIDE))
        }

        // Zero is not below 0.0, so a trade with realizedPnl 0.0 counts as a gainer.
        if (trade.realizedPnl < 0.0)
            filterArray.add(TradeFilter(AndroidResources.getString(R.string.LOSERS), TradeFilterType.REALIZED_PNL))
        else
            filterArray.add(TradeFilter(AndroidResources.getString(R.string.GAINERS), TradeFilterType.REALIZED_PNL))

        return filterArray
    }

    /**
     * Resetting selectedFilters to null clears the selection each time a new trade list arrives;
     * null trades publish null rows.
     */
    fun setTrades(trades: MutableList<AggTrade>?, filters: MutableList<TradeFilter>?) {
        filterRows.setValue(trades?.map { buildFilters(it) })
        filterOptions.setValue(filters)
        selectedFilters.setValue(null)
    }

    /**
     * Removing a filter that is not in the set still publishes a fresh copy.
     */
    fun removeFilter(filter: TradeFilter) {
        selectedFilters.getValue()?.let {
            val newSet = it.toMutableSet()
            newSet.remove(filter)
            selectedFilters.setValue(newSet)
        }
    }

    fun setSelectedFilters(filters: MutableSet<TradeFilter>) {
        this.selectedFilters.setValue(filters)
    }

    /**
     * Equality on name and identical type lets separately built filters, such as each otherFilter
     * instance, match entries already in a set; hashCode combines the same two fields so hashing
     * agrees.
     */
    class TradeFilter(val name: String, val type: TradeFilterType) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TradeFilter) return false
            val b: TradeFilter = other
            return name == b.name && type === b.type
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + type.hashCode()
            return result
        }

        override fun toString(): String {
            return "TradeFilter(name=" + name + ", type=" + type + ')'
        }
    }

    /**
     * Titles are read from resources when the enum is first initialized; only SYMBOL sets
     * showOnFiltersScreen to false.
     */
    enum class TradeFilterType(val title: String, val showOnFiltersScreen: Boolean = true) {
        ASSET_CLASS(AndroidResources.getString(R.string.ASSET_CLASS)),
        ORDER_TYPE(AndroidResources.getString(R.string.ORDER_TYPE_2)),
        ORDER_SIDE(AndroidResources.getString(R.string.ORDER_SIDE)),
        CURRENCY(AndroidResources.getString(R.string.CURRENCY)),
        OPTION_SIDE(AndroidResources.getString(R.string.OPTION_SIDE)),
        REALIZED_PNL(AndroidResources.getString(R.string.REALIZED_PROFIT_N_LOSS)),
        SYMBOL(AndroidResources.getString(R.string.SYMBOL), false);

        /**
         * Builds a new instance on every access; it still equals earlier ones through
         * TradeFilter.equals.
         */
        val otherFilter: TradeFilter
            get() {
                return TradeFilter(AndroidResources.getString(R.string.OTHER), this)
            }

        companion object {
            /**
             * A category flag stays null while the set has no filter of that type, meaning no
             * restriction; the first filter of that type sets it false, and any match sets it
             * true. Example: filters {asset class A, asset class B, currency USD} with a trade of
             * class B in EUR give assetClass true and currency false, so the result is false. A
             * null set returns true through the elvis branch.
             */
            fun matchesFilters(
                trade: AggTrade,
                filters: MutableSet<TradeFilter>?
            ): Boolean {
                val otherString = AndroidResources.getString(R.string.OTHER)

                var assetClass: Boolean? = null
                var orderType: Boolean? = null
                var orderSide: Boolean? = null
                var currency: Boolean? = null
                var putOrCall: Boolean? = null
                var realizedPnl: Boolean? = null
                var symbol: Boolean? = null

                filters?.forEach {
                    if (it.type == ASSET_CLASS) {
                        val value = assetClassOf(trade)
                        if (assetClass == null) assetClass = false
                        if (value == it.name || (otherString == it.name && (value == null || value.isEmpty()))) assetClass = true
                    }
                    if (it.type == ORDER_TYPE) {
                        val value = OrderTypeToken.fromKey(trade.orderType).getLabel()
                        if (orderType == null) orderType = false
                        if (value == it.name || (otherString == it.name && (value == null || value.isEmpty()))) orderType = true
                    }
                    if (it.type == ORDER_SIDE) {
                        val value = trade.side.label
                        if (orderSide == null) orderSide = false
                        if (value == it.name || (otherString == it.name && (value == null || value.isBlank()))) orderSide = true
                    }
                    if (it.type == CURRENCY) {
                        val value = trade.currency
                        if (currency == null) currency = false
                        if (value == it.name || (otherString == it.name && (value == null || value.isBlank()))) currency = true
                    }
                    // Option side has no "other" case, so a trade that is neither "P" nor "C"
                    // fails every option side filter.
                    if (it.type == OPTION_SIDE) {
                        val type = when(trade.putOrCall) {
                            "P" -> AndroidResources.getString(R.string.PUTS)
                            "C" -> AndroidResources.getString(R.string.CALLS)
                            else -> null
                        }
                        if (putOrCall == null) putOrCall = false
                        if (type == it.name) putOrCall = true
                    }
                    if (it.type == REALIZED_PNL) {
                        val value = if (trade.realizedPnl < 0.0)
                            AndroidResources.getString(R.string.LOSERS)
                        else
                            AndroidResources.getString(R.string.GAINERS)
                        if (realizedPnl == null) realizedPnl = false
                        if (value == it.name) realizedPnl = true
                    }
                    // buildFilters never adds SYMBOL filters; these match only an exact symbol
                    // name.
                    if (it.type == SYMBOL) {
                        val value = trade.symbol
                        if (symbol == null) symbol = false
                        if (value != null && value == it.name) symbol = true
                    }
                } ?: return true

                return (assetClass == null || assetClass as Boolean) &&
                        (orderType == null || orderType as Boolean) &&
                        (orderSide == null || orderSide as Boolean) &&
                        (currency == null || currency as Boolean) &&
                        (putOrCall == null || putOrCall as Boolean) &&
                        (realizedPnl == null || realizedPnl as Boolean) &&
                        (symbol == null || symbol as Boolean)
            }
        }
    }

    /**
     * The sheet reads this once in onViewCreated.
     */
    val buttons: List<FilterButton>?
        get() {
            return buttonsList
        }

    fun setButtons(buttons: List<FilterButton>) {
        this.buttonsList = buttons
    }

    /**
     * Seeding savedValues before publishing makes the first saveSwitches compare against these
     * starting states.
     */
    fun setSwitches(items: ArrayList<GroupBySwitchFilterItem>?) {
        if (items != null) {
            for (switche in items) savedValues.put(switche.id, switche.checked)
        }
        switches.setValue(items)
    }

    //called when the filter bottom sheet is paused
    fun saveSwitches(switches: ArrayList<GroupBySwitchFilterItem>) {
        // Only ids 0 and 1 are handled, 0 for group by account and 1 for group by id; other ids
        // are ignored. savedValues is updated even when no storage instance exists, and the
        // LiveData is republished only when a switch changed, avoiding redundant emissions.
        var changed = false
        for (switche in switches) {
            when(switche.id) {
                0 -> {
                    if (savedValues.get(0) != switche.checked) {
                        val persistence = UserPersistentStorage.getInstance()
                        persistence?.setUnlimitedTradesGroupByAccount(switche.checked)
                        savedValues.put(0, switche.checked)
                        changed = true
                    }
                }

                1 -> {
                    if (savedValues.get(1) != switche.checked) {
                        val persistence = UserPersistentStorage.getInstance()
                        persistence?.setUnlimitedTradesGroupById(switche.checked)
                        savedValues.put(1, switche.checked)
                        changed = true
                    }
                }
            }
        }
        if (changed) this.switches.setValue(switches)
    }

    companion object

}

/**
 * The asset class shown for a trade: its sec type's label; null for an unknown sec type, which
 * the filters treat as "other".
 */
private fun assetClassOf(trade: AggTrade): String? =
    trade.secType?.takeUnless { SecType.isNullOrUnknown(it) }?.resolveLabel()
