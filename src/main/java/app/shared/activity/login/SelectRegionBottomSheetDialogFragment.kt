/*
 * Lets the user pick an authentication region from a bottom sheet list of radio rows.
 * onViewCreated wraps each region from AuthRegion.getRegions() in a RegionItem, marking the one
 * equal to AuthRegion.getDefault(). It also tells RegionAdapter that item's index, so the
 * adapter's selectedIndex and the items' isSelected flags start out in agreement. Tapping a row
 * moves the selection through selectItem. The confirm button passes the selected region, or null,
 * to regionSelectionListener and dismisses the sheet, while the close button only dismisses it.
 */
package app.shared.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.ViewIds
import sab.gt.shared.auth.token.AuthRegion
import app.shared.ui.TwsBottomSheetDialogFragment
import text.CoreUtils
import utils.inflate

/**
 * This class shows an interface that allows the user to pick their region.
 *
 * @see AuthRegion
 */
class SelectRegionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * This field is assigned in onViewCreated, so reading it before the view exists throws.
     */
    lateinit var selectRegionAdapter: RegionAdapter
    /**
     * This field can be null; confirming then only dismisses the sheet, and the choice is not
     * reported anywhere.
     */
    var regionSelectionListener: RegionSelectionListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.selectRegionBottomSheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentRegion = AuthRegion.getDefault()
        // For example, with regions [A, B, C] and B as the default, only B's item starts with
        // isSelected true.
        val regionsList = AuthRegion.getRegions().map { RegionItem(it, CoreUtils.objectsEqual(it, currentRegion)) }

        selectRegionAdapter = RegionAdapter(regionsList)
        // This keeps selectedIndex in step with the preset flag, so the first tap can clear B's
        // flag; without it, B and the tapped row would both stay selected.
        regionsList.firstOrNull { it.isSelected }?.let { selected ->
            selectRegionAdapter.setSelectedIndex(regionsList.indexOf(selected))
        }
        val regionsRecycler = view.findViewById<RecyclerView>(ViewIds.regionsList)
        regionsRecycler.adapter = selectRegionAdapter

        view.findViewById<Button>(ViewIds.confirmRegionButton).setOnClickListener {
            // Should notify listener regarding the choice the user made
            regionSelectionListener?.onRegionSelected(selectRegionAdapter.getSelectedProvider())
            // The sheet is dismissed even when no region was selected and null was passed on.
            dismiss()
        }

        view.findViewById<ImageView>(ViewIds.closeRegionButton).setOnClickListener {
            dismiss()
        }
    }

    /**
     * isSelected is mutable because RegionAdapter flips it in place as the selection moves.
     */
    class RegionItem(val provider: AuthRegion, var isSelected: Boolean){
        override fun toString(): String {
            // A selected item prints as "<provider>::->selected", and an unselected one ends right
            // after "::".
            return "$provider::" + (if (isSelected) "->selected" else "")
        }
    }

    class RegionAdapter(
        private val regions: List<RegionItem>
    ) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {

        /**
         * -1 means no item is selected yet.
         */
        private var selectedIndex: Int = -1

        inner class RegionViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(
            parentView.inflate(LayoutIds.regionItem)
        ) {

            val title: TextView = itemView.findViewById(ViewIds.regionTitle)
            val radioButton: RadioButton = itemView.findViewById(ViewIds.regionRadioButton)
            val container: ConstraintLayout = itemView.findViewById(ViewIds.regionItemContainer)

            init {
                container.setOnClickListener {
                    // NO_POSITION is skipped so that a tap on a holder that is no longer bound
                    // selects nothing.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) selectItem(position)
                }
            }
        }

        /**
         * With B at index 1 selected, tapping C (index 2) clears B's flag, sets C's flag and
         * stores 2; an out-of-range index throws.
         */
        fun selectItem(index: Int) {
            if (0 <= selectedIndex && selectedIndex < regions.size) {
                regions[selectedIndex].isSelected = false
            }
            regions[index].isSelected = true
            selectedIndex = index
            // The whole list is redrawn, so both the old and the new radio buttons update.
            notifyDataSetChanged()
        }

        fun getSelectedProvider(): AuthRegion? {
            // This reads the flags rather than selectedIndex, and returns null when no item is
            // flagged, for example when the default region was not in the list.
            return regions.firstOrNull { it.isSelected }?.provider
        }

        fun setSelectedIndex(selectedIndex: Int) {
            // Only the index is stored: no flags change and nothing is redrawn, so the caller must
            // pass the index of an item already flagged.
            this.selectedIndex = selectedIndex
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.regionItem, parent, false)
            return RegionViewHolder(view as ViewGroup)
        }

        override fun getItemCount(): Int {
            return regions.size
        }

        override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
            val item = regions[position]
            holder.title.text = item.provider.displayName
            // The radio button only mirrors the item's flag; taps are handled by the container's
            // listener.
            holder.radioButton.isChecked = item.isSelected
        }
    }

    /**
     * An public interface to be implemented by users of the [SelectRegionBottomSheetDialogFragment] to receive the events when an item of the
     * region is selected.
     */
    fun interface RegionSelectionListener {
        /**
         * The region is null when the user confirmed without any region selected.
         */
        fun onRegionSelected(region: AuthRegion?)
    }

    companion object {

        @JvmStatic
        fun newInstance() = SelectRegionBottomSheetDialogFragment()

        const val TAG: String = "SELECT.REGION.BOTTOM.SHEET.DIALOG.FRAGMENT"
    }
}
