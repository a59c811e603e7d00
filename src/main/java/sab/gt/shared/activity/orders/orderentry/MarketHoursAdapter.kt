/*
 * Shows market hours choices as selectable rows; each bind runs the base binding, then casts the
 * item to MarketHoursType, so items must hold only that type.
 */
package sab.gt.shared.activity.orders.orderentry

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class MarketHoursAdapter : SelectableItemAdapter() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        return SelectableViewHolder(parent, this)
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.bindItemHolder(holder as SelectableViewHolder, position)
    }
    
    override fun bindItemHolder(holder: SelectableViewHolder, position: Int) {
        super.bindItemHolder(holder, position)
        val item = this.getItemAt(position) as MarketHoursType
        holder.apply {
            bind(item)
            // Runs after bind so the spoken label uses the title and description just set.
            updateContentDescription()
        }
    }
}
