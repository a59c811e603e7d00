package sab.gt.activity.layoutmanager.debug

data class TestFullScreenRow(
    override val id: String,
    val value: String,
) : ILayoutManagerDebugItem {
    /**
     * The list adapter picks FullScreenRowHolder from this type.
     */
    override val itemType: ILayoutManagerDebugItem.ItemType
        get() = ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW
}
