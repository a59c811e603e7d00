package compliance

import androidx.recyclerview.widget.DiffUtil
import sab.gt.shared.structuredproperty.ComplianceAnnotationTableRow
import sab.gt.shared.structuredproperty.ComplianceAnnotationTimelineRow

/** Row comparison of the compliance annotation table and timeline. */
object AppLimits {

    /** A row is the same row when its title is the same, and unchanged when it is equal. */
    @JvmField
    val diffCallback = object : DiffUtil.ItemCallback<ComplianceAnnotationTableRow>() {
        override fun areItemsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
            oldItem.title == newItem.title

        override fun areContentsTheSame(oldItem: ComplianceAnnotationTableRow, newItem: ComplianceAnnotationTableRow): Boolean =
            oldItem == newItem
    }

    /** A timeline row is the same row at the same position (id), and unchanged when it is equal. */
    @JvmField
    val timelineDiffCallback = object : DiffUtil.ItemCallback<ComplianceAnnotationTimelineRow>() {
        override fun areItemsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow): Boolean =
            oldItem == newItem
    }
}
