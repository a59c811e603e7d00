/*
 * ViewPager that sets its height to the tallest of its attached pages instead of filling the space
 * offered. The height is measured once and cached until wrapToContent clears it and requests a new
 * layout.
 */
package app.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ContentWrappingViewPager extends ViewPager {
    /**
     * -1 means not yet measured; any other value is the cached height in pixels.
     */
    private int height = -1;

    public ContentWrappingViewPager(Context context) {
        super(context);
    }

    public ContentWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.height == -1) {
            this.height = 0;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            PagerAdapter pagerAdapter = getAdapter();
            if (pagerAdapter != null) {
                // Only pages the pager currently holds as children are measured, capped by the
                // adapter count. For example, children 120, 300 and 200 px tall give 300.
                int max = pagerAdapter.getCount();
                int childCount = getChildCount();
                for (int i = 0; i < max && i < childCount; i++) {
                    View child = getChildAt(i);
                    // An UNSPECIFIED spec lets each page report its natural height.
                    child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int childHeight = child.getMeasuredHeight();
                    if (this.height < childHeight) {
                        this.height = childHeight;
                    }
                }
            } else {
                // With no adapter the height becomes 1 px rather than 0.
                this.height = 1;
            }
        }
        // An EXACTLY spec forces the pager to the cached height.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.EXACTLY));
    }

    public void wrapToContent() {
        this.height = -1;
        requestLayout();
    }
}
