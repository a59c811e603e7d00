package compliance

import androidx.recyclerview.widget.DiffUtil
import sab.gt.shared.structuredproperty.ComplianceAnnotationTableRow

/** Row comparison of the compliance annotation table. */
object AppLimits {

    /** A row is the same row when its title is the same, and unchanged when it is equal. */
    @JvmField
    val diffCallback = object : DiffUtil.ItemCallback<ComplianceAnnotationTableRow>() {
        override fun areItemsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
            oldItem.title == newItem.title

        override fun areContentsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
            oldItem == newItem
    }
}
