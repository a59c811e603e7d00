package app.trade.activity.selectcontract

import sab.gt.app.R

/**
 * Symbol column of the recent contracts list (LayoutRegistry RECENT_CONTRACTS): the contract cell with
 * its company icon and the plain table header, as the classic contract column (ContractAndIconCell) shows it.
 */
class RecentContractSymbolColumn(columnName: String?, columnWidth: Int) : BaseContractCell(columnName, columnWidth) {

    override fun setupColumns() {
        setRowLayout(R.layout.contract_and_addinfo_with_icon)
        setHeaderLayout(R.layout.table_header_cell)
    }
}
