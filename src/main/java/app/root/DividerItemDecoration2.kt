/*
 * Draws a line below chosen RecyclerView items. A DividerCallback decides, per adapter position,
 * whether the divider appears and how far it is inset from each edge. getItemOffsets reserves the
 * drawable's intrinsic height under each such item, and onDraw paints the divider into that
 * reserved strip. The callback is asked in both passes, so its answers for a position must stay
 * the same between layout and drawing.
 */
package app.root

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.Px
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import sab.gt.app.R
import app.shared.util.BaseUIUtil

class DividerItemDecoration2(private val listener: DividerCallback, context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable
    private val bounds = Rect()
    /**
     * Read once at construction, so a later change of layout direction is not picked up by this
     * instance.
     */
    private val isMirrored: Boolean

    init {
        // The !! throws NullPointerException if the divider drawable cannot be loaded.
        divider = AppCompatResources.getDrawable(context, R.drawable.divider)!!
        isMirrored = BaseUIUtil.isRtlLayout()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A removed or unbound view reports NO_POSITION (-1), and the callback receives that value
        // as well.
        if (listener.isDividerVisible(parent.getChildAdapterPosition(view))) {
            // Only the bottom offset grows, so the divider always sits below its item.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight())
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Saved so that the padding clip below is undone at restore.
        canvas.save()
        val start: Int
        val end: Int
        // With clipToPadding, the divider spans only the content area and is clipped inside the
        // padding; otherwise it runs the full width.
        if (parent.clipToPadding) {
            start = parent.getPaddingLeft()
            end = parent.getWidth() - parent.getPaddingRight()

            canvas.clipRect(
                start, parent.getPaddingTop(), end,
                parent.getHeight() - parent.getPaddingBottom()
            )
        } else {
            start = 0
            end = parent.getWidth()
        }

        val childCount = parent.getChildCount()

        for (i in 0..<childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)

            if (listener.isDividerVisible(position)) {
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY makes dividers follow their items during move animations.
                val bottom = bounds.bottom + Math.round(child.getTranslationY())
                // top is bottom minus the drawable height, so the divider fills the strip that
                // getItemOffsets reserved at the bottom of the decorated bounds.
                val top: Int = bottom - divider.getIntrinsicHeight()
                // In RTL the insets swap sides: with width 400, no padding, start inset 16 and end
                // inset 0, LTR gives left 16 and right 400, while RTL gives left 0 and right 384.
                if (isMirrored) {
                    divider.setBounds(start + listener.getEndInset(position), top,
                        end - listener.getStartInset(position), bottom)
                } else {
                    divider.setBounds(start + listener.getStartInset(position), top,
                        end - listener.getEndInset(position), bottom)
                }
                divider.draw(canvas)
            }
        }

        canvas.restore()
    }

    interface DividerCallback {
        /**
         * Decides whether or not to show divider view.
         * @param position Position of current item.
         * @return {@code true} if divider view is visible {@code false} otherwise.
         */
        fun isDividerVisible(position: Int): Boolean

        /**
         * @param position Position of current item.
         * @return Start margin for divider in pixels.
         */
        @Px
        fun getStartInset(position: Int): Int

        /**
         * @param position Position of current item.
         * @return End margin for divider in pixels.
         */
        @Px
        fun getEndInset(position: Int): Int
    }
}
