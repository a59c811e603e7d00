/*
 * Holds a mutable last-clicked point and a click counter. Until a caller sets them, the point is
 * (-1, -1) and the count is 0.
 */
package app.clicks

import android.graphics.Point

internal class ClickState(
    private var lastClickedPoint: Point = Point(-1, -1),
    private var clickCount: Int = 0
) {
    fun getLastClickedPoint(): Point = lastClickedPoint

    fun setLastClickedPoint(point: Point) {
        lastClickedPoint = point
    }

    fun getClickCount(): Int = clickCount

    fun incrementCount() {
        clickCount++
    }

    fun decrementCount() {
        clickCount--
    }

    fun setClickCount(count: Int) {
        clickCount = count
    }
}
