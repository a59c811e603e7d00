/*
 * Global layout listener that keeps an AppBarLayout child scrolling only when the scroll
 * container's content is too tall to fit. It toggles the child's SCROLL flag and requests layout
 * when the flag changes. A caller may set pendingAction to have it run once on the next layout
 * callback.
 */
package trading.activity.orders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.MessageUtils;

public class ColumnBase implements ViewTreeObserver.OnGlobalLayoutListener {

	public final View appBarChild; // AppBarLayout direct view child
	public final ViewGroup scrollContainer;
	public Runnable pendingAction;
	
	public ColumnBase(View appBarChild, ViewGroup scrollContainer) {
		this.appBarChild = appBarChild;
		this.scrollContainer = scrollContainer;
	}

	@Override
	public void onGlobalLayout() {
		View scrollViewContent = scrollContainer.getChildAt(0);
		if (scrollViewContent != null) {
			
			// Content height includes the container's top and bottom padding; for example, a child
			// of 750 with padding 10 and 10 gives 770.
			int scrollViewContentHeight = scrollViewContent.getHeight() + scrollContainer.getPaddingTop() + scrollContainer.getPaddingBottom();
			// The cast needs appBarChild's layout params to be AppBarLayout.LayoutParams,
			// otherwise a ClassCastException is thrown.
			AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams)appBarChild.getLayoutParams();
			if ((appBarLayoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
			
				if ((appBarLayoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {

					// With exit-until-collapsed the child keeps its minimum height on screen, so
					// that height is added back: container 1000, child 300 and minimum 100 give
					// 800, and content of 770 fits, so scrolling is turned off.
					int requiredSize = scrollContainer.getHeight() - appBarChild.getHeight() + appBarChild.getMinimumHeight();
					if (scrollViewContentHeight <= requiredSize) {
						appBarLayoutParams.setScrollFlags(appBarLayoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
						appBarChild.requestLayout();
					}
				}
				else {
					// Without exit-until-collapsed the whole child can scroll away, so the room is
					// container minus child: 1000 minus 300 gives 700, and content of 770 keeps
					// scrolling.
					int requiredSize = scrollContainer.getHeight() - appBarChild.getHeight();
					if (scrollViewContentHeight <= requiredSize) {
						appBarLayoutParams.setScrollFlags(appBarLayoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
						appBarChild.requestLayout();
					}
				}
			}
			else if (scrollViewContentHeight > scrollContainer.getHeight()) {
				appBarLayoutParams.setScrollFlags(appBarLayoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
				appBarChild.requestLayout();
			}
		}
		else {
			MessageUtils.logWarning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
		}			

		// runs once after the next layout pass
		if(null != pendingAction){
			pendingAction.run();
			pendingAction = null;
		}
	}
}
