/*
 * A bottom-sheet behavior that hides an expanded sheet when a touch starts outside it, and
 * otherwise defers to the stock behavior. Its only constructor is the context-and-attributes form
 * CoordinatorLayout uses for behaviors declared in layout XML.
 */
package sab.gt.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AutoCloseBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
	
	public AutoCloseBottomSheetBehavior(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	// -------------------------------------------------------------------------
	
	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		
		// 1)Если нагибатель был открыт(в рабочем режиме)
		// 2)Нужно закрыть при нажатии на экран вне нагибателя.
        // 3)Алгоритм простой: создаем квадрат для нагибателя, проверяем точки нажатия.
		
		if (event.getAction() == MotionEvent.ACTION_DOWN && getState() == BottomSheetBehavior.STATE_EXPANDED) {
			
		    Rect outRect = new Rect();
		    // Raw event coordinates are screen-based, so the sheet bounds must be global too;
		    // local bounds would misjudge which touches are outside.
		    child.getGlobalVisibleRect(outRect);

		    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
		        setState(BottomSheetBehavior.STATE_HIDDEN);
		        // Returning true claims the gesture for the coordinator layout, so the touch that
		        // closes the sheet is not dispatched to the views beneath it.
		        return true;
		    }
		}
		
		return super.onInterceptTouchEvent(parent, child, event);
	}
	
}
