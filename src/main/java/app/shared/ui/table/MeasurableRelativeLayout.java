/*
 * Relative layout that records the specs of its latest onMeasure and reports the width spec as a
 * ColumnWidthProvider; both specs hold Integer.MAX_VALUE until the first measure.
 */
package app.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasurableRelativeLayout extends RelativeLayout implements ColumnWidthProvider
{
    public int widthSpec = Integer.MAX_VALUE, heightSpec = Integer.MAX_VALUE;

    public MeasurableRelativeLayout(Context context, AttributeSet attrs)
    {
        super( context, attrs );
    }

    @Override
    public int getWidthMeasureSpec()
    {
        return widthSpec;
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Stored before the children are measured, so they read this pass's spec.
        widthSpec = widthMeasureSpec;
        heightSpec = heightMeasureSpec;
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
