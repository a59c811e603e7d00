/*
 * Lays children out in stacked rows: a run of fixed children and the following non-fixed child
 * share one row top, and the row height is the tallest of them plus margins. Fixed children are
 * placed at fixedOffset from the start edge and size the layout's width. Non-fixed children are
 * shifted back by scrollOffset and can be moved further by offsetScrollable. onMeasure must run
 * before onLayout because it resolves rightToLeft and minColumnWidth, which layout reads.
 * fixedView, the first non-fixed child or a later primary one, is chosen in both passes.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;


import app.shared.ui.component.FlagListener;
import app.shared.util.BaseUIUtil;

/** A row layout which can be wider than the device's screen. Scrollable
 * children can be moved horizontally while fixed columns keep their position.
 * A fixed column should be marked by {@link #markFixed(View)}
 */
public class FixedColumnRowLayout extends ViewGroup implements FlagListener, DividerItemDecoration2.DividerVisibility
{
	/**
	 * Null until the first onMeasure fills it from the platform RTL setting; onLayout unboxes it,
	 * so it must run after a measure.
	 */
	public Boolean rightToLeft;
	/**
	 * Subtracted from the start position of non-fixed children in onLayout, and ignored when no
	 * fixed children exist.
	 */
	public int scrollOffset;
	/**
	 * Extra start offset for fixed children; it is also added to the measured width when fixed
	 * children exist.
	 */
	public int fixedOffset;
	/**
	 * Exact width given to MATCH_PARENT non-fixed children; if it is 0 at measure time, it is
	 * replaced by the screen width.
	 */
	public int minColumnWidth;
	/**
	 * Only reported through showDivider; measure and layout do not read it.
	 */
	public boolean scrollable = true;
	public Paint paint = null;

	/** the first non-fixed child, or the last one marked as primary */
	public View fixedView;

	public FixedColumnRowLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** Marks the child as primary column */
	public static void markPrimary(View child)
	{
		// Children with other params are silently ignored here, whereas markFixed casts directly
		// and throws ClassCastException for them.
		final LayoutParams lparams = child.getLayoutParams();
		if( lparams instanceof FixedColumnLayoutParams)
			((FixedColumnLayoutParams)lparams).setPrimary( true);
	}

	/** Marks the child as a fixed column. */
	public static void markFixed(View child)
	{
		((FixedColumnLayoutParams)child.getLayoutParams()).setFixed( true);
	}

	@Override
	public void onStateChanged(boolean enabled) {
		int nc = getChildCount();
		for (int i=0; i < nc; i++) {
			View view = getChildAt(i);
			// Only visible children are notified; invisible and gone children miss the change.
			if (view.getVisibility() == View.VISIBLE && view instanceof FlagListener)
				((FlagListener)view).onStateChanged(enabled);
		}
	}

	@Override
	public boolean showDivider() {
		return scrollable;
	}

	/** Sets the horizontal offset that will be used for positioning fixed
	 * columns
	 */
	public void setFixedOffset(int offset)
	{
		// Stored only, with no layout request, so the offset applies at the next measure and
		// layout pass.
		fixedOffset = offset;
	}

	@Override
	public boolean checkLayoutParams(LayoutParams p)
	{
		// checkLayoutParams accepts only FixedColumnLayoutParams, since measure and layout cast to
		// FixedColumnLayoutParams.
		return p instanceof FixedColumnLayoutParams;
	}

	/** Creates a {@link FixedColumnLayoutParams} */
	@Override
	public FixedColumnLayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new FixedColumnLayoutParams(getContext(), attrs);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		return super.drawChild(canvas, child, drawingTime);
	}	
	
	/** Creates a {@link FixedColumnLayoutParams} */
	@Override
	public FixedColumnLayoutParams generateLayoutParams(LayoutParams p)
	{
		// The new params start neither fixed nor primary.
		return new FixedColumnLayoutParams(p);
	}

	/** Sets the horizontal scroll offset used to position scrollable children */
	public void setScrollOffset(int offset)
	{
		// Stored only; non-fixed children move at the next layout pass.
		scrollOffset = offset;
	}

	/** Returns <code>true</code> if there no fixed children within this layout */
	public boolean hasNoFixedChildren()
	{
		for( int i = getChildCount() - 1; i >= 0; i--)
		{
			View child = getChildAt( i);
			int cvisibility = child.getVisibility();
			// Only GONE children are skipped, so an INVISIBLE fixed child still counts.
			if ( cvisibility != GONE && ((FixedColumnLayoutParams)child.getLayoutParams()).isFixed())
					return false;
		}
		return true;
	}

	/** Returns the measured width of {@link #fixedView}, or 0 if there is none
	 */
	public int getFixedWidth()
	{
		if( fixedView != null)
			return fixedView.getMeasuredWidth();
		return 0;
	}

	/** Returns the width of the widest fixed child including its margins */
	public int getHorizontalScrollRange()
	{
		final int count = getChildCount();
		int scrollRange = 0;
		for( int i = count - 1; i >= 0; i--)
		{
			View child = getChildAt( i);
			int cvisibility = child.getVisibility();
			if ( cvisibility == GONE)
				continue;
			FixedColumnLayoutParams cparams = (FixedColumnLayoutParams)child.getLayoutParams();
			if ( cparams.isFixed()) {
				// Uses the laid-out width, so children not yet laid out contribute only their
				// margins.
				scrollRange = Math.max( child.getWidth() + cparams.leftMargin + cparams.rightMargin, scrollRange);
			}
		}
		return scrollRange;
	}

	/**
	 * Returns the outer edge of the fixed children on the end side
	 */
	public int getScrollableEnd() {
		int end;
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		// The starting values are sentinels just outside the row, returned unchanged when no fixed
		// child is visible.
		if (rtl)
			end = minColumnWidth + 1;
		else
			end = -1;
		final int count = getChildCount();
		for( int ix = count - 1; ix >= 0; ix--)  {
			View child = getChildAt( ix);
			int cvisibility = child.getVisibility();
			if ( cvisibility == GONE)
				continue;
			FixedColumnLayoutParams cparams = (FixedColumnLayoutParams)child.getLayoutParams();
			if ( cparams.isFixed()) {
				// Outer edge on the end side: the left edge minus margin in RTL, the right edge
				// plus margin in LTR.
				int scr_end = rtl
						? child.getLeft() - cparams.leftMargin
						: child.getRight() + cparams.rightMargin;
				end = rtl
						? Math.min( scr_end, end)
						: Math.max( scr_end, end);
			}
		}
		return end;
	}

	/** Moves horizontally all the scrollable children at a specified offset.
	 * View children that are marked as fixed are not moved
	 * @param offset The horizontal offset to move all the scrollable children.
	 */
	public void offsetScrollable(int offset)
	{
		final int count = getChildCount();
		for( int i = 0; i < count; i++)
		{
			View child = getChildAt( i);
			int cvisibility = child.getVisibility();
			if ( cvisibility == GONE)
				continue;
			FixedColumnLayoutParams cparams = (FixedColumnLayoutParams)child.getLayoutParams();
			// A later onLayout positions children from scrollOffset again, which discards this
			// shift unless scrollOffset was updated to match.
			if ( !cparams.isFixed())
				child.offsetLeftAndRight( offset);
		}
	}	

	public void setScrollable( boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setMinColumnWidth(int width) {
		minColumnWidth = width;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Holds the child count.
		int top0 = getChildCount();
		// Start edge: the right side minus padding in RTL, the left padding in LTR.
		int logicalPos = rightToLeft ? getWidth() - getPaddingStart(): getPaddingStart(); 
		int fixedPad = fixedOffset;
		boolean noFixedColumns = hasNoFixedChildren();
		// Added to fixed children on top of logicalPos, so their start padding is counted twice.
		int fixedLeft = getPaddingStart();
		int visualPos0 = 0;
		int h0 = 0;

		for( int i = 0; i < top0; i++)
		{
			View child = getChildAt( i);
			int cvisibility = child.getVisibility();
			if ( cvisibility == GONE)
				continue;
			FixedColumnLayoutParams cparams = (FixedColumnLayoutParams)child.getLayoutParams();
			int w0 = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			boolean fixed = cparams.isFixed();
		    if ( !fixed && cparams.width == LayoutParams.MATCH_PARENT)
		        w0 = Math.max( w0, minColumnWidth);
			int left, right;
			if (rightToLeft) {
				// RTL mirror of the LTR case: fixed children move left from the start edge by
				// fixedOffset plus padding, and non-fixed children move right by scrollOffset.
				right = logicalPos - cparams.rightMargin - (fixed ? fixedPad + fixedLeft : (noFixedColumns ? 0 : scrollOffset));
				left = right - w0;
			} else {
				// LTR example with padding 8, fixedOffset 100 and scrollOffset 30: a fixed child
				// starts at 8 + 100 + 8 = 116, and a non-fixed child starts at 8 - 30 = -22.
				left = logicalPos + cparams.leftMargin + (fixed ? fixedPad + fixedLeft : (noFixedColumns ? 0 : -scrollOffset));
				right = left + w0;
			}
			// Fixed children do not advance visualPos0, so they share the top of the row closed by
			// the next non-fixed child.
			int top = visualPos0 + cparams.topMargin;
			int bot = top + h;			
			child.layout( left, top, right, bot);			
			
			if ( fixed) {
				// h0 keeps the tallest fixed child of the current row.
				h0 = Math.max( h + cparams.topMargin + cparams.bottomMargin, h0);
			} else {
				// Once set, fixedView is only replaced by a primary non-fixed child, so it can
				// persist across passes.
				if ( fixedView == null)
					fixedView = child;
				else if ( cparams.isPrimary())
					fixedView = child;
				
				// The row's height is the taller of the non-fixed child and the fixed children
				// before it; trailing fixed children after the last non-fixed child do not add
				// height.
				visualPos0 += Math.max( h + cparams.topMargin + cparams.bottomMargin, h0);
				h0 = 0;
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        if( rightToLeft == null)
            rightToLeft = BaseUIUtil.isRtlLayout();
        // The resolved direction is applied to this view here and to each child in the loop.
        setLayoutDirection( rightToLeft ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        
		int count = getChildCount();
		boolean noFixedColumns = hasNoFixedChildren();
		int matchParentSpecW = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED);
		if (minColumnWidth == 0)
		    minColumnWidth = BaseUIUtil.getScreenWidth( getContext());
		int matchWidth =  MeasureSpec.makeMeasureSpec( minColumnWidth, MeasureSpec.EXACTLY);
		int matchParentSpecH = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED);
		int fwidth = 0;
		int awidth = 0;
		int aheight = 0;
		int vheight = 0;

		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			child.setLayoutDirection(rightToLeft ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
			int cvisibility = child.getVisibility();
			if ( cvisibility == GONE)
				continue;
			FixedColumnLayoutParams cparams = (FixedColumnLayoutParams)child.getLayoutParams();
			int cwidth = 0;

			boolean fixed = cparams.isFixed();

			int widthSpec;
			if( fixed)
				widthSpec = matchParentSpecW;
			else if( cparams.width >  0)
				widthSpec = MeasureSpec.makeMeasureSpec( cparams.width, MeasureSpec.EXACTLY);
			else if( cparams.width ==  LayoutParams.MATCH_PARENT)
				widthSpec = matchWidth;
			else
				widthSpec = matchParentSpecW;

			int heightSpec;
			if( cparams.height > 0)
				heightSpec = MeasureSpec.makeMeasureSpec( cparams.height,MeasureSpec.EXACTLY);
			else heightSpec = matchParentSpecH;

			child.measure( widthSpec, heightSpec);
			// Child widths include margins, matching getHorizontalScrollRange.
			cwidth = child.getMeasuredWidth() + cparams.leftMargin + cparams.rightMargin;
			int cheight = child.getMeasuredHeight() + cparams.topMargin + cparams.bottomMargin; 
			if ( fixed)
				fwidth = Math.max( cwidth, fwidth);
			else	
			{
				if ( fixedView == null)
					fixedView = child;
				else if ( cparams.isPrimary())
					fixedView = child;
				awidth = Math.max( cwidth, awidth); 
			}
			// Same row grouping as onLayout: aheight collects the tallest child until a non-fixed
			// child ends the row.
			aheight = Math.max( cheight, aheight); // inside a row
			if ( !fixed) { // row finished
				vheight += aheight; // vertical offset for next row
				aheight = 0; // reset for next row measurements
			}
		}

		if( noFixedColumns)
			awidth = Math.max( awidth, minColumnWidth);
		else
			awidth = fwidth + fixedOffset;
		// resolveSize lets an EXACTLY or AT_MOST parent spec cap or override these totals.
		int width = resolveSize(awidth, widthMeasureSpec);
		int height = resolveSize( vheight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public static class FixedColumnLayoutParams extends MarginLayoutParams
	{
		public FixedColumnLayoutParams( Context context, AttributeSet attrs)
		{
			super( context, attrs);
		}

		public FixedColumnLayoutParams( LayoutParams source)
		{
			super( source);
		}
		
		/**
		 * Picks fixedView among non-fixed children in measure and layout.
		 */
		public boolean primary;
		public void setPrimary(boolean primary){
			this.primary = primary;
		}
		public boolean isPrimary(){
			return primary;
		}
		
		/**
		 * Fixed children are placed at fixedOffset, left out of scrolling, and define the measured
		 * width.
		 */
		public boolean fixed;
		public void setFixed( boolean fixed)  {
			this.fixed = fixed;
		}
		public boolean isFixed() {
			return fixed;
		}
	}
}
