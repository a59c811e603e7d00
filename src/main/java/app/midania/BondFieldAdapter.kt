/*
 * Feeds a RecyclerView with bond data rows: plain label/value rows, title rows for fields that
 * have children, and an optional trailing show-more row. setBondFields flattens the fields into
 * one ordered list. updateFromRecord then filters that list against a record, and only the
 * filtered list is counted and bound. Each row's view type picks its holder, and each holder
 * renders its item from the stored record and expanded flag. The show-more button reports clicks
 * through the expandListener given at construction.
 */
package app.midania

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.Record
import app.activity.contractdetails.BondDataField
import sab.gt.app.R
import text.CoreUtils
import utils.CommonUtils2

internal class BondFieldAdapter(
    private val showMoreEnabled: Boolean,
    private val layoutId: Int,
    private val expandListener: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * allItems holds every row in order. visibleItems is the subset actually shown, and only
     * updateFromRecord rebuilds it.
     */
    private val allItems: MutableList<BondFieldItem> = ArrayList()
    private val visibleItems: MutableList<BondFieldItem> = ArrayList()

    private var currentRecord: Record? = null
    private var expanded = true

    /**
     * Rebuilds allItems but not visibleItems, so new fields appear only after updateFromRecord is
     * called. Example: fields A (children a1, a2) and B, with show-more enabled, give [A, a1, a2,
     * B, show-more].
     */
    fun setBondFields(bondFields: List<BondDataField>, expanded: Boolean) {
        this.expanded = expanded
        val items = allItems
        items.clear()

        for (field in bondFields) {
            items.add(BondFieldItem(field))

            val childFields = field.childFields()
            if (childFields != null) {
                val childItems: Collection<BondFieldItem> = childFields.map { BondFieldItem(it) }
                items.addAll(childItems)
            }
        }

        if (showMoreEnabled) {
            items.add(BondFieldItem())
        }

        notifyDataSetChanged()
    }

    fun updateFromRecord(record: Record) {
        // The record is kept so that later binds, including rebinds on scroll, read values from
        // it.
        currentRecord = record

        val visibleItems= visibleItems
        visibleItems.clear()
        allItems.forEach {
            var visible = true
            if (it.field != null) {
                val childFields = checkNotNull(it.field).childFields()

                // Elvis binds tighter than ||, so a field is visible if any child has a non-blank
                // value or its own value is non-blank. Example: title A with a blank value and a
                // non-blank a2 is shown, while a childless a1 with a blank value is hidden. The
                // show-more item has no field and is always kept.
                visible =
                    childFields?.any { childField -> CoreUtils.isNotBlank(childField.value(record)) }
                        ?: false || CoreUtils.isNotBlank(checkNotNull(it.field).value(record))
            }

            if (visible) {
                visibleItems.add(it)
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return visibleItems.size
    }

    /**
     * Type 1 is the show-more row (no field), type 2 a field with at least one child, and type 0
     * any other field. onCreateViewHolder must use the same numbers, and any other type throws
     * there.
     */
    override fun getItemViewType(position: Int): Int {
        val bondField = visibleItems[position].field
        return when {
            bondField == null -> 1
            !bondField.childFields().isNullOrEmpty() -> 2
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BondFieldViewHolder {
        return when (viewType) {
            0 -> LabelValueViewHolder(parent, layoutId)
            1 -> ShowMoreViewHolder(parent, this)
            2 -> TitleViewHolder(parent)
            else -> throw IllegalArgumentException("View type $viewType is not supported.")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns BondFieldViewHolder subclasses.
        bindItem(holder as BondFieldViewHolder, position)
    }

    fun bindItem(holder: BondFieldViewHolder, position: Int) {
        holder.bind(visibleItems[position], currentRecord, expanded)
    }

    class BondFieldItem(val field: BondDataField? = null)

    abstract class BondFieldViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun bind(
            bondField: BondFieldItem,
            record: Record?,
            expanded: Boolean,
        )
    }

    class LabelValueViewHolder(parent: ViewGroup, layoutId: Int) :
        BondFieldViewHolder(CommonUtils2.inflate(parent, layoutId)) {

        private val labelView: TextView = itemView.requireViewById(R.id.bond_field_label)
        private val valueView: TextView = itemView.requireViewById(R.id.bond_field_value)

        /**
         * A null record or a null displayValue shows "-". An item without a field leaves the
         * recycled views unchanged.
         */
        override fun bind(bondField: BondFieldItem, record: Record?, expanded: Boolean)  {
            val bondDataField: BondDataField? = bondField.field
            if (bondDataField != null) {
                valueView.text =
                    if (record != null) bondDataField.displayValue(record) ?: "-" else "-"
                labelView.text = AndroidResources.getString(bondDataField.labelResourceId())
            }
        }
    }

    class ShowMoreViewHolder(parent: ViewGroup, adapter: BondFieldAdapter) :
        BondFieldViewHolder(CommonUtils2.inflate(parent, R.layout.contract_details_4_bond_show_more)) {

        private val showMoreButton: Button = itemView.findViewById(R.id.show_more)

        init {
            // A click only invokes the adapter's expandListener. The expanded flag changes only
            // through setBondFields, so the button text changes only after that call and a rebind.
            showMoreButton.setOnClickListener { adapter.expand() }
        }

        override fun bind(bondField: BondFieldItem, record: Record?, expanded: Boolean) {
            showMoreButton.setText(if (expanded) R.string.SHOW_MORE else R.string.SHOW_LESS)
        }
    }

    class TitleViewHolder(parent: ViewGroup) : BondFieldViewHolder(CommonUtils2.inflate(parent, R.layout.contract_details_4_bond_title_item)) {

        private val titleView: TextView = itemView.findViewById(R.id.title)

        /**
         * Title rows show only the field's label, never a value.
         */
        override fun bind(bondField: BondFieldItem, record: Record?, expanded: Boolean) {
            val bondDataField = bondField.field
            if (bondDataField != null) {
                titleView.text = AndroidResources.getString(bondDataField.labelResourceId())
            }
        }
    }

    private fun expand() {
        expandListener()
    }
}
