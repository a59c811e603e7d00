package sab.gt.activity.layoutmanager.debug

data class TestCell(
    override val id: String,
    val value: String,
    val mktDataValue: String,
) : ILayoutManagerDebugCell {
    /**
     * CellAdapter picks TestCellHolder from this type.
     */
    override val itemType: ILayoutManagerDebugCell.ItemType
        get() = ILayoutManagerDebugCell.ItemType.TEST_CELL
}
