/*
 * A web view acting as a nested scrolling child. Every NestedScrollingChild3 method delegates to
 * one NestedScrollingChildHelper. During a touch drag, each move is offered to the parent before
 * and after the view scrolls; outside a drag, scroll changes are reported as non-touch nested
 * scrolls. m_totalScrollY is the vertical offset reported to the parent and to the listener. When
 * the broadcastOverscroll attribute is set, overScrollBy also sends a local broadcast carrying
 * both deltas.
 */
package app.shared.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.NestedScrollingChild3;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import res.StyleableAttrs;

/**
 * WebView that takes part in nested scrolling and can broadcast
 * its overscroll deltas.
 */
public class NestedScrollingWebView extends GuardedWebView implements NestedScrollingChild3 {
	/**
	 * Action of the local broadcast; the two keys below carry the horizontal and vertical deltas
	 * as int extras.
	 */
	public static final String OVERSCROLL_ACTION = "WebViewOverscrollAction";

	public static final String HORIZONTAL_OVERSCROLL = "WebViewHorizontalOverscroll";

	public static final String VERTICAL_OVERSCROLL = "WebViewVerticalOverscroll";

	public interface ScrollChangeListener {
		void onScrolled(int y);
	}

	/**
	 * True from a touch down that found a nested parent until up or cancel; it chooses which path
	 * onScrollChanged takes.
	 */
	private boolean m_isNestedScrolling;

	/**
	 * Set only when broadcastOverscroll is true; while null, no broadcasts are sent.
	 */
	private LocalBroadcastManager m_localBroadcastManager;

	/**
	 * Reused out-array; index 1 receives the vertical amount the parent consumed in pre-scroll.
	 */
	private final int[] m_scrollConsumed = new int[2];

	private final int[] m_offsetInWindow = new int[2];

	/**
	 * Vertical offset already reported to the parent; onScrollChanged brings it back in line with
	 * the real scroll Y.
	 */
	private int m_totalScrollY = 0;

	private ScrollChangeListener m_verticalScrollChangeListener;

	/**
	 * Raw Y is in screen coordinates, so it does not shift when the parent moves this view.
	 */
	private float m_lastY;

	/**
	 * Delta of the previous onScrollChanged call; it is passed as unconsumed when the content
	 * reaches the top.
	 */
	private int m_lastScrollY = 0;

	/**
	 * All nested scrolling state lives here; enabling and querying go through this helper.
	 */
	private final NestedScrollingChildHelper m_childHelper = new NestedScrollingChildHelper(this);

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
										int[] offsetInWindow) {
		return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return m_childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return m_childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		m_childHelper.stopNestedScroll();
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow,
										   int type) {
		return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
										int[] offsetInWindow, int type) {
		return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow,
				type);
	}

	@Override
	public boolean hasNestedScrollingParent(int type) {
		return m_childHelper.hasNestedScrollingParent(type);
	}

	@Override
	public boolean startNestedScroll(int axes, int type) {
		return m_childHelper.startNestedScroll(axes, type);
	}

	@Override
	public void stopNestedScroll(int type) {
		m_childHelper.stopNestedScroll(type);
	}

	@Override
	public void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
									 int[] offsetInWindow, int type, int[] consumed) {
		m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type,
				consumed);
	}

	public NestedScrollingWebView(Context context) {
		super(context);
		// Each constructor turns nested scrolling on in the helper before reading attributes.
		setNestedScrollingEnabled(true);
		init(context, null, 0);
	}

	public NestedScrollingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
		init(context, attrs, 0);
	}

	public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setNestedScrollingEnabled(true);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.NestedScrollingWebView,
					defStyle, 0);
			// The attribute is read through the theme, so a style given by defStyle can turn
			// broadcasting on.
			if (a.getBoolean(StyleableAttrs.NestedScrollingWebView_broadcastOverscroll, false))
				m_localBroadcastManager = LocalBroadcastManager.getInstance(context);
			a.recycle();
		}
	}

	private void notifyListener() {
		// The listener always receives the running total, not the latest delta.
		if (m_verticalScrollChangeListener != null)
			m_verticalScrollChangeListener.onScrolled(m_totalScrollY);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return m_childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return m_childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return m_childHelper.isNestedScrollingEnabled();
	}

	@Override
	public void onDetachedFromWindow() {
		// The helper drops its parent references before the view detaches.
		m_childHelper.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	public void onScrollChanged(int x, int y, int oldX, int oldY) {
		// Outside a nested touch drag, each change is reported as a complete non-touch nested
		// scroll: start, dispatch, stop.
		if (!m_isNestedScrolling) {
			// Only the vertical part is forwarded to the parent
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);
			int deltaY = y - oldY;
			m_totalScrollY += deltaY;
			// After these steps m_totalScrollY equals y, and the consumed dy is y minus the old
			// total. Example: total 100, oldY 120, y 150 gives deltaY 30, total 130, overscroll
			// 20, total 150, and dy 50.
			int overscroll = y - m_totalScrollY;
			m_totalScrollY += overscroll;
			// Unconsumed dy is non-zero only when the content sits at the top (y == 0); it then
			// holds the previous call's delta.
			dispatchNestedScroll(0, (deltaY + overscroll), 0, y == 0? m_lastScrollY : 0, m_offsetInWindow,
					ViewCompat.TYPE_NON_TOUCH);
			stopNestedScroll(ViewCompat.TYPE_NON_TOUCH);
		}
		else if (m_totalScrollY != y) {
			int deltaY = y - m_totalScrollY;
			dispatchNestedScroll(0, deltaY, 0, 0, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
			m_totalScrollY += deltaY;
		}
		// Stored after the dispatch, so the y == 0 branch above always sees the delta from the
		// call before.
		m_lastScrollY = y - oldY;
		notifyListener();
	}

	@Override
	public void onStopNestedScroll(View target) {
		m_childHelper.onStopNestedScroll(target);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (m_isNestedScrolling) {
					int childUnused = 0;
					// Positive when the finger moves up: last 500, now 480 gives 20.
					int deltaY = Math.round(m_lastY - event.getRawY());
					// Take off what the parent consumed before scrolling
					if (dispatchNestedPreScroll(0, deltaY, m_scrollConsumed, m_offsetInWindow,
							ViewCompat.TYPE_TOUCH))
						deltaY -= m_scrollConsumed[1];
					m_lastY = event.getRawY();
					int scrollY = getScrollY();
					int targetY = scrollY + deltaY;
					int used = deltaY;
					if (deltaY > 0) {
						// Estimate the maximum scroll Y; anything beyond it is passed on as unconsumed
						int childScrollRatio = computeVerticalScrollOffset();
						// The factor rescales scroll offset units to scroll Y; if either value is
						// zero, it falls back to 1.
						float scrollFactor = (scrollY != 0 && childScrollRatio != 0)
								? (float) scrollY / childScrollRatio : 1.0f;
						int parentMax = (int) (scrollFactor
								* (computeVerticalScrollRange() - computeVerticalScrollExtent()));
						// Movement past the estimated bottom goes to the parent as unconsumed.
						// Example: scrollY 300, offset 300, range 2000, extent 800 gives parentMax
						// 1200; targetY 1250 makes used 900 and childUnused 50.
						if (targetY >= parentMax) {
							used = parentMax - scrollY;
							childUnused = targetY - parentMax;
						}
					}
					else if (targetY <= 0 ) {
						used = deltaY - targetY;
						childUnused = targetY;
					}
					// Dispatched on every nested move, with childUnused 0 away from the edges.
					dispatchNestedScroll(0, used, 0, childUnused, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
					m_totalScrollY += used;
					notifyListener();
				}
				// The web view still scrolls itself; the nested dispatch only informs the parent.
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_DOWN:
				m_lastY = event.getRawY();
				// Ends any leftover touch scroll first. The start result records whether a parent
				// accepted the vertical axis.
				stopNestedScroll(ViewCompat.TYPE_TOUCH);
				m_isNestedScrolling = startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_isNestedScrolling) {
					stopNestedScroll(ViewCompat.TYPE_TOUCH);
					m_isNestedScrolling = false;
				}
				result = super.onTouchEvent(event);
				break;
			default:
				result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Sent on every call, whether or not the deltas leave the scroll range.
		if (m_localBroadcastManager != null) {
			Intent scrollerMessage = new Intent(OVERSCROLL_ACTION);
			scrollerMessage.putExtra(HORIZONTAL_OVERSCROLL, deltaX);
			scrollerMessage.putExtra(VERTICAL_OVERSCROLL, deltaY);
			m_localBroadcastManager.sendBroadcast(scrollerMessage);
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScrollY, isTouchEvent);
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		m_childHelper.setNestedScrollingEnabled(enabled);
	}

	public void setOnVerticalScrollChangeListener(ScrollChangeListener l) {
		m_verticalScrollChangeListener = l;
		// A new listener at once receives the current total.
		notifyListener();
	}

}
