/*
 * Instruments a measurable linear layout with render timers. When render stats are enabled,
 * invalidate, measure, layout and draw are each timed around their superclass call, and a label
 * with the call counts is painted over the children.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import app.shared.ui.table.MeasurableLinearLayout;

public abstract class DebugMeasuredLayout extends MeasurableLinearLayout
{
    /**
     * Null when RenderStats is disabled at construction; statsEnabled captures that once, so
     * toggling stats later leaves existing layouts unchanged.
     */
    public final RenderStats stats = RenderStats.create(Color.RED);
    public final boolean statsEnabled = stats != null;

    /**
     * Field initializers run after super(...), so any override called from the superclass
     * constructor sees statsEnabled as false and skips timing.
     */
    public DebugMeasuredLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void dispatchDraw(final Canvas canvas)
    {
        // Stats are drawn after the children so the label sits on top of them.
        super.dispatchDraw(canvas);

        if( statsEnabled)
            stats.drawStats( canvas, this );
    }

    @Override
    public void invalidate()
    {
		if( statsEnabled)
			stats.invalidateStat.start();
        super.invalidate();
        if( statsEnabled)
            stats.invalidateStat.stop();
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        if( statsEnabled)
            stats.drawStat.start();
        super.onDraw(canvas);
        if( statsEnabled)
            stats.drawStat.stop();
    }

    @Override
    public void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom)
    {
        if( statsEnabled)
            stats.layoutStat.start();
        super.onLayout(changed, left, top, right, bottom);
        if( statsEnabled)
            stats.layoutStat.stop();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec)
    {
        if( statsEnabled)
            stats.measureStat.start();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if( statsEnabled)
            stats.measureStat.stop();
    }
}
