/*
 * Wraps a section layout that switches between a collapsed and an expanded child view, and shows
 * an optional extra view only while expanded. The constructor looks up views by fixed ids plus two
 * ids the caller gives, wires the header toggle and applies the initial state. Later calls to
 * setExpanded or the toggle flip the state and may move focus. Compact mode detaches the toggle
 * and overrides visibility until it is turned off again.
 */
package app.shared.ui;

import android.view.View;
import android.widget.TextView;

import res.ViewIds;

import app.shared.util.BaseUIUtil;

public abstract class ExpandableSectionView
{
    public final View rootView;
    public final View collapsedView;
    public final View expandedView;
    public final TextView titleView;
    public final View extraView; // additional view which is shown/hidden together with the expanded state
    public final View headerToggle;
    public final View focusView; // view which should be focused when the section is expanded

    public boolean expanded;

    public ExpandableSectionView( View rootView, final int extraViewResId, final int focusViewResId, String title,
                           boolean expanded )
    {
        this.rootView = rootView;

        // This runs before any of the final view fields below are assigned, so a subclass override
        // must not read titleView, focusView or the other section views.
        bindViews();

        titleView = (TextView) rootView.findViewById( ViewIds.section_title );
        titleView.setText( title );
        collapsedView = rootView.findViewById( ViewIds.section_collapsed );
        expandedView = rootView.findViewById( ViewIds.section_expanded );
        extraView = rootView.findViewById( extraViewResId );
        headerToggle = rootView.findViewById( ViewIds.section_toggle );
        if ( headerToggle!=null )
        {
            // toggleListener is a field initializer, so it is already set by the time the
            // constructor body reaches this line.
            headerToggle.setOnClickListener( toggleListener );
        }
        focusView = rootView.findViewById( focusViewResId );

        // Passing false keeps construction from taking focus even when the section starts
        // expanded.
        applyExpanded( expanded, false );
    }

    public final View.OnClickListener toggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            setExpanded( !expanded );
        }
    };

    public View getView()
    {
        return rootView;
    }

    public void setExpanded( boolean expanded )
    {
        applyExpanded( expanded, true );
    }

    public void applyExpanded( boolean expanded, boolean focusOnExpand )
    {
        this.expanded = expanded;

        BaseUIUtil.setVisibleOrGone( collapsedView, !expanded );
        BaseUIUtil.setVisibleOrGone( expandedView, expanded );
        BaseUIUtil.setVisibleOrGone( extraView, expanded );

        if ( expanded && focusOnExpand )
        {
            requestFocusOnView();
        }
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public abstract void bindViews();

    public void requestFocusOnView()
    {
        if ( focusView == null )
        {
            return;
        }

        // Posting defers the focus request to the view's message queue, so it runs after the
        // visibility change that was just made.
        focusView.post( new Runnable()
        {
            @Override
            public void run()
            {
                focusView.requestFocus();
            }
        } );
    }

    public void setVisible( boolean visible )
    {
        getView().setVisibility( visible ? View.VISIBLE : View.GONE );
    }

    /**
     * Compact mode leaves extraView and the expanded field untouched. expandedView becomes
     * INVISIBLE so it keeps its layout space, and turning compact mode off rebuilds visibility
     * from expanded.
     */
    public void setCompactMode( boolean targetCompactMode )
    {
        if ( targetCompactMode )
        {
            // disable toggling while in compact mode
            if ( headerToggle != null )
            {
                headerToggle.setOnClickListener( null );
            }
            // hide collapsed view
            if ( collapsedView != null )
            {
                collapsedView.setVisibility( View.GONE );
            }
            if ( expandedView != null )
            {
                expandedView.setVisibility( View.INVISIBLE );
            }
        }
        else
        {
            // restore toggling
            if ( headerToggle != null )
            {
                headerToggle.setOnClickListener( toggleListener );
            }
            // restore visibility from the expanded state
            BaseUIUtil.setVisibleOrGone( collapsedView, !expanded );
            BaseUIUtil.setVisibleOrGone( expandedView, expanded );
        }
    }
}
