/*
 * Builds the related positions header row, whose controller is the base related-positions table
 * model with a fixed model name and its own asset-class splitting.
 */
package related.positions

import com.connection.fix.FixUtils
import app.activity.contractdetails2.RelatedPositionsTableModel as BaseRelatedPositionsTableModel
import app.activity.contractdetails2.RelatedPositionsHeaderRow
import app.activity.contractdetails2.RelatedPositionsSection
import app.shared.ui.table.ActivityHost
import app.shared.ui.table.ColumnLayout
import app.shared.ui.table.RecordTableModel
import app.shared.ui.table.RecyclerTableAdapter
import text.CoreUtils
import utils.StringHelper

class RelatedPositionsTableModel(
	tableAdapterContext: ActivityHost,
	section: RelatedPositionsSection?,
	model: RecordTableModel?,
	index: Int,
	count: Int,
	layout: ColumnLayout
) : RelatedPositionsHeaderRow(tableAdapterContext, section, model, index, count, layout) {
	/**
	 * The controller is an anonymous subclass bound to this row.
	 */
	override fun createController(adapter: RecyclerTableAdapter?): RecordTableModel =
		object : BaseRelatedPositionsTableModel(this@RelatedPositionsTableModel) {

			override fun getModelName(): String {
				return "CD4RelatedPositionsTableModel"
			}

			// Each record-separated entry keeps only the part before the group separator
			override fun splitFilter(assetClasses: String?): MutableList<String> =
				if (CoreUtils.isNotEmpty(assetClasses)) {
					// Entries split on the record separator are each cut at the first group
					// separator; for A, group separator, x, record separator, B the result is A
					// and B, and an entry without a group separator stays whole.
					StringHelper.split(assetClasses!!, FixUtils.recordSeparator)
						.map { it.substringBefore(FixUtils.GROUP_SEPARATOR) }
						.toMutableList()
				} else {
					// A null or empty input gives an empty mutable list.
					mutableListOf()
				}
		}
}
