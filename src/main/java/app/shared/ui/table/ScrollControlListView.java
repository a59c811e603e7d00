/*
 * Adds deferred scroll requests to the paced list. Callers store an edge position or a selection,
 * and layoutChildren posts a matching task once super has laid out the rows. Each task reads its
 * field, scrolls if needed, then clears the field, so a request is applied at most once. An edge
 * request wins over a selection in the same pass. Footer views are tagged on adding, and
 * exceptions thrown while handling touches are logged instead of propagated.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import res.LabelKeys;

import utils.MessageUtils;

public class ScrollControlListView extends PaceableListView
{
    public ScrollControlListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //-----------------------------------------------------------------------------------------------
    @Override
    public void addFooterView(View v, Object data, boolean isSelectable)
    {
        super.addFooterView(v, data, isSelectable);
        // Each footer is tagged with LabelKeys.footerMarker set to TRUE, so code holding only the
        // View can tell it is a footer by reading that tag.
        v.setTag(LabelKeys.footerMarker, Boolean.TRUE);
    }


    //-----------------------------------------------------------------------------------------------
    public Integer getPendingEdgePosition()
    {
        return pendingEdgePosition;
    }

    //-----------------------------------------------------------------------------------------------
    public void setPendingEdgePosition(Integer p_pendingEdgePosition)
    {
        pendingEdgePosition = p_pendingEdgePosition;
    }

    //-----------------------------------------------------------------------------------------------
    public void setPendingSelection(Integer p_pendingSelection)
    {
        pendingSelection = p_pendingSelection;
    }

    //-----------------------------------------------------------------------------------------------
    // A restored viewport: the row is brought into view after the next layout pass.
    public void setViewportPosition(int position)
    {
        // requestLayout forces a layout pass, whose layoutChildren posts the selection task that
        // brings the row into view.
        setPendingSelection(position);
        requestLayout();
    }

    //-----------------------------------------------------------------------------------------------
    // The restored position not yet applied, or null.
    public Integer getSavedPosition()
    {
        // This reads the same field as setPendingSelection; it turns null again once the selection
        // task has run.
        return pendingSelection;
    }

    //-----------------------------------------------------------------------------------------------
    public void scrollToPosition(int position)
    {
        setSelection(position);
    }



    //-----------------------------------------------------------------------------------------------
    // Restore view scroll position after layout.
    @Override public void layoutChildren()
    {
        // A count mismatch is only logged and layout goes on. getAdapter() is dereferenced here,
        // so an adapter must be set before the first layout.
        if (getCount() != getAdapter().getCount())
            MessageUtils.logError("ScrollControlListView.layoutChildren() items mismatch: listItemCount(" + getCount() + ") != adapterItemCount(" + getAdapter().getCount() + ")");

        super.layoutChildren();
        // The tasks are posted rather than run, so they see the finished layout. Because of the
        // else, a pending selection is skipped while an edge scroll is pending and stays stored
        // for a later layout pass.
        if (pendingEdgePosition != null)
            post(m_edgeScrollTask);
        else if(pendingSelection != null)
            post(m_selectionTask);
    }


    // Swallow crashes thrown while handling touch events
    @Override public boolean onTouchEvent(MotionEvent p_event)
    {
        try {
            // Any Throwable from the platform touch handling, errors included, is logged and the
            // event is reported as not handled.
            return super.onTouchEvent(p_event);
        }
        catch (Throwable e) {
            MessageUtils.logErrorWithCause("onTouchEvent error caught!", e);
            return false;
        }
    }


    //- Fields --

    public final Runnable          m_edgeScrollTask;
    /**
     * Edge and selection requests are boxed Integers so that null can mean "nothing pending".
     */
    public       Integer           pendingEdgePosition;    // not null indicates pending edge scroll
    public final Runnable          m_selectionTask;
    public       Integer           pendingSelection;

    // restore selection from pending task
    {
        m_edgeScrollTask = new Runnable()
        {
            @Override
            public void run()
            {
                // A local copy is taken so the checks below compare one value even though the
                // field is reset at the end.
                final Integer pendingEdgePosition = ScrollControlListView.this.pendingEdgePosition;
                if (pendingEdgePosition != null)
                {
                    // The Integer is unboxed for the comparison. When the edge row is the last
                    // visible one, the list shifts by the gap below the last child. For example, a
                    // height of 1000, a last child bottom of 1040 and a first child top of -10
                    // give a margin of -40, so the first row scrolls to top -50 and the last row
                    // ends flush with the bottom. This reads child views, so at least one child
                    // must exist.
                    if (pendingEdgePosition == getLastVisiblePosition())
                    {
                        int lastElement = getChildCount() - 1;
                        int bottomPx = getChildAt(lastElement).getBottom();
                        int margin = getHeight() - bottomPx;
                        smoothScrollToPositionFromTop(getFirstVisiblePosition(), getChildAt(0).getTop() + margin);
                    }

                    // Scrolling the first visible row to offset 0 aligns it with the top. When one
                    // row is both first and last visible, both scrolls are issued.
                    if (pendingEdgePosition == getFirstVisiblePosition())
                    {
                        smoothScrollToPositionFromTop(getFirstVisiblePosition(), 0);
                    }
                }
                // reset anyway
                ScrollControlListView.this.pendingEdgePosition = null;
            }
        };

        m_selectionTask = new Runnable()
        {
            @Override
            public void run()
            {
                // scroll if selected item is not visible
                final Integer pendingSelection = ScrollControlListView.this.pendingSelection;
                if (pendingSelection != null)
                {
                    // Only a row outside the visible range is selected, e.g. with rows 10 to 20
                    // visible, 25 triggers setSelection while 15 leaves the list where it is.
                    if (pendingSelection < getFirstVisiblePosition() || pendingSelection > getLastVisiblePosition())
                        setSelection(pendingSelection);
                }
                // The field is cleared whether or not a scroll happened, so a later layout pass
                // does not repeat it.
                ScrollControlListView.this.pendingSelection = null;
            }
        };
    }
}
