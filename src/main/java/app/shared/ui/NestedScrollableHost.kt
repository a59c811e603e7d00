package app.shared.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

/**
 * Wraps one scrollable child inside a ViewPager2 so the child's scroll in the pager's direction
 * wins over page swipes.
 */
open class NestedScrollableHost : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    /**
     * Only the first child is checked for scrollability.
     */
    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    private val parentViewPager: ViewPager2?
        get() {
            var v = parent
            // Walks up past any wrapping layouts to the nearest ViewPager2; with none, touch
            // handling is skipped.
            while (v != null && v !is ViewPager2) {
                v = v.parent
            }
            return v as? ViewPager2
        }

    open fun canScrollInDirection(orientation: Int, direction: Float): Boolean =
        when (orientation) {
            // The scroll check takes the opposite sign, since a finger moving by +dx scrolls
            // content toward -x.
            RecyclerView.HORIZONTAL -> child?.canScrollHorizontally(-sign(direction).toInt()) ?: false
            RecyclerView.VERTICAL -> child?.canScrollVertically(-sign(direction).toInt()) ?: false
            else -> {
                // ViewPager2 only has horizontal and vertical orientations, so any other value is
                // rejected.
                throw IllegalArgumentException()
            }
        }

    private fun handleTouchEvent(ev: MotionEvent) {
        parentViewPager?.let { parent ->
            val orientation = parent.orientation
            // With a child that cannot scroll either way, touches are never claimed, so the pager
            // keeps swiping.
            if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, 1f)) {
                // User cannot scroll inside the child, let the parent handle it.
                return
            }

            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = ev.x
                    initialY = ev.y
                    // Prevent parent interception, allowing child to handle initial touch events
                    this.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.x - initialX
                    val dy = ev.y - initialY
                    val isHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

                    // Apply different scale factors based on the orientation to balance the scroll sensitivity
                    val scaledDx = abs(dx) * if (isHorizontal) .5f else 1f
                    // Halving motion along the pager axis favours cross-axis scrolls. For example,
                    // dx 20 and dy 12 on a horizontal pager give scaled values 10 and 12, so the
                    // gesture counts as vertical.
                    val scaledDy = abs(dy) * if (isHorizontal) 1f else .5f

                    // Check if the movement exceeds the touch slop (i.e., it's considered a scroll)
                    if (scaledDx > touchSlop || scaledDy > touchSlop) {
                        // True when the dominant motion is perpendicular to the pager's
                        // orientation.
                        if (isHorizontal == (scaledDy > scaledDx)) {
                            // The gesture runs across the ViewPager's orientation, allow parent handling
                            this.parent.requestDisallowInterceptTouchEvent(false)
                        } else {
                            // Check if the child can scroll in the intended direction
                            val deltaX = if (isHorizontal) dx else dy
                            // When the child reaches its edge, the pager may take over and move to
                            // the next page.
                            if (canScrollInDirection(orientation, deltaX)) {
                                // If the child can scroll, don't allow parent interception
                                this.parent.requestDisallowInterceptTouchEvent(true)
                            } else {
                                // If the child can't scroll, allow the parent to handle interception
                                this.parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                    }
                }
            }
        }
    }

    // Decides on each intercepted event whether the enclosing ViewPager2 may take over the gesture
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Runs for interception only, so events the child consumes after DOWN no longer pass
        // through here.
        handleTouchEvent(ev)
        // The result comes from the superclass; this view only adjusts the parent's intercept
        // flag.
        return super.onInterceptTouchEvent(ev)
    }
}
