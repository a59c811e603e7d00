/*
 * Wraps one ContractAdjustment as a table row and exposes its dates, amount, currency and cash
 * flag as read-only values. Each value is read from the wrapped adjustment on every access, not
 * stored in this object.
 */
package app.dividend

import dividends.ContractAdjustment
import app.tablemodel.ListItem

class DividendAdjustment(m_dividend: ContractAdjustment) : ListItem() {
    private val adjustment: ContractAdjustment = m_dividend

    val isCash: Boolean
        get() = adjustment.adjustmentType == ContractAdjustment.AdjustmentType.CASH

    fun getExDate(): String? {
        return adjustment.exDate
    }

    val declarationDate: String?
        get() = adjustment.declarationDate()

    val recordDate: String?
        get() = adjustment.recordDate()

    val payDate: String?
        get() = adjustment.payDate

    val amount: String?
        get() = adjustment.amount

    val currency: String?
        get() = adjustment.currency
}
