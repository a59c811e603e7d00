/*
 * Shows compliance table rows, each a title and value pair, in a RecyclerView. ListAdapter diffs
 * each submitted list with AppLimits.diffCallback and binds only the positions that changed.
 */
package compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.ViewIds
import sab.gt.shared.structuredproperty.ComplianceAnnotationTableRow

class ComplianceAnnotationTableAdapter : ListAdapter<ComplianceAnnotationTableRow, ComplianceAnnotationTableAdapter.TableRowViewHolder>(
    AppLimits.diffCallback
) {
    inner class TableRowViewHolder(
        val view: View
    ): RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(ViewIds.table_row_title)
        val valueView: TextView = view.findViewById(ViewIds.table_row_value)
    }

    /**
     * Inflates without attaching (false) because RecyclerView adds the row view to the parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableRowViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(
            LayoutIds.compliance_annotation_table_row, parent, false
        )
        return TableRowViewHolder(rowView)
    }

    /**
     * Both texts are overwritten on every bind, so a recycled holder never keeps the previous
     * row's values.
     */
    override fun onBindViewHolder(holder: TableRowViewHolder, position: Int) {
        val tableRow = getItem(position)
        holder.titleView.text = tableRow.title
        holder.valueView.text = tableRow.value
    }
}
