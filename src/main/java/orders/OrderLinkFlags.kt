/*
 * Holds one order row's place in its order group and turns it, with the row's nesting level, into
 * four connector-line switches for drawing. The two connector flags are nullable, and every
 * reading treats null as false, yet equals and hashCode still tell null from false.
 * ConnectorLineVisibilityInfo is a plain value holder whose equals, hashCode and toString cover
 * its four switches, so results of computeConnectorVisibility compare by value.
 */
package orders

/**
 * Ограничения на условное начертание линий статусов
 * интресует только позиция ордера в группе ордеров
 */
class OrderLinkFlags(
    private val isConnectorStart: Boolean?,
    private val isConnectorEnd: Boolean?,
    private val hasSubsequentFirstLevelOrderInGroup: Boolean, // Есть ли дальше ордер первого уровня
    private val hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder: Boolean,
    private val isFirstInGroup: Boolean,
    private val isLastOrderInGroup: Boolean,
    private val hasDirectChildren: Boolean
) {
    // Виды линий соединения:
    // - верхняя у иконки статуса
    // - нижняя у иконки статуса
    // - линия первого уровня
    // - линия второго уровня
    class ConnectorLineVisibilityInfo(
        val showStatusIconConnectorTop: Boolean,
        val showStatusIconConnectorBottom: Boolean,
        val showConnectorLevel1: Boolean,
        val showConnectorLevel2: Boolean
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConnectorLineVisibilityInfo) return false

            if (showStatusIconConnectorTop != other.showStatusIconConnectorTop) return false
            if (showStatusIconConnectorBottom != other.showStatusIconConnectorBottom) return false
            if (showConnectorLevel1 != other.showConnectorLevel1) return false
            if (showConnectorLevel2 != other.showConnectorLevel2) return false

            return true
        }

        override fun hashCode(): Int {
            // Packs the four switches as base-31 digits, so each of the sixteen combinations
            // hashes differently; all true gives 30784.
            var result = if (showStatusIconConnectorTop) 1 else 0
            result = 31 * result + (if (showStatusIconConnectorBottom) 1 else 0)
            result = 31 * result + (if (showConnectorLevel1) 1 else 0)
            result = 31 * result + (if (showConnectorLevel2) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "ConnectorLineVisibilityInfo(showStatusIconConnectorTop=$showStatusIconConnectorTop, showStatusIconConnectorBottom=$showStatusIconConnectorBottom, showConnectorLevel1=$showConnectorLevel1, showConnectorLevel2=$showConnectorLevel2)"
        }
    }

    /**
     * Возвращает правила отображения соединительных линий на основе уровня группировки.
     */
    fun computeConnectorVisibility(nestingOrderGroupLevel: Int): ConnectorLineVisibilityInfo {
        // A null start or end flag counts as absent here.
        val connLeft = isConnectorStart == true
        val connRight = isConnectorEnd == true
        // Simple means neither connector is present; with both present, neither status-icon line
        // is drawn.
        val isSimple = !connLeft && !connRight

        // Example: level 1 with start true and end null gives top false and bottom true; level 0
        // with no connectors gives top and bottom true and no level-1 line; at level 2 both icon
        // lines are off and the level lines depend only on the two subsequent-order flags.
        return ConnectorLineVisibilityInfo(
            showStatusIconConnectorTop = (nestingOrderGroupLevel <= 1 && ((connRight && !connLeft) || isSimple)),
            showStatusIconConnectorBottom = (nestingOrderGroupLevel <= 1 && ((connLeft && !connRight) || isSimple)),
            showConnectorLevel1 = (nestingOrderGroupLevel >= 1 && (hasSubsequentFirstLevelOrderInGroup == true)),
            showConnectorLevel2 = (nestingOrderGroupLevel > 1 && (hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder == true))
        )
    }

    fun hasDirectChildren() = hasDirectChildren == true

    /** The row hangs from an order above it in its group (a connector ends at it). */
    fun isNested() = isConnectorEnd == true

    fun isFirstInGroup() = isFirstInGroup == true

    fun isLastOrderInGroup() = isLastOrderInGroup == true

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderLinkFlags) return false

        // Null and false connector flags are unequal here, although isNested and
        // computeConnectorVisibility treat them alike.
        if (isConnectorStart != other.isConnectorStart) return false
        if (isConnectorEnd != other.isConnectorEnd) return false
        if (hasSubsequentFirstLevelOrderInGroup != other.hasSubsequentFirstLevelOrderInGroup) return false
        if (hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder != other.hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder) return false
        if (isFirstInGroup != other.isFirstInGroup) return false
        if (isLastOrderInGroup != other.isLastOrderInGroup) return false
        if (hasDirectChildren != other.hasDirectChildren) return false

        return true
    }

    override fun hashCode(): Int {
        // hashCode on a null Boolean gives 0, distinct from the Boolean hashes of true and false,
        // which keeps it in step with equals.
        var result = isConnectorStart.hashCode()
        result = 31 * result + isConnectorEnd.hashCode()
        result = 31 * result + (if (hasSubsequentFirstLevelOrderInGroup) 1 else 0)
        result = 31 * result + (if (hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder) 1 else 0)
        result = 31 * result + (if (isFirstInGroup) 1 else 0)
        result = 31 * result + (if (isLastOrderInGroup) 1 else 0)
        result = 31 * result + (if (hasDirectChildren) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "OrderItemGroupMetadata(isConnectorStart=$isConnectorStart, isConnectorEnd=$isConnectorEnd, hasSubsequentFirstLevelOrderInGroup=$hasSubsequentFirstLevelOrderInGroup, hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder=$hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder, isFirstInGroup=$isFirstInGroup, isLastOrderInGroup=$isLastOrderInGroup, hasDirectChildren=$hasDirectChildren)"
    }
}
