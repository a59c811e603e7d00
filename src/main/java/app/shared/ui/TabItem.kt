/*
 * Holds one tour step: the view to point at, its texts and gravity, selection, pinning and the two
 * callbacks.
 */
package app.shared.ui

open class TabItem(
    val iconRes: Int,
    val title: String?,
    val description: String?,
    val subtitle: String?,
    val gravity: Int,
    val selectedByDefault: Boolean,
    val onPrimary: (() -> Unit)?,
    val onSecondary: (() -> Unit)?,
    val debugName: String,
    val pinned: Boolean = false
)
