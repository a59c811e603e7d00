/*
 * Puts its own scroll listener on the underlying list and forwards every callback to whatever
 * listener callers set, so it can drive the pacing of a BaseTableAdapter. Binding an adapter
 * through setAdapter hands it the idle pace and this view. Each scroll then reports the visible
 * rows to it as its view port, and each scroll-state change switches its pace between
 * idlePaceDelay and scrollPaceDelay. The internal listener is installed by initialize, which the
 * constructor calls.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PaceableListView extends ListView
{
    @Override
    public void setAdapter(ListAdapter p_adapter)
    {
        super.setAdapter(p_adapter);

        // The adapter is kept for pacing only when it is a BaseTableAdapter and idlePaceDelay is
        // above zero at binding time. Setting idlePaceDelay to 0 before setAdapter therefore turns
        // pacing off for that adapter, and a later change is only picked up on the next
        // setAdapter.
        m_pacingAdapter = (p_adapter instanceof BaseTableAdapter && idlePaceDelay > 0)
                        ? (BaseTableAdapter) p_adapter : null;
        if (m_pacingAdapter != null)
        {
            m_pacingAdapter.setPace(idlePaceDelay);
            m_pacingAdapter.setListView(this);
        }
    }

    //----------------------------------------------------------------------------------------------
    public PaceableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    //----------------------------------------------------------------------------------------------
    public final void initialize()
    {
        // 'super' is hacked to detect user's scroll state
        super.setOnScrollListener(m_paceScrollListener);

        setAnimationCacheEnabled(false);
        setScrollingCacheEnabled(false);
    }

    //-----------------------------------------------------------------------------------------------
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener p_onScrollListener)
    {
        // The listener is stored instead of passed to super, so the internal pacing listener stays
        // registered and calls this one after its own work; passing null just stops the
        // forwarding.
        m_userScrollListener = p_onScrollListener;
    }



    //- Fields --

    public final AbsListView.OnScrollListener  m_paceScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // The field is read once, so the null check and the call act on the same adapter.
            final BaseTableAdapter adapter = m_pacingAdapter;
            if (adapter != null)
                adapter.setViewPort(firstVisibleItem, visibleItemCount);

            if (m_userScrollListener != null)
                m_userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // The pace comes from the scroll state, e.g. SCROLL_STATE_IDLE gives 400 with the
            // defaults, while touch scrolling or a fling gives 5000.
            final long pace = scrollState == OnScrollListener.SCROLL_STATE_IDLE ? idlePaceDelay : scrollPaceDelay;
            final BaseTableAdapter adapter = m_pacingAdapter;
            // idlePaceDelay is checked again because it may have dropped to 0 after binding; pace
            // changes then stop, while view port updates in onScroll continue.
            if (adapter != null && idlePaceDelay > 0)
                adapter.setPace(pace);

            if (m_userScrollListener != null)
                m_userScrollListener.onScrollStateChanged(view, scrollState);
        }
    };


    // internal stuff
    public        BaseTableAdapter              m_pacingAdapter;
    public        AbsListView.OnScrollListener  m_userScrollListener;



    // configurable parameters
    public long idlePaceDelay;
    public long scrollPaceDelay;

    {
        // These are the defaults. They are fed as-is to BaseTableAdapter.setPace, and
        // idlePaceDelay must be positive before setAdapter for pacing to start.
        idlePaceDelay = 400;
        scrollPaceDelay = 5000;
    }

}
