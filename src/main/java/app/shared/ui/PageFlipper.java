/*
 * Wraps an Android ViewFlipper so pages change by fling gestures, arrow keys or index calls, with
 * slide directions mirrored in right-to-left layouts. Touches on each added page go to the
 * GestureDetector, then FlingListener, then handleFling, which calls showNextPage or
 * showPreviousPage; onKey calls the same two methods. Each animated change sets inAnimation and
 * attaches end listeners to the in and out animations, which share an AtomicInteger counter. Once
 * both animations end, the flag clears and the listener gets onAnimationEnd. While the flag is
 * set, showNextPage, showPreviousPage and goToPage ignore requests.
 */
package app.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import res.Account;

import res.DimenRes;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import app.compat.AndroidResources;

public class PageFlipper implements View.OnTouchListener, View.OnKeyListener {

    /**
     * Minimum horizontal travel in pixels for a fling to flip a page, read once from a dimension
     * resource when the class loads.
     */
    public static final int swipeThreshold = AndroidResources.getDimensionPixels(DimenRes.swipeThreshold);
    /**
     * Minimum absolute horizontal fling velocity that handleFling accepts, also read from a
     * dimension resource at class load.
     */
    public static final int flingVelocityThreshold = AndroidResources.getDimensionPixels(DimenRes.flingVelocityThreshold);

    public final GestureDetector gestureDetector;
    public final Animation slideInNext;
    public final Animation slideOutNext;
    public final Animation slideInPrevious;
    public final Animation slideOutPrevious;
    public final ViewFlipper flipper;
    public final PageFlipper.FlipListener listener;

    /**
     * Set when an animated page change starts and cleared 20 ms after both of its animations end;
     * it blocks new flips until then.
     */
    public boolean inAnimation;

    /**
     * Looks the flipper up in the activity's current layout, so the content view must be set
     * first. The listener may be null, because notifyListener checks for it.
     */
    public PageFlipper(Activity activity, int viewId, PageFlipper.FlipListener listener) {
        flipper = (ViewFlipper) activity.findViewById(viewId);
        slideInNext = AnimationUtils.loadAnimation(activity, Account.slideInNext);
        slideOutNext = AnimationUtils.loadAnimation(activity, Account.slideOutNext);
        slideInPrevious = AnimationUtils.loadAnimation(activity, Account.slideInPrevious);
        slideOutPrevious = AnimationUtils.loadAnimation(activity, Account.slideOutPrevious);
        gestureDetector = new GestureDetector(new FlingListener());
        this.listener = listener;
    }

    /**
     * Appends the page as the last child and makes this object its touch listener, so swipes on it
     * reach the gesture detector; arrow keys work only if a caller also registers this as a key
     * listener.
     */
    public void addPage(View page) {
        flipper.addView(page);
        page.setOnTouchListener(this);
    }

    /**
     * Builds a new list of the children in display order, so changing the list does not change the
     * flipper.
     */
    public ArrayList<View> getPages() {
        ArrayList<View> pages = new ArrayList<View>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            pages.add(flipper.getChildAt(i));
        }
        return pages;
    }

    public int getDisplayedPageIndex() {
        return flipper.getDisplayedChild();
    }

    public View getCurrentPage() {
        return flipper.getCurrentView();
    }

    /**
     * Bounds are in the flipper's own coordinates, starting at 0,0, and are empty until the
     * flipper has been laid out.
     */
    public Rect getPageBounds() {
        return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
    }

    public View getPage(int position) {
        return flipper.getChildAt(position);
    }

    public int getPageCount() {
        return flipper.getChildCount();
    }

    /**
     * Drops the request while an animation runs; otherwise it flips with animations and listener
     * calls.
     */
    public void goToPage(int pageIndex) {
        if (!isAnimating()) {
            goToPageAnimated(pageIndex, false);
        }
    }

    /**
     * Direction is forward when the target index is higher in left-to-right layouts, or lower in
     * right-to-left layouts. For example, going from 2 to 4 uses the next-slides in LTR and the
     * previous-slides in RTL, and the same index gives null, so there is no animation. When
     * suppressNotification is true, animations and listener calls are skipped and inAnimation
     * stays false. This method does not check isAnimating itself.
     */
    public void goToPageAnimated(int pageIndex, boolean suppressNotification) {
        inAnimation = !suppressNotification && flipper.getDisplayedChild() != pageIndex;
        Boolean forward = pageIndex == getDisplayedPageIndex() ? null : (!BaseUIUtil.isRtlLayout() && pageIndex > getDisplayedPageIndex()) || (BaseUIUtil.isRtlLayout() && pageIndex < getDisplayedPageIndex());
        configureAnimations(forward, suppressNotification);
        if (!suppressNotification) {
            notifyListener(Boolean.TRUE);
        }
        // Logged before the switch, so displayedChild still shows the old index.
        MessageUtils.logDebug("gotoPage(suppressNotification=" + suppressNotification + ") pageIndex=" + pageIndex + "; displayedChild=" + flipper.getDisplayedChild() + "  inAnimation => " + inAnimation);
        flipper.setDisplayedChild(pageIndex);
        if (!suppressNotification) {
            notifyListener(Boolean.FALSE);
        }
    }

    public boolean isAnimating() {
        return inAnimation;
    }

    /**
     * Returns false only on the last page. With no pages, 0 is compared with -1, so it returns
     * true.
     */
    public boolean hasNext() {
        return flipper.getDisplayedChild() != flipper.getChildCount() - 1;
    }

    /**
     * Returns false only when the first page is shown.
     */
    public boolean hasPrevious() {
        return flipper.getDisplayedChild() != 0;
    }

    /**
     * Flips pages when the left or right arrow key is released,
     * mirrored in right-to-left layouts.
     *
     * @param k the keyboard event
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean onKey(View v, int code, KeyEvent k) {
        // Only key releases flip pages. Key presses and any other keys return false, so other
        // handlers still get them.
        if (k.getAction() == KeyEvent.ACTION_UP) {
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (BaseUIUtil.isRtlLayout()) {
                    showPreviousPage();
                } else {
                    showNextPage();
                }
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (BaseUIUtil.isRtlLayout()) {
                    showNextPage();
                } else {
                    showPreviousPage();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the gesture detector handle all touch events on the pages.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Called when one of the two page animations ends; once both have ended,
     * clears the animating flag and notifies the listener shortly after.
     *
     * @param remaining number of animations still running
     */
    public void onAnimationPartDone(AtomicInteger remaining) {
        // The counter starts at 2 in configureAnimations, so only the second end call gets past
        // this check. Clearing the flag and calling onAnimationEnd are posted to the flipper to
        // run after at least 20 ms.
        if (remaining.decrementAndGet() == 0) {
            flipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inAnimation = false;
                    notifyListener(null);
                }
            }, 20);
        }
    }

    /**
     * Determine velocity and display movement and if all checks
     * out, display the appropriate page.
     *
     * @param deltaX   the change in X direction.
     * @param deltaY   the change in Y direction.
     * @param velocity the velocity measurement.
     * @return whether the fling was handled
     */
    public final boolean handleFling(float deltaX, float deltaY, float velocity) {
        // The fling must be fast enough and mostly horizontal. For example, deltaX 300 with deltaY
        // 100 passes (300 > 200), but deltaY 160 fails (300 < 320). deltaX is start minus end, so
        // a positive value means the finger moved left, which shows the next page in LTR. Only
        // velocityX is tested.
        if ((Math.abs(velocity) > flingVelocityThreshold) && (Math.abs(deltaX) > (Math.abs(deltaY) * 2))) {
            if (deltaX > swipeThreshold) {
                if (BaseUIUtil.isRtlLayout()) {
                    showPreviousPage();
                } else {
                    showNextPage();
                }
                return true;
            } else if (-deltaX > swipeThreshold) {
                if (BaseUIUtil.isRtlLayout()) {
                    showNextPage();
                } else {
                    showPreviousPage();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the touch event to the gesture detector.
     *
     * @param e the motion event to be handled.
     * @return whether the touch was handled
     */
    public boolean handleTouch(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    public void removeAllPages() {
        flipper.removeAllViews();
    }

    /**
     * A null direction or suppressed notification clears both animations, so the flipper switches
     * instantly. Otherwise it picks the next or previous pair and attaches end listeners that
     * count down one shared counter.
     */
    public final void configureAnimations(Boolean forward, boolean suppressNotification) {
        boolean noAnimation = suppressNotification || forward == null;
        Animation in = noAnimation ? null : forward ? slideInNext : slideInPrevious;
        flipper.setInAnimation(in);
        Animation out = noAnimation ? null : forward ? slideOutNext : slideOutPrevious;
        flipper.setOutAnimation(out);

        // animation listeners
        if (!noAnimation) {
            // Starts at one per animation, in and out, so onAnimationPartDone acts only after both
            // have ended.
            final AtomicInteger remaining = new AtomicInteger(2);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each handler detaches itself, so this counter gets only one decrement from
                    // each animation.
                    in.setAnimationListener(null);
                    onAnimationPartDone(remaining);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    out.setAnimationListener(null);
                    onAnimationPartDone(remaining);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * In LTR this uses the next-slides and in RTL the previous-slides, so the motion matches the
     * visual direction. The animations must be configured before showNext, because the flipper
     * applies them at the moment it switches.
     */
    public void showNextPage() {
        if (!isAnimating() && hasNext()) {
            configureAnimations(!BaseUIUtil.isRtlLayout(), false);
            notifyListener(Boolean.TRUE);
            MessageUtils.logDebug("showNext() inAnimation => true");
            inAnimation = true;
            flipper.showNext();
            notifyListener(Boolean.FALSE);
        }
    }

    /**
     * Mirrors showNextPage: the previous-slides are used in LTR and the next-slides in RTL.
     */
    public void showPreviousPage() {
        if (!isAnimating() && hasPrevious()) {
            configureAnimations(BaseUIUtil.isRtlLayout(), false);
            notifyListener(Boolean.TRUE);
            MessageUtils.logDebug("showPrevious() inAnimation => true");
            inAnimation = true;
            flipper.showPrevious();
            notifyListener(Boolean.FALSE);
        }
    }

    /**
     * TRUE calls onNext, FALSE calls onPrevious and null calls onAnimationEnd; without a listener
     * it does nothing. The flip methods send TRUE just before a switch and FALSE just after, so
     * onNext and onPrevious bracket every page change in both directions.
     */
    public final void notifyListener(Boolean next) {
        if (listener != null) {
            if (next == null) {
                listener.onAnimationEnd();
            } else {
                if (next) {
                    listener.onNext();
                } else {
                    listener.onPrevious();
                }
            }
        }
    }

    /**
     * Passes fling gestures on to handleFling.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Deltas come from raw screen coordinates as start minus end. Any exception is logged and
         * the fling is reported as unhandled.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            try {
                return handleFling(event1.getRawX() - event2.getRawX(), event1.getRawY() - event2.getRawY(), velocityX);
            } catch (Exception e) {
                MessageUtils.logException(e);
                return false;
            }
        }
    }

    /**
     * Receives the calls made by notifyListener around each page change and when its animation
     * ends.
     */
    public interface FlipListener {
        void onNext();

        void onPrevious();

        void onAnimationEnd();
    }
}
