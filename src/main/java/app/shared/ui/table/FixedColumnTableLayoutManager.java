/*
 * Lays out a RecyclerView as a table. Its rows share one horizontal offset and one fixed-width
 * leading part, while some rows (position 0 when the adapter has a header row, plus the adapter's
 * pending rows) are pinned at the top and the rest scroll vertically. Both onLayoutChildren and
 * scrollVerticallyBy end in fillTable, which scraps every child, lays out sticky rows and then
 * content rows from firstVisibleRow down, and closes gaps at the bottom and top. In snap mode,
 * horizontal drags move all scrollable rows through scrollRowsHorizontally, and drag that goes
 * past the widest row's edge builds up until the ScrollListener fires. firstVisibleRow,
 * pinnedHeight, stickyHeaderCount and headerRowCount are shared by layout, scrolling and the
 * scrollbar math.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import text.Timer2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.shared.ui.component.FlagListener;
import app.shared.util.BaseUIUtil;
import app.config.AppServices;
import app.compat.AndroidResources;
import res.DimenRes;
import control.Control;
import utils.MessageUtils;

public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager
{

	/**
	 * Fired in snap mode once leftover horizontal drag passes scrollThreshold. atEnd is true for
	 * positive excess in left-to-right layouts and for negative excess in right-to-left ones.
	 */
	public interface ScrollListener
	{
		void onHorizontalScroll( boolean atEnd) ;
	}


	
	/**
	 * Set only when the new adapter is a BaseFixedColumnTableRowAdapter. While it is null,
	 * updateStickyRows does nothing.
	 */
	public   BaseFixedColumnTableRowAdapter tableAdapter;
	/**
	 * Starts as the screen width, less minColumnWidth in the three-argument constructor. It is the
	 * span of screen-width rows and the anchor for right-to-left placement.
	 */
	public   int contentWidth;
	/**
	 * Makes layoutRow measure every row on the next fill. Set by resetLayoutState and cleared near
	 * the end of fillTable.
	 */
	public	  boolean needsMeasure;
	/**
	 * Width of the fixed leading columns. 0 means unknown, and the next row or sticky row that
	 * reports a nonzero fixed width fills it in.
	 */
	public   int fixedWidth;

	/**
	 * Set on state restore and consumed at the end of fillTable, which calls alignHorizontally and
	 * clears it.
	 */
	public   boolean needsHorizontalAlign;


	/**
	 * Adapter position of the first non-sticky row placed below the pinned band. onAdapterChanged
	 * sets it to 1 when the adapter has a header row.
	 */
	public   int firstVisibleRow = 0;
	public   int lastVisibleRow = 0;
	/**
	 * Shared horizontal shift of scrollable rows. scrollRowsHorizontally subtracts each dx, so a
	 * left-to-right scroll toward the end makes it negative; updateRowScrollState treats positive
	 * values as scrolled in right-to-left layouts.
	 */
	public   int horizontalOffset = 0;
	/**
	 * Total height of the sticky rows drawn at the top, recomputed by every fillTable. Rows whose
	 * bottom does not pass this line are skipped by findTopVisibleChild.
	 */
	public   int pinnedHeight = 0;
	/**
	 * Sum of drag the widest row could not absorb in snap mode. Reset when a scroll is fully
	 * absorbed or when the listener fires.
	 */
	public   int horizontalDragAccum = 0;
	public   boolean scrollToRowPending = false;

	/**
	 * Passed to fillTable as its scrolling flag from onLayoutChildren. When true, every content
	 * row and sticky row is re-measured, and sticky rows are laid out again.
	 */
	public   boolean recycleOnLayout = true;
	/**
	 * Created once after the first fill in onLayoutChildren, then handed to ScrollOffsetCalculator
	 * for the vertical scrollbar.
	 */
	public   OrientationHelper orientationHelper;
	public   boolean hasHeaderRow;
	public   boolean snapScrollEnabled = false;
	public   boolean verticalScrollEnabled = false;
	/**
	 * Number of sticky rows at or above firstVisibleRow in the last fill. Sticky rows are added
	 * after content rows, so offsetRows can skip this many trailing children.
	 */
	public   int stickyHeaderCount = 0;
	/**
	 * Null during a full layout, and true or false only after scrollVerticallyBy runs. A null
	 * value lets fillTable step past a sticky first row and shift content when the pinned band
	 * changes height.
	 */
	public     Boolean scrollDirectionDown = null;
	/**
	 * Count of sticky positions that run consecutively from 0, such as 2 for sticky positions
	 * [0,1,5]. firstVisibleRow never moves above this.
	 */
	public   int headerRowCount = 0;
	/**
	 * Resolved from the layout direction the first time it is needed, then cached.
	 */
	public   Boolean isRtl;
	/**
	 * Set by updateStickyRows when the sticky count above the first row did not grow. It stops the
	 * first pinned-height shift in the next fillTable, which then clears it.
	 */
	public   boolean rowsRemovedPending = false;

	/**
	 * A third of the smaller screen dimension, for example 356.4 px on a 1080 px wide screen.
	 * Leftover snap drag beyond this fires the listener.
	 */
	public static final float scrollThreshold = (float)(BaseUIUtil.getMinScreenDimension( AppServices.getInstance().getContext() ) * 0.33);
	public static final int borderWidth = (int) AndroidResources.getDimension( DimenRes.tableBorderWidth );
	/**
	 * Three density-independent pixels in pixels, for example 6 at density 2. An offset beyond
	 * this marks rows as scrolled.
	 */
	public static final int edgeThreshold = (int)( BaseUIUtil.getDensity() * 3f );
	public ScrollListener scrollListener;
	/**
	 * Untyped list of Integer positions, rebuilt by updateStickyRows. It holds the header position
	 * first, then the adapter's pending rows.
	 */
	public List stickyRowPositions =new ArrayList(  );
	/**
	 * When non-null, each fillTable starts it, then logs the value from stop() divided by
	 * 1,000,000 as milliseconds.
	 */
	public static Timer2 fillTimer ;
	/**
	 * Upper bound on how far rows move in one scrollVerticallyBy call, in either direction.
	 */
	public final int maxScrollStep;

	/**
	 * Turns on the measurement cache and turns off auto-measure. contentWidth starts at the
	 * context's screen width.
	 */
	public FixedColumnTableLayoutManager(Context context, int maxScrollStep )
	{
		this.maxScrollStep = maxScrollStep;

		contentWidth = BaseUIUtil.getScreenWidth(context);

		setMeasurementCacheEnabled( true );
		setAutoMeasureEnabled(false);
	}
	
	/**
	 * Narrows contentWidth by minColumnWidth, for example 1080 minus 200 gives 880.
	 */
	public FixedColumnTableLayoutManager(Context context, int maxScrollStep, int minColumnWidth)
	{
		this(context,maxScrollStep);
		contentWidth-=minColumnWidth;
	}

	/** Whether the table's page is shown: the quotes pager turns it off when the page leaves, on when it is bound again. */
	public   boolean active = true;

	/**
	 * Turning the table back on requests a layout, because onLayoutChildren returned early while
	 * it was off.
	 */
	public void setActive( boolean active )
	{
		this.active = active;
		if( active )
			requestLayout();
	}

	/** Sets or drops a pending scroll to firstVisibleRow (the pager drops it after restoring the saved position). */
	public void setScrollPending( boolean pending )
	{
		scrollToRowPending = pending;
	}

	public void setVerticalScrollEnabled( boolean b )
	{
		verticalScrollEnabled =b;
	}

	/**
	 * Last laid-out row minus first visible row. For example, rows 3 through 10 give 7.
	 */
	public int getVisibleRowCount()
	{
		return lastVisibleRow-firstVisibleRow;
	}

	public int getFirstVisibleRow()
	{
		return firstVisibleRow;
	}
	public int getLastVisibleRow()
	{
		return lastVisibleRow;
	}

	/**
	 * Each added row takes the current horizontal offset, fixed offset and manager width. This
	 * makes rows re-added after a horizontal scroll line up with the rest. Screen-width rows get
	 * their layout width forced to contentWidth.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);

		if(child instanceof FixedColumnRowLayout)
		{
			FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) child;
			rowLayout.setScrollOffset(horizontalOffset);
			rowLayout.setFixedOffset(fixedWidth);
			rowLayout.setMinColumnWidth(getWidth());
		}

		if(child instanceof FixedColumnScreenWidthRowLayout)
		{
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			lp.width= contentWidth;


		}

	}


	@Override
	public boolean canScrollHorizontally(){
		return true;
	}

	@Override
	public boolean canScrollVertically(){
		return true;
	}

	/**
	 * Visible scrollable width, for example 1080 minus a fixed width of 300 gives 780.
	 */
	@Override
	public int computeHorizontalScrollExtent(RecyclerView.State state)
	{
		return getWidth()	- fixedWidth	;
	}

	/**
	 * Negated so that a left-to-right scroll toward the end, which makes horizontalOffset
	 * negative, reads as a positive offset.
	 */
	@Override
	public int computeHorizontalScrollOffset(RecyclerView.State state)
	{
		return -horizontalOffset;
	}

	/**
	 * Uses the widest visible child: its own horizontal scroll range if it is a
	 * FixedColumnRowLayout, otherwise its width. Returns 0 when there is no such child.
	 */
	@Override
	public int computeHorizontalScrollRange(RecyclerView.State state)
	{
		View rowWithLongestScrollableContent = findWidestVisibleChild();
		if(rowWithLongestScrollableContent!=null)
		{
			int scrollRange;
			if( rowWithLongestScrollableContent instanceof FixedColumnRowLayout)
			{
				scrollRange =((FixedColumnRowLayout)rowWithLongestScrollableContent).getHorizontalScrollRange();
		
			}
			else
			{
				scrollRange = rowWithLongestScrollableContent.getWidth(); 
			}
			return scrollRange;
		}
		else
		{
			return 0;
		}
	}



	@Override
	public int computeVerticalScrollExtent(RecyclerView.State state) {
		if(getChildCount() == 0)
		{
			return 0;
		}

		// Smooth mode estimates pixels from the visible rows' average height rather than counting
		// rows.
		return ScrollOffsetCalculator.computeExtent( state, orientationHelper, findTopVisibleChild(), findBottomVisibleChild(), this, true );
	}

	@Override
	public int computeVerticalScrollOffset(RecyclerView.State state) {
		if(getChildCount() == 0)
		{
			return 0;
		}

		// pinnedHeight is passed along so the sticky band shifts the estimate. reverseLayout is
		// always false here.
		return ScrollOffsetCalculator.computeOffset( state, orientationHelper, findTopVisibleChild(), findBottomVisibleChild(), this, true, false, pinnedHeight );
	}

	@Override
	public int computeVerticalScrollRange(RecyclerView.State state) {
		if(getChildCount() == 0)
		{
			return 0;
		}

		return ScrollOffsetCalculator.computeRange( state, orientationHelper, findTopVisibleChild(), findBottomVisibleChild(), this, true );
	}





	/**
	 * Fetches, adds and optionally measures row rowIndex, fills in fixedWidth if it is still
	 * unknown, places the row with its top at dy, and returns its bottom as the next row's dy.
	 * Rows are positioned with layoutDecorated only when doMeasure is true; otherwise the row
	 * keeps the bounds it already had.
	 */
	public final int layoutRow(RecyclerView.Recycler recycler, int rowIndex, int dy, boolean doMeasure, boolean isRtl )
	{
		View child;


		child = recycler.getViewForPosition(rowIndex);
		addView(child);

		if(doMeasure ||needsMeasure )
		{
			measureChildWithMargins(child, 0, 0);
		}


		updateRowScrollState( child,isRtl );

	

		if(fixedWidth==0)
		{
			int calculatedFixedWidth = 0;

			int itemViewType = getItemViewType(child);

			// View types 1 and 2 leave calculatedFixedWidth at 0, so fixedWidth stays unknown for
			// a later row.
			if(   itemViewType==1 ||  itemViewType == 2 )
			{
				// skip items on which we cannot deduce the column widths, for example separator which does not know how many columns are in the row
			}
			else if(child instanceof FixedColumnRowLayout)
			{
				calculatedFixedWidth = ((FixedColumnRowLayout)child).getFixedWidth();
			}

			if(calculatedFixedWidth!=0)
			{
				fixedWidth	= calculatedFixedWidth	;
			}
		}

		int left;
		int width;
		int hPlacement=0;

		// Screen-width rows ignore horizontalOffset and span exactly contentWidth. A
		// FixedColumnRowLayout without fixed children counts as one too.
		boolean isScreenWidthRow = ( child instanceof FixedColumnScreenWidthRowLayout) || ( child instanceof FixedColumnRowLayout) && ((FixedColumnRowLayout) child).hasNoFixedChildren();
		// In right-to-left layouts the row's right edge sits at contentWidth plus the offset. For
		// example, contentWidth 1080, offset 200 and measured width 1500 give hPlacement 1280,
		// left -220 and right 1280.
		if(isRtl)
		{
			hPlacement = contentWidth;
			if(!isScreenWidthRow) hPlacement+= horizontalOffset	;
			left	= hPlacement-(isScreenWidthRow ? contentWidth : Math.max(getDecoratedMeasuredWidth(child),hPlacement) );
			width	= hPlacement;


		}
		else
		{
			// In left-to-right layouts the left edge is the offset, and the right edge is at least
			// contentWidth. For example, offset -200 and measured width 1500 give left -200 and
			// right 1300.
			if(!isScreenWidthRow) hPlacement= horizontalOffset;
			left	= hPlacement;
			width = hPlacement+(isScreenWidthRow ? contentWidth : Math.max(getDecoratedMeasuredWidth(child), contentWidth - left));
		}

		int top = dy;
		int bottom = top + getDecoratedMeasuredHeight(child);

		// If the first visible row is given a dy below the pinned band, the row ends at dy instead
		// of starting there. For example, dy 150, pinnedHeight 100 and height 80 give top 70 and
		// bottom 150. fillTable uses this to insert the row above an existing top row.
		if( rowIndex == firstVisibleRow && dy > pinnedHeight )
		{
			top = dy-(bottom-top);
			bottom = top+getDecoratedMeasuredHeight(child);

		}

		if( doMeasure )
		{
			layoutDecorated(child, left, top, width, bottom);
		}


		return bottom;
	}

	public void setRecycleOnLayout(boolean recycle)
	{
		recycleOnLayout = recycle;
	}

	public final void fillTable(RecyclerView.Recycler recycler, boolean scrolling)
	{
		if(isRtl==null) isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;


		if(fillTimer!=null) fillTimer.start();

		int dy;

		// Records the old top and bottom rows and the old top y before scrapping. Rows from
		// topPosition+1 through bottomPosition are then reused without measuring. With no
		// children, topPosition is MAX_VALUE, so every row gets measured.
		View topView = findTopVisibleChild();
		View bottomView = findBottomVisibleChild();

		int topPosition;
		int bottomPosition;

		if(topView!=null)
		{
			topPosition = getPosition(topView);
		}
		else
		{
			topPosition = Integer.MAX_VALUE;
		}
		if(bottomView!=null)
		{
			bottomPosition = getPosition(bottomView);
		}
		else
		{
			bottomPosition = 0;
		}


		if(topView!=null)
		{
			dy = getDecoratedTop(topView);
		}
		else
		{
			dy = 0;
		}

		// Every child goes to scrap. The rows below are fetched back from it or rebound.
		detachAndScrapAttachedViews(recycler);

		int bottomAdjustment =0;
		int stickyHeadersBottomLimit =0;

		// Sticky rows are fetched first so their combined height is known before content rows are
		// placed. A position the adapter no longer has logs the error, requests another layout and
		// abandons this fill.
		List stickyRows = getStickyRowsUpTo( firstVisibleRow);
		stickyHeaderCount = stickyRows.size();

		//add any sticky headers
		View child;
		List stickyRowViews = new ArrayList(  );

		boolean fixedWidthFromStickyRow = false;
		
		for ( Object stickyPosition : stickyRows )
		{
			try
			{
				child = recycler.getViewForPosition( (int) stickyPosition );
			}
			catch (IndexOutOfBoundsException e)
			{
				MessageUtils.logError( e.getMessage() );

				requestLayout();
				return;
			}


			if( scrolling )
			{
				// A sticky FixedColumnRowLayout that reports no fixed width is given the table's
				// fixedWidth as its offset before it is measured.
				if( child instanceof FixedColumnRowLayout && fixedWidth > 0)
				{
					FixedColumnRowLayout vg = (FixedColumnRowLayout) child;
					if(vg.getFixedWidth()==0)
					{
						((FixedColumnRowLayout)child).setFixedOffset( fixedWidth );
					}
				}

				measureChildWithMargins(child, 0, 0);
			}

			stickyHeadersBottomLimit+= getDecoratedMeasuredHeight(child);

			// The first sticky FixedColumnRowLayout supplies fixedWidth, minus borderWidth. The
			// flag makes each sticky row be measured again with measure(0,0) when it is added
			// later.
			if(fixedWidth==0 && child instanceof FixedColumnRowLayout)
			{
				fixedWidth = ((FixedColumnRowLayout)child).getFixedWidth()-borderWidth;
				fixedWidthFromStickyRow = true;

			}

			stickyRowViews.add( child );
		}

		// During a full layout, a change in the sticky band's height shifts content by the
		// difference. For example, a band that grows from 100 to 160 moves rows down by 60.
		if(scrollDirectionDown==null  )
		{
			if( !hasHeaderRow && stickyHeadersBottomLimit!=pinnedHeight && !rowsRemovedPending )
			{
				bottomAdjustment = stickyHeadersBottomLimit- pinnedHeight;

			}
			else if( pinnedHeight != 0 && pinnedHeight != stickyHeadersBottomLimit )
			{
				bottomAdjustment = stickyHeadersBottomLimit- pinnedHeight;

			}
		}

		// pinnedHeight now holds the new band height, which findTopVisibleChild and later fills
		// compare against.
		rowsRemovedPending= false;
		pinnedHeight = stickyHeadersBottomLimit;

		// without a previously visible row, rows start below the sticky headers
		if(topView!=null )
		{
			dy += bottomAdjustment ;
		}
		else
		{
			dy = stickyHeadersBottomLimit;
		}

		int height = getHeight();
		int itemCount = getItemCount();

		int lastAdded = lastVisibleRow;
		// getStickyRowsUpTo only returns positions up to firstVisibleRow. So if the first row is
		// itself sticky, this moves it to the next position, since the sticky copy is drawn in the
		// band.
		if(scrollDirectionDown==null )
		{
			while( stickyRows.contains( firstVisibleRow))
			{
				firstVisibleRow++;
			}
		}

		// If removals left firstVisibleRow past the end, it moves to the last item, provided there
		// are more items than sticky rows. Logging here happens only when Control.isGlobalPaused()
		// is true.
		if(firstVisibleRow>=itemCount)
		{
			// all visible rows may have been removed
			boolean debugLog = Control.isGlobalPaused();
			if(debugLog) MessageUtils.logError( " all visible rows removed at once: m_firstVisibleRow="+firstVisibleRow+"; itemCount="+itemCount);

			if(itemCount>stickyRows.size())
			{
				firstVisibleRow=itemCount-1;

				if(debugLog)	MessageUtils.logError( "  make at least one last row visible on the screen: set m_firstVisibleRow to "+firstVisibleRow);
			}

		}

		int row = firstVisibleRow;
		// Lays rows downward until dy reaches the height or the items run out. An out-of-range
		// position resets firstVisibleRow to 0, requests a new layout and stops.
		while( dy < height && row < itemCount)
		{
			boolean doMeasure = scrolling || row - 1 >= bottomPosition || row <= topPosition;

			try
			{
				lastAdded = row;
				dy = layoutRow(recycler, row, dy, doMeasure, isRtl	);
				row++;
			}
			catch (IndexOutOfBoundsException e)
			{
				MessageUtils.logErrorWithCause("FixedColumnTableLayoutManager.fillTable IndexOutOfBoundsException:" +  e.getMessage(),e);
				firstVisibleRow=0;
				requestLayout();
				return;
			}
		}

		if(lastAdded!=lastVisibleRow)
		{

			lastVisibleRow = lastAdded;
		}


		// If the final item ends above the bottom edge, all rows shift down by the gap, for
		// example 1000 minus 850 gives 150. This happens only when non-sticky rows lie scrolled
		// off above; the loop below then fills the space opened at the top.
		if(findBottomVisibleChild()!=null  )
		{
			int lastBottom = getDecoratedBottom(findBottomVisibleChild());


			int lastPos = getPosition(findBottomVisibleChild());
			if(lastBottom<height && lastPos >= (itemCount-1) )
			{
				//move all rows down to bottom of the recycler to fill the empty space
				boolean debugLog = Control.isGlobalPaused();
				if( debugLog && firstVisibleRow > 0  )
				{
					MessageUtils.logError( " bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom" );
					MessageUtils.logError( "  lastBottom="+lastBottom+"; height="+height+"; m_firstVisibleRow="+firstVisibleRow+"; m_stickyHeadersOnScreen="+stickyHeaderCount );
				}


				if( firstVisibleRow > stickyHeaderCount)
				{
					int dy2 = -lastBottom+height;
					if(debugLog)  MessageUtils.logError( "   move all rows down: dy="+dy2 );


					if(!isScrollLocked()) offsetRows( dy2,false );
				}
			}
		}

		scrollToRowPending=false;

		//insert row at top if needed
		topView = findTopVisibleChild();
		// While the top content row starts below the band, lays out the previous row ending at
		// that top, stopping at headerRowCount. The newly added row is the last child, because
		// sticky rows are not yet added back.
		while( topView!=null && getDecoratedTop(topView) > pinnedHeight)
		{
			if( firstVisibleRow <=  headerRowCount) break;
			firstVisibleRow--;

			layoutRow(recycler, firstVisibleRow, getDecoratedTop(topView), true, isRtl	);


			topView = getChildAt( getChildCount()-1 );
		}

		// If a gap still remains above and no rows are left to insert, all rows move up so the top
		// row touches the band.
		if(topView!=null)
		{
			if(getDecoratedTop(topView) > pinnedHeight  && firstVisibleRow <= headerRowCount  )
			{
				offsetRows(-getDecoratedTop(topView)+pinnedHeight,false);

			}
		}

		// Sticky rows are added after content rows so they are the last children, drawn above the
		// content and skipped by offsetRows(dy, true). When scrolling, they are stacked from y 0.
		int addSide=0;
		for ( Iterator iterator = stickyRowViews.iterator(); iterator.hasNext(); )
		{
			child = (View) iterator.next();

			addView( child );

			updateRowScrollState( child,isRtl );

			if( fixedWidthFromStickyRow )
			{
				child.measure( 0,0 );
			}
		
			if( scrolling )
			{

				int scrollLeft;
				int scrollRight;

				boolean isScreenWidthRow = child instanceof FixedColumnScreenWidthRowLayout || child instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) child).hasNoFixedChildren();
				int childWidth =  isScreenWidthRow ? contentWidth : getDecoratedMeasuredWidth( child );
				if(isRtl)
				{
					int hPlacement;
					if(isScreenWidthRow) hPlacement = contentWidth;
					else hPlacement= contentWidth+horizontalOffset;

					scrollLeft	= hPlacement-childWidth;
					scrollRight	= hPlacement;
				}
				else
				{
					int hPlacement;
					if(isScreenWidthRow) hPlacement=0;
					else hPlacement= horizontalOffset;

					scrollLeft	= hPlacement;
					scrollRight	= hPlacement+	childWidth	;
				}
				int scrollBottom = addSide+getDecoratedMeasuredHeight( child );
				layoutDecorated( child,scrollLeft, addSide, scrollRight, scrollBottom  );

				addSide = scrollBottom;
			}
		}

		needsMeasure=false;
	
		if(needsHorizontalAlign)
		{
			alignHorizontally(isRtl);
		}

		// Scrap views not reused by this fill are recycled. The loop walks backward because
		// recycling removes entries from the scrap list.
		List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
		if( !scrapList.isEmpty() )
		{
			for ( int i = scrapList.size()-1; i >= 0; i-- )
			{
				RecyclerView.ViewHolder holder = scrapList.get( i );
				recycler.recycleView( holder.itemView );
			}
		}

		if(fillTimer!=null)
		{
			long l = fillTimer.stop();
			MessageUtils.logError( "fill in "+l/1000000 +"ms");
		}

	}

	/**
	 * Among children whose bottom passes pinnedHeight, picks the smallest top, and on equal tops
	 * the larger bottom. For example, a sticky row spanning 0 to 100 with pinnedHeight 100 is
	 * excluded.
	 */
	public final View findTopVisibleChild()
	{
		int numChildren = getChildCount();
		View closestTopChild = null;

		for( int i = 0; i < numChildren; i ++ )
		{
			View child = getChildAt( i );

			if( child.getBottom() > pinnedHeight )
			{
				if( closestTopChild == null
					|| closestTopChild.getTop() > child.getTop()
					|| closestTopChild.getTop() == child.getTop() && closestTopChild.getBottom() < child.getBottom() )
				{
					closestTopChild = child;
				}

			}
		}

		return closestTopChild;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams()
	{
		return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}



	/**
	 * Among children starting above the bottom edge, picks the one with the greatest bottom.
	 */
	public final View findBottomVisibleChild()
	{
		int height = getHeight();
		int numChildren = getChildCount();
		View closestBottomChild = null;

		for( int i = numChildren-1; i >=0; i-- )
		{
			View child = getChildAt( i );

			if( child.getTop() < height )
			{
				if( closestBottomChild == null || closestBottomChild.getBottom() < child.getBottom() )
				{
					closestBottomChild = child;
				}

			}

		}

		return closestBottomChild;
	}

	public final View findWidestVisibleChild()
	{

		int childrenCount = getChildCount();
		// With a header row, the last child is returned. After fillTable that is the last sticky
		// row added; otherwise the widest non-GONE child is returned.
		if(hasHeaderRow)
		{
			return getChildAt( childrenCount-1 );
		}

		View widestChild=null;
		int widestWidth=0;


		for( int i = 0; i < childrenCount; i ++ )
		{
			View child = getChildAt( i );

			if(child.getVisibility() == View.GONE	)
			{
				continue;
			}

			int width = child.getWidth();

			if( width > widestWidth )
			{
				widestChild = child;
				widestWidth = width;
			}


		}

		return widestChild;
	}

	

	public void setSnapScrollEnabled( boolean b )
	{
		snapScrollEnabled=b;
	}

	public boolean isScrollLocked(){
		return false;
	}


	public final void notifyScrollListener( boolean atEnd)
	{
		if(scrollListener!=null)
		{
			scrollListener.onHorizontalScroll( atEnd );
		}

	}

	/**
	 * When ignoreStickyHeaders is true, the last stickyHeaderCount children, which are the sticky
	 * rows, stay in place.
	 */
	public final void offsetRows(int dy, boolean ignoreStickyHeaders)
	{
		int stickyCount=ignoreStickyHeaders ? stickyHeaderCount:0;

		for ( int i = getChildCount()-1-stickyCount; i >=0; i-- )
		{
			View child = getChildAt( i );

			child.offsetTopAndBottom( dy );
		}
	}


	@Override
	public void onAdapterChanged( RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter )
	{
		// Clears all rows, then reads the header flag from the new adapter. Without a header row,
		// fixedWidth comes from the adapter's total column width. Ends by rebuilding the sticky
		// list.
		removeAllViews();

		if(newAdapter instanceof BaseFixedColumnTableRowAdapter)
		{
			tableAdapter = (BaseFixedColumnTableRowAdapter) newAdapter;

			hasHeaderRow = tableAdapter.hasHeaderRow();
			if(!hasHeaderRow)
			{
				fixedWidth = tableAdapter.totalColumnWidth(tableAdapter.getTableModel());
			}
			stickyHeaderCount=0;
			if(hasHeaderRow) firstVisibleRow =1;

		}

		updateStickyRows();

	}



	@Override
	public void onLayoutChildren( RecyclerView.Recycler recycler, RecyclerView.State state )
	{
		// A page swiped out of view (inactive) lays out nothing until it is shown again.
		if( !active )
			return;
		// Marks a full layout, so fillTable may step past sticky rows and shift content for a
		// changed band height.
		scrollDirectionDown = null;

		fillTable( recycler, recycleOnLayout);

		if( orientationHelper == null )
		{
			orientationHelper = OrientationHelper.createOrientationHelper( this, OrientationHelper.VERTICAL );
		}


	}

	@Override
	public void onRestoreInstanceState( Parcelable state )
	{
		if(state instanceof Bundle)
		{
			Bundle b = (Bundle) state;
			// Restores the row and offset saved under the same keys. The align flag then makes the
			// next fill pull the offset back if it overshoots the content.
			firstVisibleRow = b.getInt( "first_visible_row" );
			horizontalOffset = b.getInt( "horizontal_offset" );
			needsHorizontalAlign=true;
			requestLayout();

		}


	}

	@Override
	public Parcelable onSaveInstanceState()
	{

		Bundle b = new Bundle();
		b.putInt( "first_visible_row",firstVisibleRow );
		b.putInt( "horizontal_offset",horizontalOffset );
		return b;
	}



	/**
	 * Moves firstVisibleRow up by the number of removed rows lying strictly above it. For example,
	 * first 10, start 8 and count 5 give end 12 and 3 visible rows removed, so 2 were above and
	 * first becomes 8.
	 */
	public void onItemsRemoved( int start, int removedCount )
	{

		if(start<firstVisibleRow)
		{
			int end = start+removedCount-1;

			int removedAbove;

			if(end>=firstVisibleRow)
			{
				int visibleRemoved = end-firstVisibleRow+1;
				removedAbove= (removedCount - visibleRemoved);
			}
			else
			{
				removedAbove=removedCount;
			}


			firstVisibleRow = Math.max( firstVisibleRow- removedAbove, 0 );


		}
	}

	public void resetLayoutState( boolean scrollHorizontally )
	{
		// Forces re-measuring and makes the next row that reports a nonzero width set fixedWidth
		// again. The horizontal offset is kept unless scrollHorizontally is true.
		needsMeasure=true;

		fixedWidth = 0;

		if(scrollHorizontally)
		{
			horizontalOffset =0;
		}
	}

	/**
	 * Takes the top content row's position; if it is sticky, steps in the current scroll
	 * direction. If that row starts below the band, the row before it becomes first. The result is
	 * clamped to headerRowCount.
	 */
	public final void updateFirstVisibleRow()
	{
		View view = findTopVisibleChild();
		if(view!=null)
		{
			int p = getPosition( view );

			List stickyRows = getStickyRowsUpTo( firstVisibleRow );

			while( stickyRows.contains( p ))
			{
				if( scrollDirectionDown == null)
				{
					break;
				}
				else if( scrollDirectionDown)
				{
					p++;
				}
				else
				{
					p--;
				}
			}


			if(view.getTop() > pinnedHeight  ) p--;

			firstVisibleRow = p < headerRowCount ? headerRowCount : p;

		}
	}



	/**
	 * Finds how far the scrollable content reaches: the largest right edge in left-to-right
	 * layouts, the smallest left edge in right-to-left ones. If the content ends short of the edge
	 * while scrolled, rows scroll back by the gap, but never past offset 0.
	 */
	public final void alignHorizontally(boolean isRtl)
	{
		int childCount = getChildCount();

		if(childCount>0)
		{
			int align;
			if( isRtl)
			{
				align = contentWidth+1;
			}
			else
			{
				align=-1;
			}

			for ( int i = 0; i<childCount; i++ )
			{
				View child = getChildAt( i );

				int end;
				if(child instanceof FixedColumnRowLayout)
				{
					end = ((FixedColumnRowLayout) child).getScrollableEnd();

					// A FixedColumnRowLayout's scrollable end is made absolute by adding the row's
					// left. In right-to-left layouts, an end of 0 becomes MAX_VALUE so it cannot
					// win the min.
					if(!isRtl && end>0) end+= child.getLeft();
					if(isRtl && end==0) end = Integer.MAX_VALUE;
				}
				else
				{
					end = isRtl ? child.getLeft() : child.getRight();
				}

				if(isRtl)
				{
					align = Math.min(align, end);
				}
				else
				{
					align = Math.max(align, end);
				}
			}

			if(isRtl &&  align< contentWidth || !isRtl &&  align>0)
			{
				int width = getWidth();
				if(isRtl)
				{
					// For example, align 150 and offset 200 scroll by 150, leaving an offset of
					// 50.
					if(align>0 && horizontalOffset >0) 	scrollRowsHorizontally( Math.min( align,horizontalOffset ) );
				}
				else
				{
					// For example, width 1080 and a content end of 900 leave a 180 gap; with
					// offset -300, rows scroll by -180, leaving -120.
					align = width-align;

					if(align>0&& horizontalOffset <0 ) scrollRowsHorizontally( -Math.min(align,-horizontalOffset) );
				}
			}
		}

		needsHorizontalAlign = false;
	}


	/**
	 * With snap mode off, nothing moves and dx is reported as consumed. With snap mode on,
	 * scrolling is bounded by the widest visible row's edges, and the excess feeds
	 * horizontalDragAccum.
	 */
	@Override
	public int scrollHorizontallyBy( int dx, RecyclerView.Recycler recycler, RecyclerView.State state )
	{
		if(isRtl==null) isRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

		int width = getWidth();
		
		if(snapScrollEnabled)
		{

			View targetRow=findWidestVisibleChild();

			int scrollX=0;
			if(targetRow!=null)
			{
				int left;
				int right;

				// Toward the start, the scroll stops when the row's left edge reaches 0. For
				// example, left -100 and dx -150 give scrollX -100.
				if(dx<0)
				{
					left = getDecoratedLeft(targetRow);
					scrollX= left- Math.min( left-dx, 0);

				}
				else
				{
					// Toward the end, the scroll stops when the row's right edge reaches the
					// width. For example, right 1200, dx 200 and width 1080 give scrollX 120.
					right = getDecoratedRight(targetRow);
					scrollX= right- Math.max( right-dx, width);
				}
			}

			scrollRowsHorizontally(scrollX);

			for ( int i = getChildCount()-1; i >=0; i-- )
			{
				View child = getChildAt( i );

				updateRowScrollState( child,isRtl );
			}

			// In the example above, 200 minus 120 adds 80 of excess drag.
			if( scrollX!=dx )
			{
				horizontalDragAccum += dx-scrollX;
			}
			else
			{
				horizontalDragAccum =0;
			}

			Boolean changeView=null;
			if(isRtl)
			{
				if( horizontalDragAccum > scrollThreshold )
				{
					changeView=false;
				}
				else if(horizontalDragAccum<-scrollThreshold)
				{
					changeView=true;
				}

			}
			else
			{
				if(horizontalDragAccum>scrollThreshold)
				{
					changeView=true;
				}
				else if(horizontalDragAccum<-scrollThreshold)
				{
					changeView=false;
				}
			}

			// When the threshold is crossed and the RecyclerView is not settling, snap is turned
			// off and 0 is returned. A posted task then stops the scroll, notifies the listener
			// and turns snap back on.
			if(changeView!=null )
			{

				horizontalDragAccum=0;



				final View childAt = getChildAt( 0 );
				if(childAt!=null)
				{
					// Rows' parent is the RecyclerView itself, which is cast to
					// OneWayScrollPaceableRecyclerView.
					final OneWayScrollPaceableRecyclerView scrollView = (OneWayScrollPaceableRecyclerView) childAt.getParent();
					if(scrollView.getScrollState()!=RecyclerView.SCROLL_STATE_SETTLING)
					{
						snapScrollEnabled=false;

						final Boolean direction = changeView;
						scrollView.getHandler().post( new Runnable()
													  {

														  @Override
														  public void run()
														  {

															  scrollView.stopScroll();

															  notifyScrollListener( direction	);
															  snapScrollEnabled=true;
														  }
													  }  );



						return 0;
					}
				}
			}

			dx=scrollX;
		}



		return dx;
	}

	@Override
	public int scrollVerticallyBy( final int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

		if(!verticalScrollEnabled)
			return 0;

		int totalDy=0;


		if(dy>0)
		{
			scrollDirectionDown	=true;
			int visibleCount = getChildCount();
			int totalCount = getItemCount();

			// When the remaining rows already fit, scrolling down is limited to how far the bottom
			// row extends past the bottom edge. For example, bottom 1100, height 1000 and dy 300
			// give 100.
			if(firstVisibleRow+visibleCount-stickyHeaderCount >= totalCount)
			{
				View bottomView = findBottomVisibleChild();

				if(bottomView!=null)
				{
					int bottomStart = bottomView.getBottom() - getHeight();
					if(bottomStart>0)
					{
						totalDy=Math.min( bottomStart,dy);

					}
				}
			}
			else
			{
				totalDy=dy;
			}
		}
		else
		{
			scrollDirectionDown	=false;

			// At the top rows, scrolling up is limited to the gap between the top row and the
			// band. For example, top 40, pinnedHeight 100 and dy -200 give -60.
			if(firstVisibleRow <= headerRowCount )
			{
				View topView = findTopVisibleChild();
				if(topView!=null)
				{
					totalDy = Math.max( topView.getTop() - pinnedHeight, dy	 );
				}
			}
			else
			{
				totalDy=dy;
			}
		}

		// rows move by at most maxScrollStep per call
		int step = totalDy;
		// For example, maxScrollStep 50 and totalDy 120 move rows by 50, while the method still
		// returns totalDy.
		if(step > maxScrollStep )
		{
			step = maxScrollStep;
		}
		else if(step < -maxScrollStep )
		{
			step = -maxScrollStep;
		}

		if( step != 0 )
		{
			offsetRows( -step, true );

			updateFirstVisibleRow();

			// Sticky rows are re-measured and laid out only when the number of sticky rows above
			// the new first row differs from the last fill.
			fillTable( recycler, getStickyRowsUpTo( firstVisibleRow).size()!=stickyHeaderCount);
		}

		return totalDy;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
									   int position) {
		RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return scrollVectorForPosition(  targetPosition);
			}
		};
		// Shifts the position by headerRowCount. For example, position 5 with one header row
		// targets 6.
		smoothScroller.setTargetPosition(position+headerRowCount);
		startSmoothScroll(smoothScroller);
	}

	/**
	 * Points up when the target lies before firstVisibleRow and down otherwise. Returns null when
	 * there are no children.
	 */
	private PointF scrollVectorForPosition(int targetPosition) {
		if (getChildCount() == 0) {
			return null;
		}
		final int firstChildPosition = firstVisibleRow ;
		final int direction = targetPosition < firstChildPosition ? -1 : 1;
		return new PointF(0, direction);
	}

	public void resetHorizontalDrag()
	{
		horizontalDragAccum=0;
	}

	/**
	 * Shifts every row except screen-width rows and FixedColumnRowLayouts without fixed children.
	 * FixedColumnRowLayouts also shift their scrollable content. horizontalOffset is updated so
	 * that rows added later by addView match.
	 */
	public final void scrollRowsHorizontally( int dx	)
	{
		for ( int i = getChildCount()-1; i >=0; i-- )
		{
			View child = getChildAt( i );

			if(!(child instanceof FixedColumnScreenWidthRowLayout))
			{
				boolean offsetLeft = true;
				if(child instanceof FixedColumnRowLayout)
				{
					FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) child;

					offsetLeft = !rowLayout.hasNoFixedChildren();
					if(offsetLeft) rowLayout.offsetScrollable(dx);
				}

				if(offsetLeft)child.offsetLeftAndRight(-dx);
			}

		}


		horizontalOffset-=dx;
	}

	public void scrollToRow(int i)
	{

		// Positions at or past the item count, or below 0, are ignored. Otherwise the new first
		// row takes effect on the requested layout.
		if(i<getItemCount())
		{
			if(i<0) return;

			firstVisibleRow = i;
			scrollToRowPending=true;
			requestLayout();

		}
	}

	public void setScrollListener(ScrollListener l)
	{
		scrollListener = l;
	}

	/**
	 * Returns sticky positions at or below startRow, in list order. For example, [0,4,9] with
	 * startRow 5 gives [0,4].
	 */
	public final List getStickyRowsUpTo( int startRow)
	{
		List l = new ArrayList(  );
		for ( Iterator it = stickyRowPositions.iterator(); it.hasNext(); )
		{
			Integer i = (Integer) it.next();
			if(i<=startRow)
			{
				l.add( i );
			}
		}


		return l;
	}




	/**
	 * Estimates vertical scrollbar values by assuming every row has the average height of the rows
	 * between the two given children. Each method returns 0 when there are no children or items,
	 * or either child is null.
	 */
	public static abstract class ScrollOffsetCalculator {

		public static int computeExtent( RecyclerView.State state, OrientationHelper orientationHelper, View firstVisibleChild
								, View lastVisibleChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled) {
			if (lm.getChildCount() != 0 && state.getItemCount() != 0 && firstVisibleChild != null && lastVisibleChild != null) {
				if (!smoothScrollbarEnabled) {
					return Math.abs( lm.getPosition( firstVisibleChild) - lm.getPosition( lastVisibleChild ) ) + 1;
				} else {
					// Pixel span from the first child's start to the last child's end, capped at
					// the helper's total space.
					int extend = orientationHelper.getDecoratedEnd( lastVisibleChild ) - orientationHelper.getDecoratedStart( firstVisibleChild );
					return Math.min( orientationHelper.getTotalSpace(), extend );
				}
			} else {
				return 0;
			}
		}

		public static int computeOffset( RecyclerView.State state, OrientationHelper orientationHelper, View firstVisibleChild
								, View lastVisibleChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled, boolean reverseLayout, int pinnedHeight) {
			if (lm.getChildCount() != 0 && state.getItemCount() != 0 && firstVisibleChild != null && lastVisibleChild != null) {
				int minPosition = Math.min( lm.getPosition( firstVisibleChild ), lm.getPosition( lastVisibleChild ) );
				int maxPosition = Math.max( lm.getPosition( firstVisibleChild ), lm.getPosition( lastVisibleChild ) );
				// With a pinned band, one fewer row counts as above. For example, first position
				// 10 and rows 50 to 1050 over 10 positions average 100, so with no padding, 9
				// times 100 plus (100 minus 50) gives 950.
				int itemsBefore = reverseLayout ? Math.max( 0, state.getItemCount() - maxPosition - 1 ) : Math.max( 0, minPosition );
				if( pinnedHeight>0)
				{
					itemsBefore--;
				}

				if (!smoothScrollbarEnabled) {
					return itemsBefore;
				} else {
					int start = orientationHelper.getDecoratedStart( firstVisibleChild );
					int childSize = Math.abs( orientationHelper.getDecoratedEnd( lastVisibleChild ) - start );
					int visibleCount = Math.abs( lm.getPosition( firstVisibleChild ) - lm.getPosition( lastVisibleChild ) ) + 1;
					float avgSizePerRow = (float)childSize / visibleCount;
					return Math.round( itemsBefore * avgSizePerRow + (orientationHelper.getStartAfterPadding()+pinnedHeight	 - start ) );
				}
			} else {
				return 0;
			}
		}

		public static int computeRange(RecyclerView.State state, OrientationHelper orientationHelper, View firstVisibleChild, View lastVisibleChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled) {
			int itemCount = state.getItemCount();
			if (lm.getChildCount() != 0 && itemCount != 0 && firstVisibleChild != null && lastVisibleChild != null) {
				if (!smoothScrollbarEnabled) {
					return itemCount;
				} else {
					int extend = orientationHelper.getDecoratedEnd( lastVisibleChild ) - orientationHelper.getDecoratedStart( firstVisibleChild );
					int itemsBefore = Math.abs( lm.getPosition( firstVisibleChild ) - lm.getPosition( lastVisibleChild ) ) + 1;
					float avgSizePerRow = (float)extend / (float)itemsBefore;
					// For example, 200 items averaging 100 pixels give 20000.
					return (int)((float)itemCount * avgSizePerRow);
				}
			} else {
				return 0;
			}
		}
	}



	public void updateStickyRows()
	{
		if( tableAdapter == null)
		{
			return;
		}

		// Rebuilds the list: position 0 when there is a header row, then any pending rows from the
		// adapter.
		stickyRowPositions.clear();

		if(hasHeaderRow)
		{
			stickyRowPositions.add( 0 );
		}

		List pending = tableAdapter.getPendingRows();

		if(pending!=null) stickyRowPositions.addAll( pending );

		headerRowCount = 0;
		// Counts sticky positions running from 0 without a break, scanning no further than the
		// list size.
		for(int i = 0; i<stickyRowPositions.size();i++)
		{
			if(stickyRowPositions.contains( i))
			{
				headerRowCount++;
			}
			else
			{
				break;
			}
		}

		// Compares the new sticky count at or above firstVisibleRow with the last fill's count. A
		// drop moves the first row up by the same amount; for example, 3 becoming 2 moves row 20
		// to 19.
		int delta = getStickyRowsUpTo( firstVisibleRow).size()-stickyHeaderCount;
		if(delta<=0)
		{
			// sticky rows above the first visible row may have been removed

			firstVisibleRow+= delta;
			rowsRemovedPending =true;
		}

		requestLayout();
	}

	/**
	 * Tells FlagListener rows whether the table has scrolled past edgeThreshold from its start
	 * edge. For example, a threshold of 6 and an offset of -10 in left-to-right gives true.
	 */
	public final void updateRowScrollState( View child,boolean isRtl )
	{
		if(child instanceof FlagListener)
		{
			boolean scrolled = false;
			
			if(isRtl)
			{
				scrolled =horizontalOffset> edgeThreshold;
			}
			else
			{
				scrolled = horizontalOffset<-edgeThreshold;
			}
			
			((FlagListener)child).onStateChanged( scrolled );
		}
	}


}
