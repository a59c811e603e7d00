/*
 * Wraps an OCA group as an order row that always reports itself selected and expandable, using the
 * group id as account and extra and the leg symbols as children.
 */
package app.orders.ui

data class JaltaVioOCAGroupRow(val ocaGroupId: String, val ocaLegSymbolList: List<String>) : OrderRow(null, null) {
    override fun isSelected(): Boolean {
        return true
    }

    override fun getAccount(): String? {
        return ocaGroupId
    }

    override fun isExpandable(): Boolean {
        return true
    }

    override fun getChildren(): List<String?>? {
        return ocaLegSymbolList
    }

    override fun getOrderExtra(): String? {
        return ocaGroupId
    }
}
