/*
 * A layout manager debug header cell that holds a text value and reports the HEADER_CELL type
 * under its id.
 */
package sab.gt.activity.layoutmanager.debug

data class TestHeaderCell(private val id: String, val value: String)
    : ILayoutManagerDebugHeaderCell {

    override fun getItemType() = ILayoutManagerDebugHeaderCell.ItemType.HEADER_CELL

    override fun getId(): String = id
}
