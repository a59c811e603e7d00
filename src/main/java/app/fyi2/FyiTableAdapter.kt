/*
 * A table model adapter for the FYI list that inflates impact_fyi_list_item rows and binds them
 * through a FyiRowFactory.
 */
package app.fyi2

import android.app.Activity
import sab.gt.app.R
import app.shared.fyi.BaseFyiListLogic
import app.shared.fyi.BaseFyiTableModelAdapter
import app.shared.ui.table.RecordTableModel

class FyiTableAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: RecordTableModel)
    : BaseFyiTableModelAdapter(
    context, fyiLogic, R.layout.impact_fyi_list_item, FyiRowFactory(fyiLogic), savedModel
)
