package trading.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.MessageUtils;

//============================================================================
/**
 * SlidingPaneLayout that keeps a touch only when it starts over the right panel.
 * While the right panel is closed, an UP event over it is consumed. While it is
 * open, a tap on it (an UP that did not start with the panel closed and did not
 * move beyond the touch slop) closes the pane.
 */
 public class TransparentSlidingPaneLayout extends SlidingPaneLayout
 {
     // Members
     private       boolean    m_rightPanelClosed;
     private       boolean    m_touchWhenClosed;
     private       float      m_histX;
     /**
      * Uses getContext() during field initialisation, which runs right after the superclass
      * constructor has set the context.
      */
     private final int        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

     // Implementation
     public TransparentSlidingPaneLayout(@NonNull Context context) {
         super(context);
         init();
     }

     public TransparentSlidingPaneLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
         super(context, attrs);
         init();
     }

     public TransparentSlidingPaneLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
         super(context, attrs, defStyleAttr);
         init();
     }

     private void init() {
         addPanelSlideListener(new SimplePanelSlideListener() {
             @Override
             public void onPanelSlide(@NonNull View panel, float slideOffset) {
                 // A slide offset of exactly 1 counts as closed; any fraction, including 0.999,
                 // counts as open.
                 setRightPanelClosed(TransparentSlidingPaneLayout.this, slideOffset == 1);
             }
         });
     }

     public static void setRightPanelClosed(TransparentSlidingPaneLayout instance, boolean closed) {
         instance.m_rightPanelClosed = closed;
     }

     private boolean isViewUnder(View view, int x, int y, boolean percentageTest) {
         // In RTL the padding trim moves to the right edge and the left bound becomes exclusive,
         // mirroring the LTR test below.
         if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
             return x <= view.getRight() - (percentageTest ? view.getPaddingRight() : 0) &&
                    x >  view.getLeft() &&
                    y >= view.getTop() &&
                    y <  view.getBottom();
         }
         return x >= view.getLeft() + (percentageTest ? view.getPaddingLeft() : 0) &&
                        x <  view.getRight() &&
                        y >= view.getTop() &&
                        y <  view.getBottom();
     }

     @Override
     public boolean onTouchEvent(MotionEvent event) {
         boolean viewUnder;
         boolean closed = m_rightPanelClosed;
         float x = event.getX();
         float y = event.getY();
         View view = getChildAt(1);
         int action = event.getActionMasked();
         // The hit test only trims the padding edge while the right panel is closed, so a closed
         // panel's padding strip does not count as being over it.
         if ((viewUnder = isViewUnder(view, (int)x, (int)y, closed)) && action == MotionEvent.ACTION_UP) {
             if (!closed) {
                 // A tap on the open right panel closes the pane
                 MessageUtils.logInfo("UP, touchWhenClosed="+m_touchWhenClosed);
                 // A tap closes only if the touch began with the panel already open and drifted no
                 // more than the touch slop horizontally; vertical movement is not checked.
                 if (!m_touchWhenClosed && Math.abs(x - m_histX) <= m_touchSlop) closePane();
             }
             else {
                 // An UP over the closed panel is consumed here and never reaches the superclass,
                 // so no drag or state change ends on it.
                 return true;
             }
         }
         boolean result = super.onTouchEvent(event);
         if (action == MotionEvent.ACTION_DOWN) {
             // Remember where and in which panel state the touch started
             m_touchWhenClosed = closed;
             m_histX = x;
             // The gesture is kept only when it starts over the right panel and the superclass
             // accepts it; every other event returns false regardless of what the superclass did.
             return viewUnder && result;
         }
         return false;
     }
 }
