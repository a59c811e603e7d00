/*
 * Relays one touch stream to every child at once. The layout intercepts all events and hands each
 * child a copy whose coordinates are shifted by a per-child offset. The offsets are fixed on
 * ACTION_DOWN from the child under the finger and reused for every later event of the gesture, so
 * DOWN must arrive first. A release within the touch slop of the down point counts as a tap: only
 * children under the finger receive it as an up, and the rest get a cancel.
 */
package app.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;


public class SyncEventRelativeLayout extends RelativeLayout {
	/**
	 * Scaled slop from the context's ViewConfiguration; an up that moved less than this on both
	 * axes from the down point is treated as a tap.
	 */
	public int			touchSlop;

	public float		downX;
	public float		downY;
	/**
	 * Indexed by child position and sized on ACTION_DOWN, so the child count must stay the same
	 * until the gesture ends.
	 */
	public float[]		childOffsetX;
	public float[]		childOffsetY;
	public Object listener;


	public SyncEventRelativeLayout(
		final Context	context,
		final AttributeSet attrs
	) {
		super( context, attrs );
		initTouchSlop( context );
	}

	public Object getListener() {
		return listener;
	}

	public void setListener(Object listener) {
		this.listener = listener;
	}

	public final void initTouchSlop(
		final Context context
	) {
		final ViewConfiguration vc = ViewConfiguration.get( context );
		touchSlop = vc.getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent e) {
		// An IllegalArgumentException thrown during normal dispatch is swallowed, and the event is
		// still reported as handled.
		try {
			return super.dispatchTouchEvent( e );
		} catch (final IllegalArgumentException ignored) {
			return true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent e) {
		// Always intercepting routes every event through onTouchEvent, so children only ever see
		// the copies made there.
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		// Multi-touch events are consumed without reaching any child.
		if (e.getPointerCount() > 1)
			return true;

		final float x = e.getX();
		final float y = e.getY();
		View child;
		final int action = e.getAction();

		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;

			childOffsetX = new float[getChildCount()];
			childOffsetY = new float[getChildCount()];

			float originOffsetX = 0f;
			float originOffsetY = 0f;

			Rect rc = new Rect();

			// If several children contain the point, the last one in child order sets the origin.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt( i ).getHitRect( rc );
				if (rc.contains((int) x, (int) y)) {
					originOffsetX = rc.left;
					originOffsetY = rc.top;
				}
			}

			for (int i = 0; i < getChildCount(); i++) {
				getChildAt( i ).getHitRect( rc );

				{
					final int width = rc.width();
					// Shifts by whole widths of this child: origin 0, width 100 and x 250 give
					// (int) 2.5 = 2 and an offset of 200, so the child sees x 50; any x up to 100
					// keeps the offset at the origin.
					childOffsetX[i] = (width >= x - originOffsetX) ? originOffsetX :
							(int) ((x - originOffsetX) / width) * width + originOffsetX;
				}
				{
					final int height = rc.height();
					childOffsetY[i] = (height >= y - originOffsetY) ? originOffsetY :
							(int) ((y - originOffsetY) / height) * height + originOffsetY;
				}
			}
		}

		if (e.getAction() == MotionEvent.ACTION_UP && (int) Math.abs( x - downX ) < touchSlop &&
				(int) Math.abs( y - downY ) < touchSlop) {
			final Rect hitRect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				child = getChildAt( i );
				child.getHitRect( hitRect );
				if (!hitRect.contains( (int) x, (int) y ))
					e.setAction( MotionEvent.ACTION_CANCEL );
				e.setLocation( x - childOffsetX[i], y - childOffsetY[i] );
				// Each child gets its own copy, recycled after dispatch. The location of e is
				// reset afterwards, so the next child's offset is applied to the raw point.
				final MotionEvent copy = MotionEvent.obtainNoHistory( e );
				child.dispatchTouchEvent( copy );
				copy.recycle();
				e.setLocation( x, y );
				e.setAction( action );
			}
			return true;
		}

		for (int i = 0; i < getChildCount(); i++) {
			child = getChildAt( i );
			e.setLocation( x - childOffsetX[i], y - childOffsetY[i] );
			final MotionEvent copy = MotionEvent.obtainNoHistory( e );
			child.dispatchTouchEvent( copy );
			copy.recycle();
			e.setLocation( x, y );
		}
		return true;
	}
}
