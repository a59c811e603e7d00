/*
 * Contract cell that hands title and alignment to its base and, in setupColumns, selects an
 * icon-bearing row layout and a symbol header layout.
 */
package app.contract4;

import app.trade.activity.selectcontract.BaseContractCell;
import sab.gt.app.R;

public final class ContractHeaderTable extends BaseContractCell {

    public ContractHeaderTable(String title, int leftAlign) {
        super(title, leftAlign);
    }

    @Override
    public void setupColumns() {
        setRowLayout(R.layout.impact_contract_and_addinfo_with_icon);
        setHeaderLayout(R.layout.impact_symbol_header_cell);
    }
}
