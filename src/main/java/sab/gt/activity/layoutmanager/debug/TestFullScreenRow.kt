/*
 * Immutable full-screen row item whose FULL_SCREEN_ROW type makes the outer adapter use
 * FullScreenRowHolder.
 */
package sab.gt.activity.layoutmanager.debug

data class TestFullScreenRow(
    private val id: String,
    val value: String,
) : ILayoutManagerDebugItem {
    override fun getItemType(): ILayoutManagerDebugItem.ItemType = ILayoutManagerDebugItem.ItemType.FULL_SCREEN_ROW

    override fun getId(): String = id
}
