/*
 * Draws the theme's list divider under RecyclerView rows. The constructor reads
 * android.R.attr.listDivider once. onDrawOver then paints it over the children across the padded
 * width, below each attached child except the last. Children that implement DividerVisibility and
 * return false get no divider.
 */
package app.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Represents a simple item view divider
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    /**
     * Implemented by views that decide whether the divider below them is drawn.
     */
    public interface DividerVisibility {
        boolean showDivider();
    }

    public static final int[] LIST_DIVIDER_ATTRS = new int[]{
            android.R.attr.listDivider
    };
    public Drawable divider;

    public DividerItemDecoration2(Context context) {
        // TypedArray instances are pooled by the framework, so the array is recycled right after
        // the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(LIST_DIVIDER_ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    public Drawable getDivider() {
        return divider;
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int count = parent.getChildCount();

        // Stopping at count - 1 leaves the last attached child without a divider.
        for (int i = 0; i < count - 1; i++) {
            final View child = parent.getChildAt(i);
            // if the child item requested to hide its divider
            if (child instanceof DividerVisibility &&
                    ((DividerVisibility) child).showDivider() == false) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // With a child bottom of 200 px, an 8 px bottom margin and a 2 px drawable, the
            // divider covers y 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
