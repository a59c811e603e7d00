/*
 * Lists compliance timeline periods in a RecyclerView. Each row shows the start as its title and
 * the end as its description, and a line view links it to the next row. Submitted lists are diffed
 * with AppLimits.timelineDiffCallback.
 */
package compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import sab.gt.shared.structuredproperty.ComplianceAnnotationTimelineRow

class ComplianceAnnotationTimelineAdapter : ListAdapter<ComplianceAnnotationTimelineRow, ComplianceAnnotationTimelineAdapter.TimelineViewHolder>(
    AppLimits.timelineDiffCallback
) {
    inner class TimelineViewHolder(
        view: View
    ): RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(ViewIds.timeline_row_title)
        val descriptionView: TextView = view.findViewById(ViewIds.timeline_row_description)
        val lineView: View = view.findViewById(ViewIds.timeline_row_line)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(
            LayoutIds.compliance_annotation_timeline_row, parent, false
        )
        return TimelineViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: TimelineViewHolder, position: Int) {
        val timeline = getItem(position)
        // The connecting line is hidden on the last row
        holder.lineView.isVisible = itemCount - 1 != position
        holder.titleView.text = timeline.start
        // A null end shows the timeline_missing_end string instead, so an open-ended period never
        // keeps text from a recycled row.
        if (timeline.end != null)
            holder.descriptionView.text = timeline.end
        else
            holder.descriptionView.text = AndroidResources.getString(StringIds2.timeline_missing_end)

    }

}
