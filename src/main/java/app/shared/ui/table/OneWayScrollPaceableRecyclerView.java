/*
 * RecyclerView for a fixed-column table that locks each touch drag to one axis and slows adapter
 * rendering while the list moves. On touch down, the layout manager's vertical and snap scrolling
 * are switched off until the drag passes TOLERANCE. After that only the dominant axis is enabled,
 * and the horizontal one only if allowed. The adapter's pace period switches between m_scrollPace
 * while touched or scrolling and m_pace at rest, and a full refresh follows when scrolling goes
 * idle. Flings are scaled down, and optional render stats time draw, layout, measure and
 * invalidate.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;
import app.shared.ui.component.RenderStats;
import app.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import res.DimenRes;

public class OneWayScrollPaceableRecyclerView extends RecyclerView
{
    /**
     * Values of m_scrollDir: SPEC once the current drag has been classified, UNSPEC from touch
     * down until then.
     */
    private static final int SPEC = 0;
    private static final int UNSPEC = 1;
    /**
     * Pixels a touch must move on either axis before it counts as a drag.
     */
    private static final int TOLERANCE = AndroidResources.getDimensionPixels( DimenRes.SCROLL_TOLERANCE );
    /**
     * Flings keep 82% of their velocity; for example, 1000 px/s becomes 820.
     */
    private static final double FLING_SCALE = 0.82;

    private final OnScrollListener m_scrollListener = new OnScrollListener()
    {
        @Override
        public void onScrolled( RecyclerView recyclerView, int dx, int dy )
        {
        }

        @Override
        public void onScrollStateChanged( RecyclerView recyclerView, int newState )
        {
            // eventManipulation also reads this and restores the rest pace on touch up only when
            // the state is idle.
            m_scrollState = newState;
            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // Rest pace when idle, scroll pace while dragging or settling.
            long pace = idle ? m_pace : m_scrollPace;
            setPaceInAdapter( pace );
            if( idle )
            {
                // Scroll has stopped: Cause render for rows that were paced during scroll.
                Adapter adapter = m_adapter;
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Present only when RenderStats is enabled; m_countStat guards each use.
     */
    private final RenderStats m_stat = RenderStats.enabled ? new StatRecyclerView( Color.CYAN ) : null;
    private final boolean m_countStat = m_stat != null;
    private int m_scrollState;
    private int m_scrollDir = UNSPEC;
    private long m_pace = BaseFixedColumnTableRowAdapter.MAX_PACE;
    /**
     * Defaults to false on internal builds and to true otherwise.
     */
    private boolean m_allowHorizontalScroll = !AllowedFeatures.isInternalBuild();
    private long m_scrollPace = BaseFixedColumnTableRowAdapter.DEFAULT_PACE;
    private BaseFixedColumnTableRowAdapter m_adapter;
    private BaseFixedColumnTableRowAdapter.OnRowClickListener m_clickListener;
    private FixedColumnTableLayoutManager m_manager;
    private FixedColumnTableLayoutManager.ScrollListener m_listener;
    private float m_initX;
    private float m_initY;

    public OneWayScrollPaceableRecyclerView( Context context, AttributeSet attrs, int style )
    {
        super( context, attrs, style );
        super.addOnScrollListener( m_scrollListener );
    }

    public OneWayScrollPaceableRecyclerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        super.addOnScrollListener( m_scrollListener );
    }

    public OneWayScrollPaceableRecyclerView( Context context )
    {
        super( context );
        super.addOnScrollListener( m_scrollListener );
    }

    /** Sets whether to allow scroll right or left. */
    public void allowHorizontalScroll( boolean allow )
    {
        m_allowHorizontalScroll = allow;
        // Without a table layout manager the flag is kept and applied when one is set.
        if( m_manager != null )
            m_manager.setSnapScrollEnabled( allow );
    }

    private MotionEvent eventManipulation( MotionEvent event )
    {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // only handle single pointer
        event.getPointerCoords( 0, coords );
        switch( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Reset these fields, then allow the super implementation to process the event.
                m_scrollDir = UNSPEC;
                // Both scroll axes stay disabled until the first move shows the drag's direction.
                if( m_manager != null )
                {
                    m_manager.setSnapScrollEnabled( false );
                    m_manager.setVerticalScrollEnabled( false );
                    m_manager.resetHorizontalDrag();
                }
                m_initX = coords.x;
                m_initY = coords.y;
                // Leave scrollDir unspecified and use the scroll pace while touching.
                setPaceInAdapter( m_scrollPace );
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // At first move, determine if it is a drag (as opposed to a press) by measuring dist.
                if( m_scrollDir == UNSPEC )
                {
                    float dx = Math.abs( m_initX - coords.x );
                    float dy = Math.abs( m_initY - coords.y );
                    // For example, with a 10 px tolerance a move of dx 4, dy 11 is vertical, and
                    // dx 12, dy 12 is also vertical, because ties go to vertical.
                    if( dx > TOLERANCE || dy > TOLERANCE )
                    {
                        // It is horizontal or vertical drag.
                        boolean vertical = dy >= dx;
                        if( m_manager != null )
                        {
                            // Horizontal snap scrolling turns on only for a horizontal drag, and
                            // only when horizontal scrolling is allowed.
                            m_manager.setSnapScrollEnabled( m_allowHorizontalScroll && !vertical );
                            m_manager.setVerticalScrollEnabled( vertical );
                        }
                        m_scrollDir = SPEC;
                    }
                }
                // Drop to next step to apply pace.
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // While the list still scrolls or settles, the scroll listener restores the rest
                // pace when the list goes idle.
                if( m_scrollState == SCROLL_STATE_IDLE )
                    setPaceInAdapter( m_pace );
                break;
            }
        }
        return event;
    }

    /** Finds the nearest ancestor of the given view that is of this type. */
    public static OneWayScrollPaceableRecyclerView findChildParent( View view )
    {
        return BaseUIUtil.findAncestorOfClass( view, OneWayScrollPaceableRecyclerView.class );
    }

    @Override
    public void smoothScrollBy( int dx, int dy )
    {
        // Programmatic scrolls re-enable the axes that a touch may have left off.
        if( m_manager != null )
        {
            m_manager.setVerticalScrollEnabled( true );
            m_manager.setSnapScrollEnabled( m_allowHorizontalScroll );
        }
        super.smoothScrollBy( dx, dy );
    }

    @Override
    public void smoothScrollToPosition( int position )
    {
        if( m_manager != null )
        {
            // Re-enables only vertical scrolling and leaves snap scrolling as the last touch set
            // it.
            m_manager.setVerticalScrollEnabled( true );
        }
        super.smoothScrollToPosition( position );
    }

    @Override
    public void dispatchDraw( Canvas canvas )
    {
        super.dispatchDraw( canvas );
        if( m_countStat )
            m_stat.drawLabel( canvas, this, false );
    }

    @Override
    public void draw( Canvas canvas )
    {
        if( m_countStat )
            m_stat.drawStat.start();
        super.draw( canvas );
        if( m_countStat )
            m_stat.drawStat.stop();
    }

    @Override
    public boolean fling( int velocityX, int velocityY )
    {
        return super.fling( (int)( velocityX * FLING_SCALE ), (int)( velocityY * FLING_SCALE ) );
    }

    /** Returns the listener notified of horizontal scrolling. */
    public FixedColumnTableLayoutManager.ScrollListener getHScrollListener()
    {
        return m_listener;
    }

    @Override
    public void invalidate()
    {
        if( m_countStat )
            m_stat.invalidateStat.start();
        super.invalidate();
        if( m_countStat )
            m_stat.invalidateStat.stop();
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event )
    {
        // Both intercept and touch handling pass the event through eventManipulation first, so the
        // axis lock also covers touches that start on child rows.
        return super.onInterceptTouchEvent( eventManipulation( event ) );
    }

    @Override
    public void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        if( m_countStat )
            m_stat.layoutStat.start();
        if( m_adapter != null && m_adapter.consumeRefreshFlag() )
        {
            // The adapter asked for a reset: scroll back to the first row.
            scrollToRow( 0 );
        }
        super.onLayout( changed, left, top, right, bottom );
        if( m_countStat )
            m_stat.layoutStat.stop();
    }

    @Override
    public void onMeasure( int widthSpec, int heightSpec )
    {
        if( m_countStat )
            m_stat.measureStat.start();
        super.onMeasure( widthSpec, heightSpec );
        if( m_countStat )
            m_stat.measureStat.stop();
    }

    /** Forwards removed rows to the layout manager. */
    public void onRowsRemoved( int index, int n )
    {
        // A FixedColumnTableLayoutManager must have been set; until then m_manager is null.
        m_manager.onItemsRemoved( index, n );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        return super.onTouchEvent( eventManipulation( event ) );
    }

    public void scrollToRow( int index )
    {
        LayoutManager manager = getLayoutManager();
        // Other layout managers ignore the request.
        if( manager instanceof FixedColumnTableLayoutManager )
            ( (FixedColumnTableLayoutManager)manager ).scrollToRow( index );
    }

    private void setPaceInAdapter( long pace )
    {
        // Pace is pushed only while m_pace is positive and a table adapter is held.
        if( m_adapter != null && m_pace > 0 )
            m_adapter.setPacePeriod( pace );
    }

    @Override
    public void setAdapter( Adapter a )
    {
        super.setAdapter( a );
        // Only a BaseFixedColumnTableRowAdapter is kept, and only with a positive m_pace; any
        // other adapter leaves pacing and row clicks unmanaged.
        m_adapter = a instanceof BaseFixedColumnTableRowAdapter && m_pace > 0 ? (BaseFixedColumnTableRowAdapter)a : null;
        if( m_adapter != null )
        {
            m_adapter.setPacePeriod( m_pace );
            // A click listener set before the adapter is passed on here, so the two setters can be
            // called in either order.
            if( m_clickListener != null )
                m_adapter.setRowClickListener( m_clickListener );
        }
    }

    /** Sets the listener notified of horizontal scrolling. */
    public void setHScrollListener( FixedColumnTableLayoutManager.ScrollListener listener )
    {
        m_listener = listener;
    }

    @Override
    public void setLayoutManager( LayoutManager manager )
    {
        super.setLayoutManager( manager );
        if( manager instanceof FixedColumnTableLayoutManager )
        {
            m_manager = (FixedColumnTableLayoutManager)manager;
            // Applies the horizontal-scroll setting chosen before this manager arrived.
            m_manager.setSnapScrollEnabled( m_allowHorizontalScroll );
        }
    }

    public void setOnRowClickListener( BaseFixedColumnTableRowAdapter.OnRowClickListener listener )
    {
        m_clickListener = listener;
        if( m_adapter != null )
            m_adapter.setRowClickListener( listener );
    }

    public class StatRecyclerView extends RenderStats
    {
        public StatRecyclerView( int color )
        {
            super( color );
        }

        @Override public String buildLabel()
        {
            // Adds the adapter's layoutPassCount to the standard stats label.
            return super.buildLabel() + " inf:" + BaseFixedColumnTableRowAdapter.layoutPassCount;
        }
    }
}
