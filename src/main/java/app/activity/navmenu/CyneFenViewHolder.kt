/*
 * Binds the carbon-offset row of the navigation menu. bind lets the base holder bind first, then
 * casts the item to CyneFenMenuItem and fills the caption and details views. When offsets are
 * missing, only a fixed caption shows. Otherwise the caption holds the formatted tonnage and the
 * details name the current calendar year.
 */
package app.activity.navmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.compat.AndroidResources
import app.activity.navmenu.BasicItemHolder
import java.util.Calendar
import sab.gt.app.R
import app.impact.CyneFenMenuItem
import app.shared.ui.SelectionAdapter
import utils.NumberUtils

class CyneFenViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        adapter: SelectionAdapter<*>
) : BasicItemHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    override fun bindValue(value: Any?) {
        bind(value as NavMenuItem?)
    }

    override fun bind(item: NavMenuItem?) {
        super.bind(item)
        // The cast fails for null or for any other item type, so only CyneFenMenuItem rows may use
        // this holder.
        val cyneFenItem = item as CyneFenMenuItem
        if (cyneFenItem.isOffsetsMissing) {
            captionView.setText(R.string.CARBON_OFFSETS)
            detailsView.text = null
            detailsView.visibility = View.GONE
        } else {
            captionView.text = AndroidResources.getFormattedString(R.string.X_TONS,
                    NumberUtils.newFormat().format(cyneFenItem.cyneFen?.value))
            detailsView.text = AndroidResources.getFormattedString(R.string.OFFSET_IN_YEAR,
                    Calendar.getInstance().get(Calendar.YEAR).toString())
            detailsView.visibility = View.VISIBLE
        }
    }
}
