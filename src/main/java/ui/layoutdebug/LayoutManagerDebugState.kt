/*
 * Holds rows, headers, column widths and an optional row-click event for layout debugging.
 */
package ui.layoutdebug

data class LayoutManagerDebugState(
    val list: List<HashMap<String, Any>>,
    val headerList: MutableList<HashMap<String, Any>>,
    val columnWidthList: List<Any>,
    var rowClickedEvent: RowClickedEvent?
)
