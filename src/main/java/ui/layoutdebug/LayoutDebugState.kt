package ui.layoutdebug

import sab.gt.activity.layoutmanager.debug.ILayoutManagerDebugItem
import sab.gt.activity.layoutmanager.debug.TestHeaderCell

/**
 * What the layout manager debug screen shows: its rows, the header cells, the column widths
 * (px) and a row click not yet consumed (the screen shows it once and clears it).
 */
data class LayoutDebugState(
    val list: List<ILayoutManagerDebugItem>,
    val header: List<TestHeaderCell>,
    val rowSizes: List<Int>,
    var rowClickedEvent: RowClickedEvent?,
)
