/*
 * Forwards every touch on the layout to its first child. The horizontal position is clamped into
 * the child's bounds, so touches beside the child act on its nearest edge; the vertical position
 * is passed through unchanged.
 */
package app.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchExtenderFrameLayout extends android.widget.FrameLayout {
	public Rect			touchRect;


	public TouchExtenderFrameLayout(
		final Context	context,
		final AttributeSet attrs
	) {
		super( context, attrs );
		initTouchRect();
	}

	public final void initTouchRect() {
		touchRect = new Rect();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		final int x = (int) e.getX();
		final int y = (int) e.getY();

		final View child = getChildAt( 0 );
		child.getHitRect( touchRect );

		final MotionEvent copy = MotionEvent.obtain( e );

		// With the child's left at 40 and right at 140: x 10 maps to 0, x 200 maps to 99, and x 90
		// maps to 50.
		if (x < touchRect.left)
			copy.setLocation( 0, y );
		else if (x > touchRect.right)
			copy.setLocation( touchRect.width() - 1, y );
		else
			copy.setLocation( x - touchRect.left, y );

		child.dispatchTouchEvent( copy );
		copy.recycle();
		return true;
	}
}
