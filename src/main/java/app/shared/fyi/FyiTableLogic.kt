package app.shared.fyi

import android.app.Activity

class FyiTableLogic(provider: FyiScreen) : BaseFyiListLogic(provider) {
    override fun createAdapter(activity: Activity?, model: FyiListTableModel?): BaseFyiTableModelAdapter {
        // Both arguments are force-unwrapped, so a null activity or model throws here.
        return FyiListTableModelAdapter(activity!!, this, model!!)
    }
}
