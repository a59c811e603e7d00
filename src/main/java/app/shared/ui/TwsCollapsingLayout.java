/*
 * Animates views between two layouts as an enclosing AppBarLayout collapses. Measuring finds a
 * primary and a secondary child group by id, queues every other direct child for removal, and
 * hides the secondary group because visibilityMode is fixed at SOURCE. Layout places both groups
 * by gravity, then pairs primary children with secondary children that share a String tag,
 * recording in a ChildState how far each must move, scale and fade to reach its partner. Each
 * change in the AppBarLayout offset becomes a progress against scrollRange, and every ChildState
 * moves from the old progress to the new one, adjusting the views incrementally.
 */
package app.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import res.ViewIds;
import res.StyleableAttrs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeMap;

import utils.MessageUtils;

public class TwsCollapsingLayout extends ViewGroup {

    /**
     * Margin params plus a gravity that layoutChild uses to place a group inside the padded area.
     * Gravity defaults to top|start unless XML sets layoutGravity.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public int gravity;

        public LayoutParams(@NonNull Context context, AttributeSet attrs) {
            super(context, attrs);
            this.gravity = Gravity.TOP | Gravity.START;
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TwsCollapsingLayout);
            try {
                this.gravity = a.getInt(StyleableAttrs.TwsCollapsingLayout_layoutGravity, gravity);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(@NonNull ViewGroup.MarginLayoutParams source) {
            super(source);
            this.gravity = Gravity.TOP | Gravity.START;
        }

        public LayoutParams(@NonNull ViewGroup.LayoutParams source) {
            super(source);
            this.gravity = Gravity.TOP | Gravity.START;
        }
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Margins are kept when the source params carry them; otherwise only width and height survive.
     * In both cases gravity resets to top|start.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ViewGroup.MarginLayoutParams
                ? new LayoutParams((MarginLayoutParams) p)
                : new LayoutParams(p);
    }

    /**
     * ViewGroup converts params of any other type through generateLayoutParams when a child is
     * added, which the LayoutParams cast in layoutChild relies on.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Holds the full change a source view undergoes between progress 0 (expanded) and 1
     * (collapsed): translation, alpha delta and scale deltas. Changes are applied as the
     * difference between two progress values, so the view's current position, alpha and scale act
     * as the base. Applying 0→p and then p→0 restores the view.
     */
    public static class ChildState {
        public final View view;
        public final int offsetX;
        public final int offsetY;
        public final float alphaDelta;
        public final float scaleXDelta;
        public final float scaleYDelta;

        public ChildState(View view, int offsetX, int offsetY, float alphaDelta, float scaleXDelta, float scaleYDelta) {
            this.view = view;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.alphaDelta = alphaDelta;
            this.scaleXDelta = scaleXDelta;
            this.scaleYDelta = scaleYDelta;
        }

        public final float scaleAlpha(float offsetPercentage) {
            return offsetPercentage * alphaDelta;
        }

        /**
         * Truncates toward zero; for example, offsetX 25 at progress 0.5 gives 12.
         */
        public final int scaleOffsetX(float offsetPercentage) {
            return (int) (offsetPercentage * offsetX);
        }

        public final int scaleOffsetY(float offsetPercentage) {
            return (int) (offsetPercentage * offsetY);
        }

        // Snaps alpha values within half a 1/255 step of 0 or 1 to the bound.
        public final float clampAlpha(float alpha) {
            if (alpha > 0.99803921) {
                return 1.0f;
            } else if (alpha < 0.00196078) {
                return 0.0f;
            } else {
                return alpha;
            }
        }

        public final float scaleDeltaX(float scale) {
            return scale * scaleXDelta;
        }

        public final float scaleDeltaY(float scale) {
            return scale * scaleYDelta;
        }

        public void applyProgress(float lastProgress, float progress) {
            // NaN or infinite progress, such as a nonzero offset divided by a zero scrollRange, is
            // treated as 0.
            if (Float.isNaN(lastProgress) || Float.isInfinite(lastProgress)) {
                lastProgress = 0f;
            }
            if (Float.isNaN(progress) || Float.isInfinite(progress)) {
                progress = 0f;
            }
            offsetView(lastProgress, progress);
            scaleView(lastProgress, progress);
            updateAlpha(lastProgress, progress);
        }

        public final void updateAlpha(float lastProgress, float progress) {
            float alpha = view.getAlpha();
            // Adds the alpha change between the two progress values; for example, alphaDelta -1
            // moving from 0.25 to 0.5 lowers alpha by 0.25.
            alpha = alpha + scaleAlpha(progress) - scaleAlpha(lastProgress);
            // Views tagged exactly "transparent_nooverlap" instead get an absolute alpha from the
            // new progress alone.
            if (VIEW_TAG_TRANSPARENT_NO_OVERLAP.equals(view.getTag())) {
                alpha = transparentAlpha(progress);
            }
            view.setAlpha(clampAlpha(alpha));
            // Clickability follows alpha before clamping and is only granted to views that have a
            // click listener.
            view.setClickable(view.hasOnClickListeners() && alpha > 0f);
        }

        public final float transparentAlpha(float progress) {
            // For example, progress 0.15 gives 1 − 0.4995 = 0.5005; from about progress 0.3 on,
            // the result stays 0.
            return Math.max(1f - (progress * ALPHA_TRANSPARENT_NO_OVERLAP_SCALE), 0f);
        }

        public final void offsetView(float lastProgress, float progress) {
            // Each step is a difference of truncated totals, so a chain of steps telescopes. The
            // net shift always equals scaleOffsetX(last) − scaleOffsetX(first), with no rounding
            // drift.
            view.offsetLeftAndRight(scaleOffsetX(progress) - scaleOffsetX(lastProgress));
            view.offsetTopAndBottom(scaleOffsetY(progress) - scaleOffsetY(lastProgress));
        }

        public final void scaleView(float lastProgress, float progress) {
            view.setScaleX(view.getScaleX() + scaleDeltaX(progress) - scaleDeltaX(lastProgress));
            view.setScaleY(view.getScaleY() + scaleDeltaY(progress) - scaleDeltaY(lastProgress));
        }
    }

    public enum AppbarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    public enum VisibilityMode {
        SOURCE,
        TARGET,
        BOTH
    }

    /**
     * Fade rate for transparent_nooverlap views; alpha reaches 0 at progress 1/3.33, about 0.3.
     */
    private static final float ALPHA_TRANSPARENT_NO_OVERLAP_SCALE = 3.33f;
    private static final String VIEW_TAG_TRANSPARENT_NO_OVERLAP = "transparent_nooverlap";

    public ViewGroup primaryGroup;
    public ViewGroup secondaryGroup;
    public AppBarLayout appBarLayout;
    public AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * Holds a setExpanded request made before attaching to an AppBarLayout; onAttachedToWindow
     * applies it without animation and clears it.
     */
    public Boolean pendingExpanded = null;
    /**
     * Set by onLayout to −(height − minimumHeight), which has the same sign as AppBarLayout
     * offsets. For example, height 300 and minimum 100 give −200, so offset −100 gives progress
     * 0.5.
     */
    public int scrollRange;
    public int previousScrollRange;
    /**
     * Last offset handled by the listener; 0 means expanded, and layout uses it to undo and redo
     * progress.
     */
    public int currentOffset;
    public float touchSlopScale;
    public boolean touchSlopApplied = false;
    /**
     * Fixed at SOURCE, so findChildGroups hides the secondary group and never hides the primary
     * one.
     */
    public final VisibilityMode visibilityMode = VisibilityMode.SOURCE;
    /**
     * Child indices queued by findChildGroups in descending order and removed in onLayout.
     */
    public final ArrayList<Integer> removedIndices = new ArrayList(1);
    public final ArrayList<ChildState> childStates = new ArrayList();
    /**
     * Scratch lookup from tag to secondary child, filled and cleared within pairChildStates.
     */
    public final TreeMap<String, View> tagToView = new TreeMap();
    public final Rect contentBounds = new Rect();
    public final Rect childBounds = new Rect();
    public final Rect layoutBounds = new Rect();
    public AppbarState appbarState = AppbarState.IDLE;

    public boolean isExpanded() {
        return appbarState == AppbarState.EXPANDED;
    }

    public class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
            // When the offset is unchanged, the paired children are not touched and only the state
            // is recomputed.
            if (currentOffset != i) {
                float lastOffsetProgress = ((float) currentOffset) / ((float) scrollRange);
                float offsetProgress = ((float) i) / ((float) scrollRange);
                for (ChildState childState : childStates) {
                    childState.applyProgress(lastOffsetProgress, offsetProgress);
                }
                currentOffset = i;
            }
            // Collapsed is judged against the AppBarLayout's total scroll range, not this view's
            // scrollRange.
            if (i == 0) {
                appbarState = AppbarState.EXPANDED;
            } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
                appbarState = AppbarState.COLLAPSED;
            } else {
                appbarState = AppbarState.IDLE;
            }
        }
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * touchSlopScale defaults to 1, which makes applyTouchSlop do nothing.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.TwsCollapsingLayout, 0, 0);
        try {
            this.touchSlopScale = typedArray.getFloat(StyleableAttrs.TwsCollapsingLayout_touchSlopScale, 1f);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Without a target the state only fades: its alpha delta is −alpha, so alpha reaches 0 at
     * progress 1, with no move or scale. With a target, the translation is the distance between
     * the two centers plus the offset between the groups, and the scale delta is target size over
     * source size minus the source scale.
     */
    public final ChildState createChildState(View primaryView, View secondaryView, int offsetX, int offsetY) {
        if (secondaryView == null) {
            return new ChildState(primaryView, 0, 0, -1f * primaryView.getAlpha(), 0f, 0f);
        }
        float deltaScaleX = 0f;
        float deltaScaleY = 0f;
        // A zero source size leaves that scale delta at 0 instead of dividing by zero.
        if (primaryView.getWidth() * primaryView.getScaleX() != 0) {
            deltaScaleX = (secondaryView.getWidth() * secondaryView.getScaleX()) / (primaryView.getWidth() * primaryView.getScaleX()) - primaryView.getScaleX();
        }
        if (primaryView.getHeight() * primaryView.getScaleY() != 0) {
            deltaScaleY = (secondaryView.getHeight() * secondaryView.getScaleY()) / (primaryView.getHeight() * primaryView.getScaleY()) - primaryView.getScaleY();
        }
        // Example at scale 1: source at 0..100 and target at 200..250 give (450 − 100)/2 = 175 and
        // a deltaScaleX of 0.5 − 1 = −0.5. At progress 1 the source center moves from 50 to 225,
        // the target's center, at half width.
        int horizontalOffset = (secondaryView.getRight() + secondaryView.getLeft() - (primaryView.getRight() + primaryView.getLeft())) / 2;
        int verticalOffset = (secondaryView.getBottom() + secondaryView.getTop() - (primaryView.getBottom() + primaryView.getTop())) / 2;
        return new ChildState(
                primaryView,
                offsetX + horizontalOffset,
                offsetY + verticalOffset,
                secondaryView.getAlpha() - primaryView.getAlpha(),
                deltaScaleX,
                deltaScaleY
        );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Only an AppBarLayout parent connects the listener. Under any other parent no progress
        // updates happen, and setExpanded requests stay pending.
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null) {
                offsetListener = new OffsetChangedListener();
            }
            appBarLayout = (AppBarLayout) parent;
            appBarLayout.addOnOffsetChangedListener(offsetListener);
            if (pendingExpanded != null) {
                appBarLayout.setExpanded(pendingExpanded, false);
                pendingExpanded = null;
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Resetting touchSlopApplied lets the next layout after reattaching apply the slop again.
        if (offsetListener != null && appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
            appBarLayout = null;
        }
        touchSlopApplied = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Removes views recorded by findChildGroups. Indices were added in descending order, so
        // removing by the stored values keeps the remaining indices valid.
        for (int i = 0; i < removedIndices.size(); i++) {
            removeViewsInLayout(removedIndices.get(i), 1);
        }
        removedIndices.clear();

        // The old range is kept so applyOffsetToChildren can undo progress computed against it.
        previousScrollRange = scrollRange;
        scrollRange = -1 * (getBottom() - getTop() - getMinimumHeight());
        contentBounds.left = getPaddingLeft();
        contentBounds.top = getPaddingTop();
        contentBounds.right = right - left - getPaddingRight();
        contentBounds.bottom = bottom - top - getPaddingBottom();

        ViewGroup primary = primaryGroup;
        // Order matters: children are first returned to progress 0 under the old range, then the
        // groups are laid out, then pairs are rebuilt and advanced under the new range. This way
        // pairChildStates reads the expanded geometry.
        if (primary != null) {
            applyOffsetToChildren(primary);
            layoutChild(primary);
            ViewGroup secondary = secondaryGroup;
            if (secondary != null) {
                layoutChild(secondary);
                pairChildStates(primary, secondary);
                // Both ranges are negative. For example, with an old range of −200, a new range of
                // −300 and offset −200, the bar was fully collapsed under the old range and is
                // collapsed again without animation.
                if (scrollRange < previousScrollRange && currentOffset != 0 && currentOffset <= previousScrollRange) {
                    AppBarLayout appBar = appBarLayout;
                    if (appBar != null) {
                        appBar.setExpanded(false, false);
                    }
                }
            }
        }
        applyTouchSlop();
    }

    /**
     * Places the child's measured size inside the padded bounds minus its margins, aligned by its
     * gravity.
     */
    public final void layoutChild(View child) {
        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
        childBounds.left = contentBounds.left + layoutParams.leftMargin;
        childBounds.top = contentBounds.top + layoutParams.topMargin;
        childBounds.right = contentBounds.right - layoutParams.rightMargin;
        childBounds.bottom = contentBounds.bottom - layoutParams.bottomMargin;
        Gravity.apply(layoutParams.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), childBounds, layoutBounds);
        child.layout(layoutBounds.left, layoutBounds.top, layoutBounds.right, layoutBounds.bottom);
    }

    /**
     * Moves each stored state from its progress under previousScrollRange back to 0; for example,
     * offset −100 with previous range −200 undoes progress 0.5. GONE children lose their state so
     * it is not reapplied.
     */
    public final void applyOffsetToChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ChildState tag = (ChildState) child.getTag(ViewIds.collapsingChildState);
            if (tag != null) {
                if (currentOffset != 0) {
                    if (currentOffset == previousScrollRange) {
                        tag.applyProgress(1f, 0f);
                    } else {
                        tag.applyProgress((float) currentOffset / (float) previousScrollRange, 0f);
                    }
                }
                if (child.getVisibility() == View.GONE) {
                    child.setTag(ViewIds.collapsingChildState, null);
                }
            }
        }
    }

    /**
     * Without an AppBarLayout parent, only the latest request is kept, for onAttachedToWindow.
     */
    public void setExpanded(boolean isExpanded, boolean isAnimated) {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(isExpanded, isAnimated);
        } else {
            pendingExpanded = isExpanded;
        }
    }

    /**
     * Pairs visible primary children with visible secondary children by String tag. A later
     * secondary child with the same tag replaces an earlier one, and primary children without a
     * match get no state. New states are built from the expanded layout and then advanced to the
     * current progress, so the views match the app bar's present offset.
     */
    public final void pairChildStates(ViewGroup primary, ViewGroup secondary) {
        childStates.clear();
        for (int i = 0; i < secondary.getChildCount(); i++) {
            View secondaryChild = secondary.getChildAt(i);
            if (secondaryChild.getVisibility() != GONE) {
                String tag = (String) secondaryChild.getTag();
                if (tag != null) {
                    tagToView.put(tag, secondaryChild);
                }
            }
        }
        // Child coordinates are relative to their own group, so the groups' relative position is
        // added to every translation.
        int parentOffsetX = secondary.getLeft() - primary.getLeft();
        int parentOffsetY = secondary.getTop() - primary.getTop();
        for (int i = 0; i < primary.getChildCount(); i++) {
            View primaryChild = primary.getChildAt(i);
            if (primaryChild.getVisibility() != GONE) {
                String tag = (String) primaryChild.getTag();
                if (tag != null) {
                    // Views tagged "transparent..." fade out without a matching target view.
                    View targetView = tag.startsWith("transparent") ? null : tagToView.get(tag);
                    boolean hasTargetView = targetView != null || tag.startsWith("transparent");
                    if (hasTargetView) {
                        ChildState childState = createChildState(primaryChild, targetView, parentOffsetX, parentOffsetY);
                        if (currentOffset != 0) {
                            childState.applyProgress(0f, (float) currentOffset / (float) scrollRange);
                        }
                        primaryChild.setTag(ViewIds.collapsingChildState, childState);
                        childStates.add(childState);
                    }
                }
            }
        }
        tagToView.clear();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Groups are found again on every measure; the views queued for removal stay attached
        // until the next onLayout.
        primaryGroup = null;
        secondaryGroup = null;
        childStates.clear();
        removedIndices.clear();
        findChildGroups();
        int minWidth = getSuggestedMinimumWidth();
        ViewGroup secondary = secondaryGroup;
        if (secondary != null) {
            // The secondary group only widens the result; the measured height comes from the
            // primary group alone.
            measureChildWithMargins(secondary, widthMeasureSpec, 0, heightMeasureSpec, 0);
            minWidth = Math.max(minWidth, secondaryGroup.getMeasuredWidth());
        }
        int minHeight = getSuggestedMinimumHeight();
        ViewGroup primary = primaryGroup;
        if (primary != null) {
            measureChildWithMargins(primary, widthMeasureSpec, 0, heightMeasureSpec, 0);
            minWidth = Math.max(minWidth, primaryGroup.getMeasuredWidth());
            minHeight = Math.max(minHeight, primaryGroup.getMeasuredHeight());
        }
        int measuredWidth = minWidth + getPaddingLeft() + getPaddingRight();
        int measuredHeight = minHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
    }

    public final void findChildGroups() {
        // Iterating from the last child stores removal indices in descending order. When ids
        // repeat, the last matching child becomes the group.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int id = child.getId();
            // A second child with the same id, or one that is not a ViewGroup, falls to the else
            // branch and is queued for removal.
            if (id == ViewIds.collapsingPrimary && primaryGroup == null && (child instanceof ViewGroup)) {
                if (visibilityMode == VisibilityMode.TARGET) {
                    child.setVisibility(View.GONE);
                }
                primaryGroup = (ViewGroup) child;
            } else if (id == ViewIds.collapsingSecondary && secondaryGroup == null && (child instanceof ViewGroup)) {
                if (visibilityMode == VisibilityMode.SOURCE) {
                    child.setVisibility(View.GONE);
                }
                secondaryGroup = (ViewGroup) child;
            } else {
                removedIndices.add(i);
            }
        }
    }

    // Scales the AppBarLayout behavior's touch slop through reflection.
    public final void applyTouchSlop() {
        // Works only while touchSlopApplied is false and the scale differs from 1. It sets the
        // mTouchSlop field declared in the behavior's superclass to the system touch slop times
        // touchSlopScale; for example, slop 8 with scale 2 gives 16. A reflection failure is
        // logged and leaves touchSlopApplied false, so the next layout tries again.
        if (!touchSlopApplied && touchSlopScale != 1.0f) {
            AppBarLayout appBar = appBarLayout;
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
            try {
                Field field = behavior.getClass().getSuperclass().getDeclaredField("mTouchSlop");
                field.setAccessible(true);
                int slop = ViewConfiguration.get(appBarLayout.getContext()).getScaledTouchSlop();
                field.setInt(behavior, (int) (slop * touchSlopScale));
                touchSlopApplied = true;
            } catch (Exception e) {
                MessageUtils.logErrorWithCause("err: " + e, e);
            }
        }
    }
}
