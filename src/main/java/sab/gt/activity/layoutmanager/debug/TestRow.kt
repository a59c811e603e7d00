/*
 * A layout manager debug row holding a list of any items, typed TEST_ROW under its id.
 */
package sab.gt.activity.layoutmanager.debug

data class TestRow(private val id: String, val items: List<*>)
    : ILayoutManagerDebugItem {

    override fun getItemType() = ILayoutManagerDebugItem.ItemType.TEST_ROW

    override fun getId(): String = id
}
