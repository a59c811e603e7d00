/*
 * Animates a floating action button, held in a LinearLayout parent, between two states: the button
 * at its own size with its icon, and a collapsed state where that parent is hidden and a separate
 * bar view fills the width. Both animations run a 0 to 300 ValueAnimator whose value is scaled to
 * maxWidth and applied as the button's square size. Their end listeners then call collapse() or
 * expand() to settle the final layout and clear isAnimating. setupFabListener must run first: it
 * records the parent's padding, wires the click to setExpanded and defers onFabLaidOut until the
 * button is laid out, which measures barWidth and sets the container's minimum height.
 */
package app.shared.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.compat.AndroidResources;

import res.Drawables;

import utils.MessageUtils;

public class ExpandableFabBar {
    /**
     * Largest square side in pixels that the button reaches during the animations; it also sets
     * the animation scale.
     */
    public int maxWidth;
    /**
     * Height given to the parent while an animation runs, applied in prepareFab.
     */
    public int fabSize;

    /**
     * Measured button width from onFabLaidOut; the animated size never drops below it, and it is 0
     * until layout.
     */
    public int barWidth;
    /**
     * Parent padding captured in setupFabListener, before prepareFab or prepareCollapse zero it,
     * and restored by collapse() and expand().
     */
    public int paddingEnd;
    public int paddingBottom;

    public FloatingActionButton fab;
    public View bar;
    public final View container;

    /**
     * Set just before an animator starts and cleared only in collapse() and expand(); while it is
     * true, setExpanded ignores calls.
     */
    public boolean isAnimating;

    /**
     * For calculating the fab expansion scale.
     */
    public final float getScale() {
        // Maps the animator's 0 to 300 range onto 0 to maxWidth: for maxWidth 600 the scale is 2,
        // so a value of 150 gives 300 px, and float division keeps fractions, so maxWidth 450
        // gives 1.5.
        return (float) maxWidth / 300;
    }

    /**
     * Used for both the bar and the button's parent, so both must sit in a RelativeLayout.
     */
    public final RelativeLayout.LayoutParams newBarParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Expansion/Collapse animation listeners. Expansion/Collapse process is implemented through var. size.
     */
    public final ValueAnimator.AnimatorUpdateListener expandUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Grows the button: with maxWidth 600 and barWidth 56, value 10 gives 20, which is
            // raised to 56, and value 300 gives 600.
            int val = (int) ((int) animation.getAnimatedValue() * getScale());
            final int _w = val < barWidth ? barWidth : val;
            // Compat padding is turned off while animating, so no shadow padding is added to the
            // animated size.
            setFabParams(_w, _w, true);
        }
    };
    public final ValueAnimator.AnimatorUpdateListener collapseUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int val = (int) animation.getAnimatedValue();
            val = (int) (val * getScale());

            // Shrinks from maxWidth: with maxWidth 600, value 150 gives 600 - 300 = 300, and at
            // value 300 the result 0 is raised to barWidth.
            final int _w = maxWidth - val < barWidth ? barWidth : maxWidth - val;
            setFabParams(_w, _w, true);
        }
    };

    /**
     * Final state after the grow animation and the first step of resetLayout: hides the parent,
     * restores its saved padding and shows the bar opaque at full width. Without a parent, only
     * isAnimating is cleared.
     */
    public final void collapse() {
        if (hasParent()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setVisibility(View.GONE);
            parent.setPaddingRelative(0, 0, paddingEnd, paddingBottom);

            bar.setAlpha(1.0f);
            bar.setVisibility(View.VISIBLE);
            setBarParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        isAnimating = false;
    }



    /**
     * Final state after the shrink animation: parent and button return to wrap-content with compat
     * padding on, the bar is hidden at zero size, and the icon that prepareFab removed is set
     * again.
     */
    public final void expand() {
        setParentParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFabParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        hideBar();

        Drawable image = AndroidResources.getDrawable(Drawables.fabIcon);
        fab.setImageDrawable(image);
        if (hasParent()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setPaddingRelative(0, 0, paddingEnd, paddingBottom);
            // Lets children draw outside the parent again, undoing the clipping that prepareFab
            // turned on.
            parent.setClipChildren(false);
        }

        isAnimating = false;
    }

    /**
     * Set by setExpanded; while it is true, onFabLaidOut skips resetLayout.
     */
    public boolean pendingHide;
    /**
     * End and cancel both settle the layout, so a cancelled animator still clears isAnimating.
     */
    public final Animator.AnimatorListener expandEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            collapse();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            collapse();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public final Animator.AnimatorListener collapseEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            expand();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            expand();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Guards each cast of the parent, and each of those casts assumes the parent is a
     * LinearLayout.
     */
    public final boolean hasParent() {
        return fab != null && fab.getParent() != null;
    }

    public final void onFabLaidOut() {
        // Taken from the real layout, so the animations must not start before this runs, or their
        // lower limit is 0.
        barWidth = fab.getWidth();
        Rect rect = new Rect();
        int minHeight;
        // getContentRect returns false when the button is not laid out; otherwise the rect's top
        // is the inset above the content, so a height of 64 with top 4 gives 60.
        if (fab.getContentRect(rect)) {
            minHeight = fab.getHeight() - rect.top;
        } else {
            // Should not happen; fall back to the full FAB height.
            minHeight = fab.getHeight();
            MessageUtils.logError("FAB at Contract Details is not laid out in its onGlobalLayout(...). That is impossible!");
        }

        container.setMinimumHeight(minHeight);

        // On first layout, unless the button is already collapsed or a hide is pending, the layout
        // is reset to the bar state with the button sized to maxWidth.
        if (!isCollapsed() && !pendingHide) {
            resetLayout();
        }
    }

    /**
     * Starts the expand animation when forced or when no positive delay is given and the FAB is not
     * collapsed; starts the collapse animation when collapsed and a positive delay is given.
     */
    public void setExpanded(boolean pendingHide, final int delayMs) {
        // True only for an unforced call with a positive delay; it is stored before the
        // isAnimating check, so even an ignored call updates it.
        this.pendingHide = !pendingHide && delayMs > 0;

        if (isAnimating) {
            return;
        }
        // The click calls setExpanded(true, -1), which stores false in the field and starts the
        // grow animation.
        if (pendingHide || (!pendingHide && delayMs <= 0 && !isCollapsed())) {
            isAnimating = true;
            startExpandAnimation();
        } else if (isCollapsed() && delayMs > 0) {
            isAnimating = true;
            startCollapseAnimation();
        }
    }

    public final void prepareExpand() {
        // The bar is made visible but transparent and zero-sized, so it takes no space until
        // collapse() sizes it and shows it.
        bar.setVisibility(View.VISIBLE);
        bar.setAlpha(0.0f);
        setBarParams(0, 0);
    }

    public final void prepareCollapse() {
        // Shows the hidden parent with no padding so the shrinking button can be seen; the bar
        // stays transparent and zero-sized until expand() hides it.
        if (hasParent()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setPaddingRelative(0, 0, 0, 0);
            parent.setVisibility(View.VISIBLE);
            bar.setAlpha(0.0f);
            setBarParams(0, 0);
        }
    }

    public final void startExpandAnimation() {
        prepareFab();
        prepareExpand();

        // Range and duration are both 300, and getScale divides by the same 300, so these values
        // must change together.
        ValueAnimator animator = ValueAnimator.ofInt(0, 300);
        animator.setDuration(300);
        animator.addUpdateListener(expandUpdater);
        animator.addListener(expandEndListener);
        animator.start();
    }

    public final void startCollapseAnimation() {
        prepareCollapse();

        ValueAnimator animator = ValueAnimator.ofInt(0, 300);
        animator.setDuration(300);
        animator.addUpdateListener(collapseUpdater);
        animator.addListener(collapseEndListener);
        animator.start();
    }

    public final void prepareFab() {
        // The parent is limited to fabSize in height and clips its children, so the growing button
        // is cut off at that height; the icon is removed for the animation and restored by
        // expand().
        if (hasParent()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            setParentParams(ViewGroup.LayoutParams.WRAP_CONTENT, fabSize);
            parent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            parent.setClipChildren(true);
            parent.setPaddingRelative(0, 0, 0, 0);

            fab.setImageDrawable(null);
            setFabParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    public final void hideBar() {
        bar.setAlpha(0.0f);
        setBarParams(0, 0);
        bar.setVisibility(View.GONE);
    }

    /**
     * Builds new params on each call, always aligned to the parent's bottom and end.
     */
    public final void setBarParams(int width, int height) {
        View _bar = bar;
        RelativeLayout.LayoutParams params = newBarParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        _bar.setLayoutParams(params);
    }

    /**
     * Keeps the current margins, which requires the button's current layout params to be
     * MarginLayoutParams; compat padding is on only when ignoreCompatPadding is false.
     */
    public final void setFabParams(int width, int height, boolean ignoreCompatPadding) {
        LinearLayout.LayoutParams _fabParams = new LinearLayout.LayoutParams(width, height);
        ViewGroup.MarginLayoutParams fabmlp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        _fabParams.setMargins(fabmlp.leftMargin, fabmlp.topMargin, fabmlp.rightMargin, fabmlp.bottomMargin);
        fab.setLayoutParams(_fabParams);
        fab.setUseCompatPadding(!ignoreCompatPadding);
    }

    /**
     * Leaves the collapsed bar state, with the parent hidden, and presets the button to a maxWidth
     * square, the size the shrink animation starts from.
     */
    public final void resetLayout() {
        collapse();
        prepareFab();
        setFabParams(maxWidth, maxWidth, false);
    }

    /**
     * Replaces the parent's params with bottom-end alignment and zero margins, so margins set
     * earlier on the parent are not kept.
     */
    public final void setParentParams(int width, int height) {
        if (hasParent()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            RelativeLayout.LayoutParams parentLp = newBarParams(width, height);
            parentLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            parentLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parentLp.setMargins(0, 0, 0, 0);
            parent.setLayoutParams(parentLp);
        }
    }

    public void setupFabListener() {
        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout can fire before the button is laid out; the listener removes
                // itself only once it is, so onFabLaidOut runs once.
                if (fab.isLaidOut()) {
                    fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onFabLaidOut();
                }
            }
        });

        // Read here, before any animation zeroes the padding; without a parent, both values stay
        // 0.
        paddingEnd = hasParent() ? ((LinearLayout) fab.getParent()).getPaddingEnd() : 0;
        paddingBottom = hasParent() ? ((LinearLayout) fab.getParent()).getPaddingBottom() : 0;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(true, -1);
            }
        });
    }

    /**
     * Only stores the views and sizes; setupFabListener must be called separately before the
     * button is used.
     */
    public ExpandableFabBar(FloatingActionButton fab, View bar, int fabBaseSize, int maxWidth, View container) {
        this.fab = fab;
        this.bar = bar;
        this.fabSize = fabBaseSize;
        this.maxWidth = maxWidth;
        this.container = container;
    }

    /**
     * Collapsed means the button's parent is GONE; the result is false when the button has no
     * parent.
     */
    public boolean isCollapsed() {
        return hasParent() && ((LinearLayout) fab.getParent()).getVisibility() == View.GONE;
    }
}
