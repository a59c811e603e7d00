/*
 * Item decoration that adds a fixed bottom offset under the final adapter row only.
 */
package app.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds bottom padding to the last item of a list.
 */
public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration
{
    public final int bottomSpacing;

    public LastItemSpacingDecoration( Context context, int bottomDimenId )
    {
        this( context.getResources().getDimensionPixelSize( bottomDimenId ) );
    }

    public LastItemSpacingDecoration( int bottomSpacing )
    {
        // Negative sizes are clamped to zero.
        this.bottomSpacing = Math.max( bottomSpacing, 0 );
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
    {
        int itemPosition = parent.getChildLayoutPosition( view );
        // The itemPosition > 0 test skips single-item lists. With 5 items only position 4 gets the
        // offset, and an unknown position of -1 never matches.
        if ( parent.getAdapter() != null && itemPosition == parent.getAdapter().getItemCount() - 1 && itemPosition > 0 )
        {
            outRect.set( 0, 0, 0, bottomSpacing );
        }
    }
}
