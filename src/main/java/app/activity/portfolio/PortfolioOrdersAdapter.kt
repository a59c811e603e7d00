/*
 * Shows portfolio orders in a list, adding an optional local name search on top of the base
 * adapter's filtering and then regrouping OCO orders among the rows that pass. Sorting follows the
 * current sortType. The sorting model picks a comparator and the extra field tags that comparator
 * reads, and updateSortType replaces the type and calls refreshSortedRows. Each comparator
 * compares two unselected OrderRow nodes by one field and falls back to the base ranking on a tie
 * or for any other node. The listener reports whether search is on and supplies its text each time
 * filtering runs.
 */
package app.activity.portfolio

import android.content.Context
import control.SecurityEventType
import jaltavio.JaltaVioAdapter
import app.orders.ui.OrderRow
import app.orders.ui.RefreshableList
import app.activity.base.ActivityHost
import trading.activity.orders.OrderUiHelper
import sab.gt.app.R
import sab.gt.shared.orders.OrderStatus
import sab.gt.shared.orders.PortfolioOrdersSortType
import app.shared.persistent.AppConfig
import app.shared.ui.table.BaseLayoutManager
import app.sorting.OrderComparator
import app.sorting.SortingModel
import fix.tag.FieldTags
import text.CoreUtils
import utils.OrderNode
import java.util.function.Predicate

class PortfolioOrdersAdapter(context: ActivityHost, model: RefreshableList, private val listener: LocalSearchListener) : JaltaVioAdapter(context, model, R.layout.portfolio_order_row, BaseLayoutManager.getPortfolioOrderRowLayout()) {
    /**
     * Read from AppConfig once at construction. The sorting model reads it each time it builds
     * tags or a comparator.
     */
    private var sortType: PortfolioOrdersSortType = AppConfig.instance.getPortfolioOrdersSortType()

    init {
        // sortType is declared above this block, so it already holds its value when setupAdapter
        // runs.
        setupAdapter()
    }

    /** Переопределяем фильтрацию для добавления поиска в "портфеле" */
    override fun applyFilters(): Boolean {
        // добавляем дополнительную фильтрацию
        setFilter(null)
        // The filter was cleared just above, so a search predicate from an earlier call does not
        // linger once search mode is off.
        if (listener.isLocalSearchModeEnabled) {
            setFilter(Predicate<OrderRow> { row ->
                val searchText = listener.currentLocalSearchText()
                // Empty search text keeps every row.
                if (searchText.isEmpty()) return@Predicate true

                // A selected leaf row always passes, so it stays visible whatever is typed.
                if (row.isSelected && !row.isExpandable) return@Predicate true

                val names: MutableSet<String> = LinkedHashSet()
                // An expandable row matches on the String entries among its children. The !!
                // throws if an expandable row has null children.
                if (row.isExpandable) {
                    names.addAll(row.children!!.filterIsInstance<String>())
                } else {
                    names.add(OrderUiHelper.getRowDisplayName(row))
                }

                // строка подходит, если какое-либо имя начинается с любого из слов поиска
                for (token in searchText.split(" ")) {
                    // The text is split on single spaces, so "ab  cd" gives ["ab", "", "cd"]. The
                    // empty token is skipped.
                    if (token.isNotEmpty() && names.isNotEmpty()) {
                        for (name in names) {
                            // The prefix match ignores case, so the token "app" matches "Apple".
                            if (name.startsWith(token, true)) {
                                return@Predicate true
                            }
                        }
                    }
                }
                // No name starts with any token, so the row is hidden.
                false
            })
        }
        // наложение базовой фильтрации
        val result = super.applyFilters()

        // обновляем группы ордеров после фильтрации
        val filteredRows = filteredRows
        // OCO groups are rebuilt only over the rows that survived filtering. This step is skipped
        // when filteredRows is null.
        if (filteredRows != null) OrderUiHelper.refreshOcoGroups(filteredRows as List<OrderRow>)
        return result
    }

    /**
     * Queried on every applyFilters call. The search text is read again for each row tested.
     */
    interface LocalSearchListener {
        val isLocalSearchModeEnabled: Boolean
        fun currentLocalSearchText(): String
    }

    fun isPagingEnabled(): Boolean {
        return false
    }

    override fun sortRows() {
        // The cast fails unless the sorting model is a JaltaVioSortingModel, as the one from
        // createSortingModel is.
        sortedRows = OrderUiHelper.sortOrderRows(rows as List<OrderRow>, sortingModel as JaltaVioAdapter.JaltaVioSortingModel)
    }

    override fun createSortingModel(activity: Context?): SortingModel {
        return PortfolioOrdersSortingModel(activity, this)
    }

    private class PortfolioOrdersSortingModel(activity: Context?, val adapter: PortfolioOrdersAdapter): JaltaVioAdapter.JaltaVioSortingModel(activity, adapter) {
        /**
         * Adds the fields the chosen comparator reads to the base tags. For example, both
         * alphabetical types add symbol and contract fields, and MOST_RECENT adds nothing.
         */
        override fun requiredTags(): Set<Int> {
            val tags = super.requiredTags().toMutableSet()
            when (adapter.sortType) {
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL, PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> {
                    tags.add(FieldTags.SYMBOL.tagId())
                    tags.add(FieldTags.SECURITY_TYPE.tagId())
                    tags.add(FieldTags.CONTRACT_DESCRIPTION.tagId())
                    tags.add(FieldTags.EXPIRY.tagId())
                    tags.add(FieldTags.STRIKE.tagId())
                    tags.add(FieldTags.RIGHT.tagId())
                }

                PortfolioOrdersSortType.ORDER_STATUS -> tags.add(FieldTags.ORDER_STATUS.tagId())
                PortfolioOrdersSortType.SELLS_BUYS, PortfolioOrdersSortType.BUYS_SELLS -> tags.add(FieldTags.SIDE.tagId())
                else -> {}
            }

            return tags
        }

        override fun createComparator(): OrderComparator {
            // Each sort type maps to one comparator. The reversed alphabetical type reuses the
            // same class with ascending set to false.
            return when (adapter.sortType) {
                PortfolioOrdersSortType.MOST_RECENT -> BaseOrderComparator()
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL -> AlphabeticalSymbolComparator(true)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> AlphabeticalSymbolComparator(false)
                PortfolioOrdersSortType.ORDER_STATUS -> OrderStatusComparator()
                PortfolioOrdersSortType.BUYS_SELLS -> BuysSellsComparator()
                PortfolioOrdersSortType.SELLS_BUYS -> SellsBuysComparator()
            }
        }
    }

    /**
     * Used as is for MOST_RECENT, so the base OrderComparator ranking decides alone.
     */
    open class BaseOrderComparator: OrderComparator() {
        /**
         * Throws ClassCastException for a node that is not an OrderRow. The comparators call it
         * only after areBothOrders passes.
         */
        fun OrderNode.toOrder(): OrderRow {
            return this as OrderRow
        }

        fun areBothOrders(o1: OrderNode, o2: OrderNode): Boolean {
            // Placeholder rows (selected: the sorted list leaves them unsorted) and nodes that are
            // not OrderRow are never compared by field, only by the base ranking.
            return (o1 is OrderRow) && (o2 is OrderRow) && !o1.isSelected && !o2.isSelected
        }
    }

    class AlphabeticalSymbolComparator(val ascending: Boolean): BaseOrderComparator() {
        override fun compareByRank(o1: OrderNode, o2: OrderNode): Int {
            if (areBothOrders(o1, o2)) {
                // Swapping the arguments reverses the order when ascending is false.
                val order1 = if (ascending) o1 else o2
                val order2 = if (ascending) o2 else o1
                val first = OrderUiHelper.getRowDisplayName(order1.toOrder())
                val second = OrderUiHelper.getRowDisplayName(order2.toOrder())
                // String.compareTo is case-sensitive, so "abc" sorts after "XYZ".
                val compareResult = first.compareTo(second)
                if (compareResult != 0) return compareResult
            }

            return super.compareByRank(o1, o2)
        }

        /**
         * Two comparators are equal when both are this class and share the same direction.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AlphabeticalSymbolComparator

            if (ascending != other.ascending) return false

            return true
        }

        override fun hashCode(): Int {
            return ascending.hashCode()
        }
    }

    class OrderStatusComparator: BaseOrderComparator() {
        override fun compareByRank(o1: OrderNode, o2: OrderNode): Int {
            if (areBothOrders(o1, o2)) {
                val rank1 = statusRank(o1.toOrder().status)
                val rank2 = statusRank(o2.toOrder().status)
                // Equal ranks, for example SUBMITTED and PRE_SUBMITTED (both 0), fall through to
                // the base ranking.
                return if (CoreUtils.objectsEqual(rank1, rank2)) {
                    // если ранги статусов одинаковые, то смотрим общие настройки сортировки
                    super.compareByRank(o1, o2)
                } else {
                    // A lower rank sorts first, so SUBMITTED (0) comes before FILLED (1).
                    if (rank1 > rank2) 1 else -1
                }
            }
            return super.compareByRank(o1, o2)
        }

        private fun statusRank(status: String?): Int {
            // Any status outside the listed ids, including null, gets rank 3 and sorts last.
            return when (status) {
                // первый приоритет - ордера, ожидающие отправки или отправленные
                OrderStatus.PENDING_SUBMIT.id,
                OrderStatus.PRE_SUBMITTED.id,
                OrderStatus.SUBMITTED.id -> 0

                // дальше - исполненные
                OrderStatus.FILLED.id -> 1

                // дальше - неактивные
                OrderStatus.INACTIVE.id -> 2

                // all others - final rank
                else -> 3
            }
        }
    }

    abstract class AbstractSideComparator: BaseOrderComparator() {
        abstract fun compareSides(side1: SecurityEventType, side2: SecurityEventType): Int

        override fun compareByRank(o1: OrderNode, o2: OrderNode): Int {
            if (areBothOrders(o1, o2)) {
                val rawSide1 = o1.toOrder().order?.sideCode
                val rawSide2 = o2.toOrder().order?.sideCode
                // If either order lacks a side code, the base ranking decides.
                if (rawSide1 == null || rawSide2 == null) return super.compareByRank(o1, o2)

                val side1 = SecurityEventType.fromCode(rawSide1)
                val side2 = SecurityEventType.fromCode(rawSide2)

                // Sides that are the same, or that are both neither buy nor sell, are left to the
                // base ranking.
                if (side1 == side2 || !isNeutralSide(side1) && !isNeutralSide(side2)) {
                    return super.compareByRank(o1, o2)
                }

                // One buy and one sell: the subclass chooses which comes first.
                if (isNeutralSide(side1) && isNeutralSide(side2)) return compareSides(side1, side2)

                // ордер с покупкой или продажей идет первым
                return if (isNeutralSide(side1)) -1 else 1
            }

            return super.compareByRank(o1, o2)
        }

        /**
         * Returns true for any buy or sell side.
         */
        private fun isNeutralSide(s: SecurityEventType): Boolean {
            return s.isBuy || s.isSell
        }
    }

    class BuysSellsComparator: AbstractSideComparator() {
        override fun compareSides(side1: SecurityEventType, side2: SecurityEventType): Int {
            // Called only with one buy and one sell. If side1 is the buy, it sorts first.
            return if (side1.isBuy) -1 else 1
        }
    }

    class SellsBuysComparator: AbstractSideComparator() {
        override fun compareSides(side1: SecurityEventType, side2: SecurityEventType): Int {
            // Called only with one buy and one sell. If side1 is the sell, it sorts first.
            return if (side1.isSell) -1 else 1
        }
    }

    /** @return изменился ли тип сортировки */
    fun updateSortType(sortType: PortfolioOrdersSortType): Boolean {
        // Only a different type triggers a re-sort. Passing the current type returns false and
        // does nothing.
        if (sortType != this.sortType) {
            this.sortType = sortType
            refreshSortedRows()
            return true
        }

        return false
    }
}
