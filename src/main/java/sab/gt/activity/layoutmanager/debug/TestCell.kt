/*
 * Immutable cell of a debug row; its id is private and read only through getId.
 */
package sab.gt.activity.layoutmanager.debug

data class TestCell(
    private val id: String,
    val value: String,
    val mktDataValue: String,
) : ILayoutManagerDebugCell {
    override fun getItemType(): ILayoutManagerDebugCell.ItemType = ILayoutManagerDebugCell.ItemType.TEST_CELL

    override fun getId(): String = id
}
