/*
 * A NestedScrollView that reports each fling velocity to one optional listener before running the
 * normal fling, so callers can react to the gesture's speed.
 */
package app.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FlingInterceptNestedScrollView : NestedScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface FlingListener {
        fun onFling(velocity: Int)
    }

    private var flingListener: FlingListener? = null

    /**
     * Replaces any earlier listener, and passing null stops the callbacks.
     */
    fun setOnFlingListener(flingListener: FlingListener?) {
        this.flingListener = flingListener
    }

    override fun fling(velocity: Int) {
        flingListener?.onFling(velocity)
        super.fling(velocity)
    }
}
