/*
 * A ScrollView that, once per reset, scrolls its child to the top, middle or bottom chosen by
 * scrollPosition; scrollDone blocks repeats until resetScroll clears it.
 */
package app.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CenterScrollView extends ScrollView {
	public static enum ScrollPosition { TOP, CENTER, BOTTOM }
	public ScrollPosition scrollPosition = ScrollPosition.CENTER;

	public boolean scrollDone;
	
	public CenterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void resetScroll() {
		scrollDone = false;
	    requestLayout();
	}
	
	/** Centers the content again on the next layout (after the view's height changed). */
	public void recenter() {
		scrollPosition = ScrollPosition.CENTER;
		resetScroll();
	}

	public void setScrollPosition(ScrollPosition scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    if (!scrollDone && getChildAt(0) != null) {
	        scrollDone = true;
	        switch(scrollPosition) {
	        case TOP: 
	        	scrollTo(0, 0);
	        	break;
	        case CENTER:
	        	// ScrollView clamps scrollTo to its maximum offset, so this lands at the end when
	        	// the range is at most 2000 px, and halving gives the middle: 1000 px of content
	        	// in a 600 px view gives 400, then 200.
	        	scrollTo(0, 2000);
	        	scrollTo(0, getScrollY()/2);
	        	break;
	        case BOTTOM:
	        	scrollTo(0, 2000);
	        	break;
			default:
				break;	        	
	        }
	    }
	}
}
