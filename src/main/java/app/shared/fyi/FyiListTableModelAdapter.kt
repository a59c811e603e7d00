package app.shared.fyi

import android.app.Activity
import app.shared.ui.table.RecordTableModel
import res.LayoutIds

/**
 * Every list row uses the fyiListRow layout, bound through FyiRowViewHolderFactory with the same
 * logic instance.
 */
class FyiListTableModelAdapter(context: Activity, fyiLogic : BaseFyiListLogic, savedModel : RecordTableModel) : BaseFyiTableModelAdapter(context, fyiLogic, LayoutIds.fyiListRow, FyiRowViewHolderFactory(fyiLogic), savedModel)
