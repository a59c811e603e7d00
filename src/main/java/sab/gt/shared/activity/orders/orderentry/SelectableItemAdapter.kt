/*
 * Backs a selection list with a mutable items list and renders each entry as a row with title,
 * description, icon and radio button, keeping the radio button and spoken description in step with
 * the row's selected state.
 */
package sab.gt.shared.activity.orders.orderentry

import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.compat.AndroidResources
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import app.shared.ui.SelectionAdapter
import utils.CommonUtils2

abstract class SelectableItemAdapter : SelectionAdapter<SelectableItem>() {
	
	/**
	 * Position, count and item lookups all read this list; indexOfItem returns -1 for an absent
	 * item.
	 */
	val items: MutableList<SelectableItem> = ArrayList()
	
	override fun getItemPosition(item: SelectableItem): Int = indexOfItem(item)
	
	override fun getItemAt(position: Int): SelectableItem = items[position]
	
	override fun getItemCount(): Int = items.size
	
	open fun indexOfItem(item: SelectableItem): Int = items.indexOf(item)
	
	open fun bindItemHolder(holder: SelectableViewHolder, position: Int) {
		super.bindSelectedState(holder, position)
		holder.bind(getItemAt(position))
	}
	
	open class SelectableViewHolder(parent: ViewGroup, adapter: SelectableItemAdapter) : SelectionAdapter.SelectionViewHolder(
            CommonUtils2.inflate(parent, LayoutIds.selectableItem), adapter) {
		
		private val titleView = itemView.findViewById<TextView>(ViewIds.title)
		val descriptionView = itemView.findViewById<TextView>(ViewIds.description)
		private val radioButton = itemView.findViewById<RadioButton>(ViewIds.radioButton)
		private val iconView = itemView.findViewById<ImageView>(ViewIds.icon)
		
		// Tapping the radio button selects the whole row
		private val checkedListener = CompoundButton.OnCheckedChangeListener { _, _ ->
			if (!itemView.isActivated) {
				// Only an inactive row is clicked, so checking the button on an already activated
				// row fires no second selection.
				itemView.performClick()
			}
		}
		
		override fun setSelectedState(selected: Boolean) {
			super.setSelectedState(selected)
			
			// The listener is removed while checking programmatically so this update cannot
			// trigger performClick and re-enter selection.
			radioButton.setOnCheckedChangeListener(null)
			radioButton.isChecked = selected
			radioButton.setOnCheckedChangeListener(checkedListener)
			
			updateContentDescription()
		}
		
		fun bind(item: SelectableItem) {
			titleView.text = item.title
			descriptionView.setText(item.descriptionResource)
			iconView.apply {
				val ctx = this.context
				setImageResource(item.getIconResource(ctx))
			}
			radioButton.setOnCheckedChangeListener(checkedListener)
		}
		
		fun updateContentDescription() {
			val title = titleView.text
			val description = descriptionView.text
			// Spoken text joins title, description and a label chosen by the radio button's
			// activated flag, for example "Limit", its description text, then the selected string.
			val buttonLabel = if (radioButton.isActivated) {
				AndroidResources.getString(StringIds2.selected)
			} else {
				AndroidResources.getString(StringIds2.notSelected)
			}
			itemView.contentDescription = "$title $description $buttonLabel"
		}
	}
	
}
