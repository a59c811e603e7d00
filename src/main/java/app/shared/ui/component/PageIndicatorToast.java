/*
 * Shows a short toast of page dots at the top center of the activity, one dot per item, with the
 * selected dot drawn differently. The dot row is rebuilt only when the index or the count changes.
 */
package app.shared.ui.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import res.Drawables;
import res.LayoutIds;
import res.ViewIds;

public class PageIndicatorToast extends Toast
{
    public PageIndicatorToast( Activity activity, int varyingOffset)
    {
        super(activity);
        m_activity = activity;

        // varyingOffset is the vertical offset from the top edge.
        setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, varyingOffset);
        setDuration(Toast.LENGTH_SHORT);
    }

    public void dismiss()
    {   cancel();
    }

    public void updateDots( int selectedIndex, int itemCount)
    {
        // With unchanged values the existing toast is shown again only if its view is not already
        // showing.
        if( selectedIndex == m_selectedIndex && itemCount == m_itemCount)
        {
            if( !getView().isShown())
                show();
            return;
        }
        cancel();
        m_selectedIndex = selectedIndex;
        m_itemCount = itemCount;

        LinearLayout layout = (LinearLayout)m_activity.getLayoutInflater().inflate(
                LayoutIds.pageIndicator, (ViewGroup)m_activity.findViewById( ViewIds.pageIndicatorRoot));
        for( int i = 0; i < m_itemCount; i++)
        {
            ImageView imageView = new ImageView( m_activity);
            imageView.setImageResource(i == m_selectedIndex ? Drawables.pageDotSelected : Drawables.pageDot);
            // Padding is in raw pixels, 3 on each side.
            imageView.setPadding(3, 3, 3, 3 );
            layout.addView(imageView);
        }
        setView( layout);
        show();
    }

    public final Activity m_activity;
    /**
     * The -1 starting values differ from any non-negative count, so the first call always builds
     * the dots.
     */
    public int m_selectedIndex = -1;
    public int m_itemCount = -1;
}
