/*
 * One permission-bar cell: an id used for diffing and two optional icon sources.
 */
package ui.permissionbar

data class QuoteInfoPermissionBarItem(
    val id: String,
    val iconResId: Int?,
    val serverIconId: String?
)
