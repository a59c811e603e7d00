/*
 * Fades the background of an AppBarLayout's first child from transparent to opaque as the
 * scrolling content moves, instead of moving the bar. The base behavior's own drag, fling and
 * pre-scroll handling is switched off, so nested scrolls only update the stored offset, which
 * setBgAlpha turns into an alpha against half the bar's height. The offset survives recreation
 * through SavedState and is applied again on the next layout.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.appbar.AppBarLayout;

/** Modified version of {@link com.google.android.material.appbar.AppBarLayout.Behavior} 
 * that sets alpha on m_background based on scrolling */
public class AlphaScrollBehavior extends AppBarLayout.Behavior {

    /**
     * Last scrollY of the nested scroll target, in pixels; restored from SavedState.
     */
    private int m_dyScroll = 0;
    private static final double HEIGHT_FACTOR = 0.5;
    /**
     * Scroll distance in pixels that gives full opacity, half the bar height; recomputed on each
     * layout and whenever a nested scroll starts.
     */
    private int m_ratioNum;
    private Drawable m_background = null;

    public AlphaScrollBehavior() {
        super();
    }

    public AlphaScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // touch, fling and pre-scroll handling of the base behavior is disabled
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            float velocityX,
            float velocityY,
            boolean consumed) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            int dx,
            int dy,
            int[] consumed,
            int type) {
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View directTargetChild,
            View target,
            int nestedScrollAxes,
            int type) {
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int type) {
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout abl, int layoutDirection) {
        // Needs at least one child in the bar; its background is captured anew on every layout.
        m_background = abl.getChildAt( 0).getBackground();
        m_ratioNum = (int) (abl.getHeight() * HEIGHT_FACTOR);
        if (m_background != null) {
            // mutate gives this drawable its own state, so the alpha change does not reach other
            // drawables loaded from the same resource.
            m_background.mutate();
            setBgAlpha();
        }
        return super.onLayoutChild(parent, abl, layoutDirection);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            int dxConsumed,
            int dyConsumed,
            int dxUnconsumed,
            int dyUnconsumed,
            int type,
            int[] consumed) {

        // Uses the target's absolute scroll position rather than summing dyConsumed, so the alpha
        // follows the content even after a jump; super is not called, so the bar itself does not
        // move.
        m_dyScroll = target.getScrollY();
        setBgAlpha();
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout coordinatorLayout, AppBarLayout child, Parcelable state) {
        if (state instanceof AlphaScrollBehavior.SavedState) {
            AlphaScrollBehavior.SavedState ss = (AlphaScrollBehavior.SavedState) state;
            super.onRestoreInstanceState(coordinatorLayout, child, ss.getSuperState());
            // Alpha is not applied here; onLayoutChild applies it again from the restored offset.
            this.m_dyScroll = SavedState.getDyScroll(ss);
        } else {
            super.onRestoreInstanceState(coordinatorLayout, child, state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, AppBarLayout abl) {
        Parcelable superState = super.onSaveInstanceState(parent, abl);
        AlphaScrollBehavior.SavedState ss = new AlphaScrollBehavior.SavedState(superState);
        SavedState.setDyScroll(ss, m_dyScroll);
        return ss;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View directTargetChild,
            View target,
            int nestedScrollAxes,
            int type) {
        // Returning true accepts every nested scroll on any axis and of any type, so
        // onNestedScroll is always reached.
        m_ratioNum = (int) (child.getHeight() * HEIGHT_FACTOR);
        return true;
    }

    /**
     * Based on m_dyScroll and m_ratioNum set up Alpha value to m_background
     */
    private void setBgAlpha() {
        if (m_background != null) {
            // Example: a 200 px bar gives m_ratioNum 100, scrollY 50 gives ratio 0.5 and alpha
            // 127, scrollY 300 clamps to 255, and negative offsets clamp to 0. With m_ratioNum 0 a
            // positive offset divides to infinity and clamps to 255, while a zero offset gives
            // NaN, which Math.max and Math.min pass through and the int cast turns into 0.
            float ratio = Math.min(1.0f, Math.max(0.0f, (float) m_dyScroll / m_ratioNum));
            int alpha = (int) (ratio * 255.0f);
            m_background.setAlpha(alpha);
        }
    }

    /**
     * Set up Alpha Scroll effect
     */
    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
        if (m_background != null) {
            setBgAlpha();
        }
    }

    /**
     * Remove Alpha Scroll effect
     */
    @Override
    public void onDetachedFromLayoutParams() {
        if (m_background != null) {
            // Restores full opacity once the behavior leaves the view.
            m_background.setAlpha(255);
        }
    }

    /**
     * Save current scroll state
     */
    public static class SavedState extends AbsSavedState {
        public int dyScroll;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<AlphaScrollBehavior.SavedState> CREATOR =
                new ClassLoaderCreator<AlphaScrollBehavior.SavedState>() {
                    @Override
                    public AlphaScrollBehavior.SavedState createFromParcel(Parcel source, ClassLoader loader) {
                        AlphaScrollBehavior.SavedState savedState = new AlphaScrollBehavior.SavedState(source, loader);
                        // Reads in the order writeToParcel writes: the super constructor consumes
                        // the superstate first, then the offset int follows.
                        SavedState.setDyScroll(savedState, source.readInt());
                        return savedState;
                    }

                    @Override
                    public AlphaScrollBehavior.SavedState createFromParcel(Parcel source) {
                        return createFromParcel(source, null);
                    }

                    @Override
                    public AlphaScrollBehavior.SavedState[] newArray(int size) {
                        return new AlphaScrollBehavior.SavedState[size];
                    }
                };

        public static void setDyScroll(AlphaScrollBehavior.SavedState savedState, int i) {
            savedState.dyScroll = i;
        }

        public static int getDyScroll(AlphaScrollBehavior.SavedState savedState) {
            return savedState.dyScroll;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.dyScroll);
        }
    }

}
