/*
 * Lays out a preference row as a top row of icon, title and info button, with the widget frame on
 * the trailing edge and an optional summary row below, mirrored for right-to-left. onMeasure
 * measures every non-GONE child against the parent spec, sums each row with computeSizes and, when
 * a row is wider than the spec allows, narrows the title and summary by their overflow and sums
 * again. onLayout walks two cursors inward from the left and right padding, placing each view and
 * moving a cursor past it, and may narrow the title again so it and the info button fit between
 * them. Views are found by fixed ids through findVisibleView, so a GONE view or an empty TextView
 * is skipped during layout.
 */
package sab.gt.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import res.ViewIds;

/**
 * Final layout.
 * <p/>
 * From top to bottom.
 * Left to right
 * [top padding]
 * [padding left][icon][title][info button][frame][padding right]
 * [padding left][summary][padding right]
 * [bottom padding]
 * <p/>
 * The one that does not have a summary
 * [padding left][icon][title][info button][frame][padding right]
 */
public class PreferenceItemLayout extends ViewGroup {
    public PreferenceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children added without layout params get full width and wrapped height.
     */
    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // In right-to-left the frame goes on the left, and the icon and title run leftward from
        // the right edge.
        final boolean applyRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        // paddingLeft and paddingRight are cursors bounding the free span of the top row, and each
        // placed view moves one inward. E.g. width 360 with 16 padding starts the span at 16..344,
        // and a 48-wide frame in left-to-right narrows it to 16..296.
        int paddingLeft = getPaddingLeft();
        int paddingRight = getMeasuredWidth() - getPaddingRight();
        // True when there is no visible summary; it is passed as the center flag, so a one-row
        // item centres each top-row view vertically, while a two-row item bottom-aligns them to
        // rowHeight.
        final boolean summaryView = findVisibleView(android.R.id.summary) == null;

        // Tallest visible child other than summary and frame; the summary row starts this far
        // below the top padding.
        final int rowHeight = getTopRowHeight();

        View frameView = findVisibleView(android.R.id.widget_frame);
        if (frameView != null) {

            // The frame is centred over the whole inner height, spanning both rows, not only the
            // top row.
            final int width = widthOf(frameView);
            if (applyRtl) {
                placeWithWidth(frameView, paddingLeft, topFor(frameView, true), width);
                paddingLeft += width;
            }
            else {
                paddingRight -= width;
                placeWithWidth(frameView, paddingRight, topFor(frameView, true), width);
            }
        }

        final View iconView = findVisibleView(ViewIds.ICON);
        if (iconView != null) {
            if (applyRtl) {
                paddingRight -= widthOf(iconView);
                placeAt(iconView, paddingRight, computeTop(iconView, summaryView, rowHeight));
            }
            else {
                placeAt(iconView, paddingLeft, computeTop(iconView, summaryView, rowHeight));
                paddingLeft += widthOf(iconView);
            }
        }

        final View infoButton = findVisibleView(ViewIds.INFO_BUTTON);

        final View titleView = findVisibleView(android.R.id.title);
        if (titleView != null) {
            final int measuredWidth = widthOf(titleView);
            // Room between the cursors minus the info button; the title is remeasured at most that
            // wide only when it would overflow. E.g. span 64..296 after a 48 icon is 232 wide, a
            // 40-wide info button leaves 192, so a 230-wide title is cut to at most 192.
            int availableWidth = paddingRight - paddingLeft;
            if (infoButton != null) {
                availableWidth -= widthOf(infoButton);
            }
            availableWidth = Math.min(availableWidth, measuredWidth);
            if (availableWidth < measuredWidth) {
                final int widthMeasuredSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
                final int heightMeasuredSpec = MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(titleView, widthMeasuredSpec, heightMeasuredSpec);
            }
            if (applyRtl) {
                paddingRight -= widthOf(titleView);
                placeAt(titleView, paddingRight, computeTop(titleView, summaryView, rowHeight));
            }
            else {
                placeAt(titleView, paddingLeft, computeTop(titleView, summaryView, rowHeight));
                paddingLeft += widthOf(titleView);
            }
        }

        // The info button follows the title; in right-to-left it ends at the right cursor, which
        // is not moved because nothing else is placed on that row.
        if (infoButton != null) {
            if (applyRtl) {
                final int width = widthOf(infoButton);
                placeAt(infoButton, paddingRight - width, computeTop(infoButton, summaryView, rowHeight));
            }
            else {
                placeAt(infoButton, paddingLeft, computeTop(infoButton, summaryView, rowHeight));
                paddingLeft += widthOf(infoButton);
            }
        }

        final View summaryView1 = findVisibleView(android.R.id.summary);
        if (summaryView1 != null) {
            // place with the top row height offset. dealing with remaining space between the left and the right if there exist any

            int right;
            int left;
            // The summary spans padding to padding, less the frame width on the frame's side, so
            // it sits under the icon and title but not under the frame.
            if (applyRtl) {
                right = (getMeasuredWidth() - getPaddingRight());
                left = getPaddingLeft() + (frameView != null ? widthOf(frameView) : 0);
            }
            else {
                right = (getMeasuredWidth() - getPaddingRight() - (frameView != null ? widthOf(frameView) : 0));
                left = getPaddingLeft();
            }
            final int allowedSpaceForSummaryView = right - left;

            if (summaryView1.getMeasuredWidth() < allowedSpaceForSummaryView) {
                final int widthMeasuredSpec = MeasureSpec.makeMeasureSpec(allowedSpaceForSummaryView, MeasureSpec.AT_MOST);
                final int heightMeasuredSpec = MeasureSpec.makeMeasureSpec(summaryView1.getMeasuredHeight(), MeasureSpec.AT_MOST);
                measureChild(summaryView1, widthMeasuredSpec, heightMeasuredSpec);
            }

            if (applyRtl) {
                // Right-to-left aligns the summary's right edge to the span's right; the top is
                // the top padding plus rowHeight, since topFor with center false returns the top
                // padding.
                placeAt(summaryView1, right - summaryView1.getMeasuredWidth(), topFor(summaryView1, false) + rowHeight);
            }
            else {
                placeAt(summaryView1, left, topFor(summaryView1, false) + rowHeight);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        //measure the children first
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                // Each child gets the parent's specs, so a wide child can come back wider than the
                // room this layout will give it.
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
            }
        }

        //this is needed to calculate the width and height before being measured by this view.

        final int[] sizes = computeSizes();

        // sizes holds total width, total height, top-row width and summary-row width.
        int width = sizes[0];
        int height = sizes[1];


        final int resolvedWidth = resolveSize(width, widthMeasureSpec);

        // Only when the spec cannot give the desired width are title and summary shrunk, each by
        // its own row's overflow. E.g. resolved width 320 with a top row of 380 cuts a 200-wide
        // title to exactly 140, while a 300-wide summary row fits and the summary is left alone.
        if (resolvedWidth < width) {

            final int widthS = sizes[2] - resolvedWidth;
            final int widthSubtitle = sizes[3] - resolvedWidth;
            boolean changedTheTitle = false;
            if (widthS > 0) {
                final View titleView = findVisibleView(android.R.id.title);
                if (titleView != null) {
                    changedTheTitle = true;
                    final int widthMeasureSpec1 = MeasureSpec.makeMeasureSpec(titleView.getMeasuredWidth() - widthS, MeasureSpec.EXACTLY);
                    measureChild(titleView, widthMeasureSpec1, heightMeasureSpec);
                }
            }
            // Sizes are summed again only if a child was remeasured; otherwise the first result
            // stands.
            final View summaryView = widthSubtitle > 0 ? findVisibleView(android.R.id.summary) : null;

            if (summaryView != null) {
                final int widthMeasureSpec1 = MeasureSpec.makeMeasureSpec(summaryView.getMeasuredWidth() - widthSubtitle, MeasureSpec.EXACTLY);
                measureChild(summaryView, widthMeasureSpec1, heightMeasureSpec);

                final int[] sizes1 = computeSizes();
                width = sizes1[0];
                height = sizes1[1];
            }
            else if (changedTheTitle) {
                final int[] sizes1 = computeSizes();
                width = sizes1[0];
                height = sizes1[1];
            }
        }

        // resolveSize fits the result to the spec: AT_MOST caps it and EXACTLY replaces it.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }


    /**
     * Sums the non-GONE children into two rows: the summary alone, the frame in both rows' width,
     * and every other child in the top row. Unlike findVisibleView it counts TextViews with empty
     * text. E.g. padding 16 each side, icon 48, title 200, info 40 and frame 56 give a top row of
     * 48+200+40+32+56 = 376.
     */
    public final int[] computeSizes() {
        final int childCount = getChildCount();
        int totalHeight2 = 0;
        int totalHeight3 = 0;
        int frameHeight = 0;
        int frameWidth = 0;
        int topWidthAddition = 0;
        int summaryWidthAddition = 0;
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {

                final int id = view.getId();
                if (id == android.R.id.widget_frame) {
                    frameHeight = heightOf(view);
                    frameWidth = widthOf(view);
                }
                else if (id == android.R.id.summary) {
                    totalHeight3 = heightOf(view);
                    summaryWidthAddition = widthOf(view);
                }
                else {
                    totalHeight2 = Math.max(heightOf(view), totalHeight2);
                    topWidthAddition += widthOf(view);
                }
            }
        }

        // The height stacks the tallest top-row view, the summary and the vertical padding, but
        // the frame only has to fit without padding; e.g. 40 + 20 + 16 = 76 against a 60-high
        // frame gives 76.
        final int totalHeight = Math.max(totalHeight2 + totalHeight3 + getPaddingTop() + getPaddingBottom(), frameHeight);


        final int totalWidth2 = topWidthAddition + getPaddingLeft() + getPaddingRight() + frameWidth;
        final int totalWidth3 = summaryWidthAddition + getPaddingLeft() + getPaddingRight() + frameWidth;
        final int totalWidth = Math.max(totalWidth2, totalWidth3);
        return new int[]{totalWidth, totalHeight, totalWidth2, totalWidth3};
    }

    /**
     * Places a view at its measured size.
     */
    public static void placeAt(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * Keeps the measured height but takes the width from the caller.
     */
    public static void placeWithWidth(View view, int left, int top, int allowedWidth) {
        view.layout(left, top, left + allowedWidth, top + view.getMeasuredHeight());
    }

    /**
     * With center true the view is centred in the inner height; with false the result is the top
     * padding, because the row height passed is 0.
     */
    public final int topFor(View view, boolean center) {
        return computeTop(view, center, 0);
    }

    /**
     * Treats GONE views and TextViews without text as absent, so an empty title or summary takes
     * no space in onLayout and an empty summary switches the row to one-row centring. INVISIBLE
     * views are still returned.
     */
    public final View findVisibleView(int id) {
        final View view = findViewById(id);
        if (view != null && view.getVisibility() != View.GONE) {
            if (view instanceof TextView) {
                if (((TextView) view).getText().length() == 0) {
                    return null;
                }
            }
            return view;
        }
        return null;
    }

    public final int heightOf(View view) {
        return view.getMeasuredHeight();
    }

    public final int widthOf(View view) {
        return view.getMeasuredWidth();
    }

    /**
     * Centred views use the whole inner height. Otherwise the view is bottom aligned to
     * topRowHeight below the top padding, or at top padding when that is 0.
     */
    public final int computeTop(View view, boolean center, int topRowHeight) {
        // E.g. top padding 8, row height 40 and a 24-high view give top 24; centred in a 100-high
        // item with 8 padding on each side, the same view gets 8 + round(60 / 2) = 38.
        if (!center) {
            if (topRowHeight != 0) {
                return getPaddingTop() + topRowHeight - view.getMeasuredHeight();
            }
            else {
                return getPaddingTop();
            }
        }
        else {
            final float remainingHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - view.getMeasuredHeight();
            return getPaddingTop() + Math.round(remainingHeight / 2f);
        }
    }

    /**
     * Same top-row height that computeSizes finds, computed again here for layout.
     */
    private int getTopRowHeight() {
        final int childCount = getChildCount();
        int totalHeight2 = 0;
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE && view.getId() != android.R.id.summary && view.getId() != android.R.id.widget_frame) {
                totalHeight2 = Math.max(heightOf(view), totalHeight2);
            }
        }
        return totalHeight2;
    }

}
