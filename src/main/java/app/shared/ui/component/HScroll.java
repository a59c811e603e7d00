package app.shared.ui.component;

import app.config.AppServices;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.shared.ui.table.BaseTableAdapter;
import app.shared.util.BaseUIUtil;

import control.Control;

import utils.MessageUtils;

/**
 * Horizontal scroll view that reports horizontal swipes made at the edges
 * of its scroll range and forwards the touch state to a table.
 */
public class HScroll extends HorizontalScrollView {
	/**
	 * Minimum horizontal delta required for a swipe: a quarter of the screen width
	 */
	public final static float swipeTolerance = (float) (BaseUIUtil.getScreenWidth(AppServices.getInstance().getContext()) * 0.25);

	/**
	 * Horizontal swipe listener
	 */
	public interface SwipeListener {
		/**
		 * Callback for horizontal swipe detected
		 * @param right - true if swipe right-to-left; else left-to-right
		 */
		void onSwipe(boolean right);
	}

	/**
	 * Touch begin X used to detect swipe gesture
	 */
	public float touchStartX = Float.MAX_VALUE;

	/**
	 * Scroll X when touch initiated
	 */
	public int startScrollX;

	/**
	 * Swipe listener for horizontal swipe
	 */
	public SwipeListener scrollListener;
	
	/**
	 * Keeps no state of its own; swipe tracking starts from the field defaults.
	 */
	public HScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Get the width of the first child view
	 * @return width of the child or -1 if no child
	 */
	private int getChildWidth() {
		View child = this.getChildAt(0);
		// A child not yet laid out reports width 0, which disables the 10% edge test in
		// finishSwipe.
		return (child != null ? child.getWidth() : -1); 
		}
	
	/**
	 * Log swipe-motion action. Do nothing if logging
	 * capability disabled in control
	 * @param txt - String to be logged
	 */
	public final void log(String txt) {
		// Logs only while Control reports the global pause flag.
		if (Control.isGlobalPaused())
			MessageUtils.logWithFlag("HScroll:" + txt, true);
		}
	
	/**
	 * Notify swipe (horizontal) detection
	 * @param right - true if swipe gesture was right-to-left; else left-to-right
	 */
	public final void notifySwipe(boolean right) {
		if (scrollListener != null) {
			scrollListener.onSwipe(right);
			}
		if (Control.isGlobalPaused())
			log("Swipe right:" + right);
		}
	
	/**
	 * Tracks the touch for swipe detection and forwards it to the table
	 * @param ev
	 */
	public final void handleTouch(android.view.MotionEvent ev) {
		// Masking drops the pointer index, so multi-touch down and move still match.
		final int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		// Start tracking on touch down, or on a move when no start was recorded
		if (action == MotionEvent.ACTION_DOWN
			|| (action == MotionEvent.ACTION_MOVE && (this.touchStartX == Float.MAX_VALUE)))
				recordTouchStart(ev);
		
		if (action == MotionEvent.ACTION_UP)
			finishSwipe(ev);

		dispatchTableTouch(ev);
		}
	
	public void recordTouchStart(android.view.MotionEvent ev) { 
		// Record the touch start position and scroll offset
		this.touchStartX = ev.getX();
		// Stored so finishSwipe can take scroll movement out of the finger movement.
		this.startScrollX = getScrollX();

		if (Control.isGlobalPaused())
			log("Start delta: txS:" + this.touchStartX
					+ " scrlxS:" + this.startScrollX);
		}
	
	public final void finishSwipe(android.view.MotionEvent ev) {
		final float tx = ev.getX();
		// Example: finger moves +300 from the start while content scrolls from 200 to 0, so delta
		// = 300 - (200 - 0) = 100.
		final int scrlx = getScrollX();

		// Also include delta starting scroll
		final float delta = (tx - this.touchStartX
				- (this.startScrollX - scrlx));
		// getScrollMax returns -1 with no child, and max < 1 then treats the view as unscrollable.
		final int max = getScrollMax();
		final int chld = getChildWidth();

		if (Control.isGlobalPaused())
			log("UP delta:" + delta + " tolerance:" + swipeTolerance
					+ " max:" + max + " chld:" + chld
					+ " tx:" + tx
					+ " txS:" + this.touchStartX
					+ " scrlx:" + scrlx
					+ " scrlxS:" + this.startScrollX);

		/*
		 * A swipe only counts when nothing can scroll or when the touch started
		 * within 10% of the child width from the matching scroll edge
		 */
		if (delta > swipeTolerance) {
			// Positive delta (left-to-right) needs the scroll to have started near 0. Example:
			// child 2000 wide gives a 200 px edge band.
			if (max < 1 || Math.abs(this.startScrollX) < chld * 0.1)
				notifySwipe(false);
			}
		else if (delta < -swipeTolerance) {
			// Negative delta needs the scroll to have started within 10% of the child width from
			// max.
			if (max < 1
				|| Math.abs((this.startScrollX - max)) < chld * 0.1)
				notifySwipe(true);
			}	

		// Finished with ACTION_UP - reset for next run 
		this.touchStartX = Float.MAX_VALUE;
		}
	
	// ------------------------------------------
	// Pace notification section
	// ------------------------------------------

	// Pace applied to the table while the finger is down or moving
	public long pressToken;

	// Pace applied to the table when the touch ends
	public long releaseToken;

	// Table whose pace follows the touch state
	public BaseTableAdapter tableListener;

	/**
	 * Get the maximum scrolled X value
	 * @return -1 if child not defined; otherwise the maximum scroll X value 
	 */
	public int getScrollMax() {
		final int chld = getChildWidth();
		// Example: child 1500, view 1000, padding 20 + 20 gives 1500 - 960 = 540.
		return (chld > 0 ? chld - (getWidth() - getPaddingLeft() - getPaddingRight())
				: -1);
		}

	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		// Runs while children get the event too, so swipes are tracked when a child ends up
		// consuming the touch.
		handleTouch(ev);
		return super.onInterceptTouchEvent(ev);
		}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		try {
			// Tracking runs before the superclass, so a superclass exception still leaves the
			// touch recorded.
			handleTouch(ev);
			return super.onTouchEvent(ev);
			}
		catch (IllegalArgumentException e) {
			// Ignored; the event counts as handled
			return true;
			}
		}
	
	/**
	 * Set the table pace according to the touch action
	 * @param ev
	 */
	public final void dispatchTableTouch(MotionEvent ev) {
		// A releaseToken of 0 turns pace forwarding off, even when a table is set.
		if (this.tableListener != null && this.releaseToken != 0) {
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			
			// Up, cancel and outside restore releaseToken.
			if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE)
					this.tableListener.setPace(this.pressToken);
			else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_OUTSIDE)
					this.tableListener.setPace(this.releaseToken);
			}
		}

	public void setHScrollListener(SwipeListener listener) {
		this.scrollListener = listener; 
		}
	}
