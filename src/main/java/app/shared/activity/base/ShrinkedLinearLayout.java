/*
 * Lays out children in one horizontal row, left to right or right to left depending on layout
 * direction, aligned on a shared baseline. onMeasure measures each child and sizes the group.
 * distributeSpace then either shrinks flexible children by a common ratio, saving each new width
 * in the shrinked_width tag, or widens match-parent children by an equal share of the spare space.
 * onLayout reads the tagged widths through getChildWidth, gives match-parent children an equal
 * share of any space still left, and places each child by baseline or centered. baselineCache
 * keeps the last known baseline for each child index, for children that report none after being
 * re-measured.
 */
package app.shared.activity.base;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import res.LabelKeys;

import app.shared.ui.component.MeasureInvalidatable;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewGroup which layouts child elements horizontally. If the preferred width is larger than the given width,
 * flexible children are shrunk; otherwise the extra width is distributed among match-parent children.
 */
public class ShrinkedLinearLayout extends ViewGroup implements MeasureInvalidatable {

    public ShrinkedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShrinkedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both MATCH_PARENT and WRAP_CONTENT count as flexible, so both shrink. Only MATCH_PARENT
     * children receive extra space.
     */
    public static boolean isFlexible(int width) {
        return width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Params that fail this test are rebuilt through generateLayoutParams, which is what makes
        // the MarginLayoutParams casts elsewhere hold.
        return params instanceof MarginLayoutParams;
    }

    public final int getChildWidth(View child) {
        Object tag = child.getTag(LabelKeys.shrinked_width);
        // A width tagged by a shrink pass overrides the measured width. expandChildren clears
        // these tags once scale is no longer 1.
        return tag == null ? child.getMeasuredWidth() : ((Integer) tag).intValue();
    }

    public final int getChildBaseline(int position, View child) {
        int cBaseline = child.getBaseline();
        // A child that reports -1 falls back to the baseline cached for its index, and a real
        // baseline refreshes the cache. Because the keys are indexes, the cache fits only while
        // the order and count of children stay the same.
        if (cBaseline == -1) {
            Integer cached = (Integer) baselineCache.get(position);
            if (cached != null) cBaseline = cached.intValue();
        } else {
            baselineCache.put(position, cBaseline);
        }
        return cBaseline;
    }

    @Override
    public int getBaseline() {
        return baseline;
    }

    /**
     * Set in onMeasure to the baseline of the tallest child that has one, plus the vertical
     * centering offset. It is -1 until the first measure.
     */
    public int baseline = -1;

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout direction is read once and cached; later direction changes are not picked up.
        if (rtl == null) rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int count = getChildCount();
        // If the cache size differs from the child count, the cache is cleared, since its index
        // keys may no longer match the children.
        if (count > 0 && !baselineCache.isEmpty() && count != baselineCache.size()) {
            baselineCache.clear();
        }
        int totalWidth = 0;
        // calculate required width
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                totalWidth += getChildWidth(child);
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                totalWidth += params.leftMargin + params.rightMargin;
            }
        }

        // available width
        int width = r - l - getPaddingLeft() - getPaddingRight();

        // flexible child width
        int childWidth = 0;
        int flexible = countMatchParentChildren();
        if (flexible > 0) {
            int availableWidth = width - totalWidth;
            if (availableWidth > 0) {
                // Example: width 300, children plus margins 240, two match-parent children: each
                // gets 30 more. A negative remainder gives nothing.
                childWidth = availableWidth / flexible;
            }
        }

        // In RTL the cursor starts at the inner right edge and moves left.
        int paddingStart = rtl ? getWidth() - getPaddingRight() : getPaddingLeft();
        int topPos;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            boolean fillParentHeight = (params.height == MATCH_PARENT);
            int cWidth = getChildWidth(child);
            int cHeight = child.getMeasuredHeight();

            if (fillParentHeight) {
                // A child with match-parent height takes the full height from t to b.
                cHeight = b - t;
            }
            
            int cWidth1 = cWidth;
            if (params.width == MATCH_PARENT) {
                cWidth1 += childWidth;
            }

            int cBaseline = getChildBaseline(i, child);
            if (cBaseline == -1) {
                // centralize
                topPos = fillParentHeight ? 0 : ((b - t - cHeight) / 2);
            } else {
                // Example: group baseline 20 and child baseline 14 put the child's top at 6.
                topPos = baseline - cBaseline;
            }

            int barLeft = paddingStart;
            int barRight = paddingStart;
            if (rtl) {
                barRight -= params.rightMargin;
                // In RTL the child ends at the cursor minus its right margin, and extends left by
                // its width.
                barLeft = barRight - cWidth1;
            } else {
                barLeft += params.leftMargin;
                barRight = barLeft + cWidth1;
            }
            child.layout(barLeft, topPos, barRight, topPos + cHeight);
            if (rtl) {
                // In either direction the cursor moves by the child's width plus both margins.
                paddingStart -= (cWidth1 + params.leftMargin + params.rightMargin);
            } else {
                paddingStart += (cWidth1 + params.leftMargin + params.rightMargin);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int count = getChildCount();
        int childHeight = 0;
        int childWidth = 0;
        // Starts with the horizontal padding and then collects only margins; child widths are
        // summed separately in childWidth.
        int accumulatedWidth = paddingLeft + paddingRight;

        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

            int width = params.width;

            if ((width == ViewGroup.LayoutParams.WRAP_CONTENT) || (width == ViewGroup.LayoutParams.MATCH_PARENT)) {
                // Flexible children are measured without limits to get their natural width, which
                // is where shrinking and expanding start.
                child.measure(unspecified, unspecified);
            } else {
                // A fixed-width child gets its declared width as an upper bound.
                int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                // The height parameter is resolved against the group's height spec.
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, params.height);
                child.measure(childWidthSpec, childHeightSpec);
            }

            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();

            childHeight = Math.max(cHeight, childHeight);

            childWidth += cWidth;
            accumulatedWidth += (params.leftMargin + params.rightMargin);
        }

        // The group's measured width covers the child widths plus the margins and padding
        // collected in accumulatedWidth, which are subtracted from the space handed to distributeSpace.
        int measuredWidth = ViewGroup.resolveSize(childWidth + accumulatedWidth, widthMeasureSpec);
        int measuredHeight = ViewGroup.resolveSize(childHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        // Space for the children is the measured width minus padding and margins. Example:
        // measured 300, padding 10+10 and margins 4 in total leave 276, compared against the sum
        // of natural widths.
        distributeSpace(heightMeasureSpec, childWidth, measuredWidth - accumulatedWidth);

        // Compute baseline position
        {
            int maxH = 0;
            // Takes the baseline of the tallest child that has one; when two are equally tall, the
            // earlier child wins.
            int aby = 0;
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                if (v.getVisibility() == GONE) {
                    continue;
                }

                int bo = getChildBaseline(i, v);
                int height = v.getMeasuredHeight();
                if (bo != -1) {
                    if (height > maxH) {
                        maxH = height;
                        aby = bo;
                    }
                }
            }
            // Example: measured height 48 and tallest child 40 with baseline 30 give a baseline of
            // 30+4 = 34.
            int topOffset = (measuredHeight - childHeight) / 2;
            baseline = aby + topOffset;
        }
    }

    public final void distributeSpace(int heightMeasureSpec, int totalWidth, int availableWidth) {
        // When the widths are exactly equal, the expand path runs. It adds nothing, but it can
        // still clear old shrink tags.
        if (availableWidth < totalWidth) {
            shrinkToFit(heightMeasureSpec, totalWidth, availableWidth);
        } else {
            expandChildren(heightMeasureSpec, totalWidth, availableWidth);
        }
    }

    public final void expandChildren(int heightMeasureSpec, int childWidth, int availableWidth) {
        int matchParentChildren = countMatchParentChildren();
        if (matchParentChildren > 0) {
            int availableSpace = availableWidth - childWidth;
            if (availableSpace > 0) {
                // Integer division drops the remainder: 50 px shared by 3 children gives 16 each
                // and leaves 2 unused.
                int equalSpace = availableSpace / matchParentChildren;
                if (equalSpace > 0) {
                    int count = getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() == GONE) {
                            continue;
                        }
                        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            int oldW = params.width;
                            int extraW = equalSpace + child.getMeasuredWidth();
                            // params.width holds the target only for the length of measureChild.
                            // It is then put back to MATCH_PARENT, so the child stays flexible in
                            // the next pass.
                            params.width = extraW;
                            measureChild(child, View.MeasureSpec.makeMeasureSpec(extraW, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                            params.width = oldW;
                        }
                    }
                }
            }
        }
        // reset scaling factor
        if (scale != 1d) {
            // Runs only after a shrink left scale other than 1. Removing the tags returns children
            // to their own measured widths in onLayout.
            scale = 1d;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.setTag(LabelKeys.shrinked_width, null);
            }
        }
    }

    public final int countMatchParentChildren() {
        int matchParentChildren = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                matchParentChildren++;
            }
        }
        return matchParentChildren;
    }

    public final void shrinkToFit(int heightMeasureSpec, int childWidth, int availableWidth) {
        int fixedSize = 0;
        int count = getChildCount();
        // fixed width
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int width = params.width;
            if (!isFlexible(width)) {
                // Sums declared fixed widths, not measured ones, so they are left out of the
                // ratio.
                fixedSize += width;
            }
        }
        applyShrinkRatio(heightMeasureSpec, childWidth, availableWidth, fixedSize);
    }

    public void applyShrinkRatio(int heightMeasureSpec, int childWidth, int availableWidth, int fixedSize) {
        // Example: total 400, fixed 100, available 250 give 150/300 = 0.5, so a 120-wide flexible
        // child becomes 60.
        scale = ((double) (availableWidth - fixedSize)) / (childWidth - fixedSize);
        int count = getChildCount();
        int runningWidth = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (isFlexible(params.width)) {
                int newWidth = (int) (w * scale);
                // When the last child is flexible and visible, it takes whatever remains of
                // availableWidth, absorbing the truncation lost by earlier children.
                if (i == count - 1) {
                    newWidth = availableWidth - runningWidth;
                }
                if (newWidth != w) {
                    child.setTag(LabelKeys.shrinked_width, newWidth);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, params.height);
                    child.measure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), childHeightSpec);
                    // The new measurement can change the child's baseline, so its cached value is
                    // dropped.
                    baselineCache.remove(i);
                }
                runningWidth += newWidth;
            } else {
                runningWidth += w;
            }
        }
    }

    @Override
    public void invalidateMeasureCache() {
        // Clears this group's baselines and passes the request to a parent that also caches
        // measurements.
        baselineCache.clear();
        ViewParent parent = getParent();
        if (parent instanceof MeasureInvalidatable) {
            ((MeasureInvalidatable) parent).invalidateMeasureCache();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Maps a child index to the last baseline that child reported.
     */
    public Map baselineCache = new HashMap();
    public Boolean rtl = null;
    
    public Map getBaselineCache() {
        return baselineCache;
    }

    /**
     * A value of 1 means no shrink is in effect; any other value tells expandChildren to clear the
     * shrink tags.
     */
    public double scale = 1d;
    public Paint paint = null;
    
    public void setScale(double scale) {
        this.scale = scale;
    }
}
