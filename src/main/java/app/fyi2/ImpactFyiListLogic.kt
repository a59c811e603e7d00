package app.fyi2

import android.app.Activity
import app.shared.fyi.BaseFyiListLogic
import app.shared.fyi.BaseFyiTableModelAdapter
import app.shared.fyi.FyiListTableModel
import app.shared.fyi.FyiScreen

/**
 * FYI list logic for Impact that supplies its table adapter.
 */
class ImpactFyiListLogic(provider: FyiScreen) : BaseFyiListLogic(provider) {

    /**
     * Each call builds a new adapter bound to this logic and the given table model.
     */
    override fun createAdapter(activity: Activity, tableModel: FyiListTableModel): BaseFyiTableModelAdapter =
        FyiTableAdapter(activity, this, tableModel)
}
