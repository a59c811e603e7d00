/*
 * Lays out a fixed set of header children, found by id, in one row. Left icons and then center
 * icons are placed from the left edge; right icons, side icons and title icons are placed from the
 * right edge; the title fills the gap between them. onMeasure measures every child that isn't gone
 * and sizes the header to the tallest and widest child plus padding. adjustTitleWidth then narrows
 * the widest visible text child when the summed widths overflow. onLayout places the children and
 * re-measures the title to fit the gap that remains. Every addView overload calls checkId, so
 * outside edit mode a child is accepted only if its id is in HEADER_IDS.
 */
package app.shared.activity.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import res.ViewIds;

public class HeaderLayout extends ViewGroup {

    /**
     * These ids are accepted by checkId and summed by adjustTitleWidth. Their order matters only
     * there: when two text children are equally wide, the earlier one is the one shrunk.
     */
    public final static int[] HEADER_IDS  = new int[] {
            ViewIds.header_title,
            ViewIds.header_right_icons,
            ViewIds.header_left_icons,
            ViewIds.header_center_icons,
            ViewIds.header_title_icons,
            ViewIds.header_side_icons
    };
    public final static int    HEADER_ID  = ViewIds.header_layout;

    /**
     * When true, the title icons are centered vertically; when false they sit at the top padding.
     * Set from the header_layout_align_center attribute.
     */
    public boolean alignCenter         = false;

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setId(HEADER_ID);
        // attrs is used without a null check, so this constructor needs a real AttributeSet. If
        // the attribute appears more than once, the last value wins.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (emptyIfNull(attrs.getAttributeName(i)).equals("header_layout_align_center")) {
                alignCenter = attrs.getAttributeBooleanValue(i, false);
            }
        }
    }

    /**
     * Center the child vertically in the header
     * 
     * @param centerVertical
     *            -- true to center the view, false to place it at the top padding
     * @return the position to draw the view
     */
    public final int centerVertically(View view, boolean centerVertical) {
        if (!centerVertical) {
            return getPaddingTop();
        }
        // Example: header height 56, top and bottom padding 4 each, child height 20. Then
        // (56-4-4-20)/2 = 14, so the child's top is 4+14 = 18. A child taller than the content
        // area gets a negative offset and rises above the top padding.
        float position = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight()) / 2f;
        return getPaddingTop() + Math.round(position);
    }

    /**
     * @return the visible child which has the id, or null if it is gone or an empty text view
     */
    public final View findVisibleChild(int id) {
        View view = findViewById(id);
        if (view == null || view.getVisibility() == View.GONE) {
            return null;
        }
        // An empty TextView counts as gone, so it adds no width in adjustTitleWidth and takes no
        // slot in onLayout.
        return view instanceof TextView && ((TextView) view).getText().length() == 0 ? null : view;
    }

    /**
     * Throws if id is not one of the known children of HeaderLayout (outside edit mode)
     */
    public final void checkId(int id) {
        for (int i = 0; i < HEADER_IDS.length; i++) {
            if (id == HEADER_IDS[i]) {
                return;
            }
        }
        // In edit mode unknown ids are let through, so layout editors can still draw the header.
        if (!isInEditMode()) {
            throw new IllegalStateException("Only following ids are allowed in header layout: " + ViewIds.header_title + "," + ViewIds.header_right_icons + "," + ViewIds.header_center_icons + ","
                    + ViewIds.header_title_icons);
        }
    }

    /**
     * Shrinks the widest text child when the children don't fit into the header width
     */
    public final void adjustTitleWidth(int widthMeasureSpec, int heightMeasureSpec) {
        TextView resultTextView = null;
        int resultTextViewWidth = 0;
        int total = 0;
        // Adds up the measured widths of all visible header children and remembers the widest
        // TextView among them.
        for (int i = 0; i < HEADER_IDS.length; i++) {
            View view = findVisibleChild(HEADER_IDS[i]);
            if (view != null) {
                int width = view.getMeasuredWidth();
                total += width;
                if (view instanceof TextView && width > resultTextViewWidth) {
                    resultTextView = (TextView) view;
                    resultTextViewWidth = width;
                }
            }
        }

        int usableSpace = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Example: usable width 300 and children summing to 340 give diff 40, so a 200-wide title
        // is set to 160.
        int diff = total - usableSpace;

        if (diff > 0 && resultTextView != null) {
            int newWidth = resultTextView.getMeasuredWidth() - diff;
            // If the cut would leave less than 10 pixels, nothing changes and the overflow
            // remains.
            if (newWidth < 10) {
                // too small to show the result
                return;
            }
            resultTextView.getLayoutParams().width = newWidth;
            // Re-measuring turns the fixed width into the measured width that onLayout uses. The
            // width is written into the child's own layout params, so it stays in effect for later
            // passes until the branch below resets it.
            measureChild(resultTextView, widthMeasureSpec, heightMeasureSpec);
            resultTextView.setEllipsize(TextUtils.TruncateAt.END);
            return;
        }

        // children fit: restore the wrap-content width
        if (resultTextView != null && resultTextView.getLayoutParams().width != LayoutParams.WRAP_CONTENT) {
            resultTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            measureChild(resultTextView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // left and right are cursors that move in from each edge; the title later gets the space
        // between them.
        int left = getPaddingLeft();
        int right = getMeasuredWidth() - getPaddingRight();

        // left
        View view = findVisibleChild(ViewIds.header_left_icons);
        if (view != null) {
            layoutChild(view, getPaddingLeft(), centerVertically(view, true));
            // The left icons start at the left padding and push the left cursor right by their
            // width.
            left += view.getMeasuredWidth();
        }
        // next to the left icons
        view = findVisibleChild(ViewIds.header_center_icons);
        if (view != null) {
            layoutChild(view, left, centerVertically(view, true));
            left += view.getMeasuredWidth();
        }        
        // right
        view = findVisibleChild(ViewIds.header_right_icons);
        if (view != null) {
            // The right icons sit flush against the right padding and pull the right cursor left
            // by their width.
            right -= view.getMeasuredWidth();
            layoutChild(view, right, centerVertically(view, true));
        }
        // left of the right icons
        view = findVisibleChild(ViewIds.header_side_icons);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            int newRight = right - view.getMeasuredWidth();
            LayoutParams params = view.getLayoutParams();
            if (params instanceof MarginLayoutParams) {
                newRight -= ((MarginLayoutParams) params).rightMargin;
            }
            // Also leaves room for the side icons' right margin. Math.max keeps them from starting
            // left of the left cursor. Example: right 200, width 30, margin 8 puts them at 162.
            right = Math.max(left, newRight);
            layoutChild(view, right, centerVertically(view, true));
        }
        // right of the title
        view = findVisibleChild(ViewIds.header_title_icons);
        if (view != null) {
            right -= view.getMeasuredWidth();
            View sideIcons = findVisibleChild(ViewIds.header_side_icons);
            if (sideIcons != null && sideIcons.getVisibility() == View.VISIBLE) {
                // Between the title icons and the side icons, a gap of half the side icons' left
                // padding is also kept.
                right -= (sideIcons.getPaddingLeft() / 2) ;
            }
            right = Math.max(left, right);
            // Only the title icons follow alignCenter; every other child is centered vertically.
            layoutChild(view, right, centerVertically(view, alignCenter));
        }
        // title
        view = findVisibleChild(ViewIds.header_title);
        if (view != null) {
            int childWidth = right - left;
            // The title is re-measured with the gap as an AT_MOST width, so it stays between the
            // cursors. If the gap is zero or negative, the size from onMeasure is kept. A height
            // spec of 0 means UNSPECIFIED.
            if (childWidth > 0) {
                view.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), 0);
            }
            layoutChild(view, identityPosition(left), centerVertically(view, true));
        }
    }

    /**
     * Returns its argument unchanged, so the title starts at the left cursor.
     */
    public final int identityPosition(int left) {
        return left;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildHeight = 0;
        int maxChildWidth = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxChildHeight = Math.max(child.getMeasuredHeight(), maxChildHeight);
                maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            }
        }

        // Height is the tallest child plus vertical padding. Width is the widest single child, not
        // the sum, plus horizontal padding. Both are then resolved against the parent's specs.
        int measuredHeight = maxChildHeight + getPaddingTop() + getPaddingBottom();
        int measuredWidth = maxChildWidth + getPaddingLeft() + getPaddingRight();

        measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
        measuredHeight = resolveSize(measuredHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Must come after setMeasuredDimension, because adjustTitleWidth reads getMeasuredWidth.
        adjustTitleWidth(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // A child added without params gets full width and wrap-content height.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margin params are produced because onLayout reads the side icons' rightMargin.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child) {
        // The id is checked before the child joins the group, so a child with an unknown id never
        // becomes part of it.
        checkId(child.getId());
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        checkId(child.getId());
        super.addView(child, index);
    }

    @Override
    public void addView(View child, LayoutParams params) {
        checkId(child.getId());
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        checkId(child.getId());
        super.addView(child, index, params);
    }

    public static void layoutChild(View child, int left, int top) {
        // Places the child at its measured size with its top-left corner at the given point.
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
    
    @Override
    public LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    /**
     * Lets the constructor compare attribute names without a null check.
     */
    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

}
