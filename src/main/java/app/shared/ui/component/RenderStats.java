/*
 * Holds per-view call timers for draw, measure, layout and invalidate, and paints their counts as
 * a small label. Instances exist only while the static enabled flag is on. Each one registers a
 * reset callback in the shared listener list, so resetAll can clear every registered instance at
 * once.
 */
package app.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.shared.util.BaseUIUtil;
import utils.MessageUtils;
import text.Timer2;

public class RenderStats
{
    public static boolean enabled;
    public static List listeners = new ArrayList();

    public static RenderStats create( int color)
    {
        return enabled ? new RenderStats( color) : null;
    }

    public static void resetAll()
    {
        for (Object listener : listeners)
        {
            Runnable runnable = (Runnable) listener;
            runnable.run();
        }
        MessageUtils.logError( "UiStatDataNano.reset done for " + listeners.size() + " listeners");
    }

    /**
     * Clearing the listeners means instances created before a toggle are no longer reached by
     * resetAll.
     */
    public static void toggleEnabled() {
        enabled = !enabled;
        listeners.clear();
    }

    public Timer2 drawStat = new Timer2();
    public Timer2 measureStat = new Timer2();
    public Timer2 layoutStat = new Timer2();
    public Timer2 invalidateStat = new Timer2();
    public Paint paint;

    public RenderStats( int color)
    {
        paint = new Paint( Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // 7 density-scaled pixels, for example 21 px at density 3.
        paint.setTextSize(BaseUIUtil.getDensity() * 7);
        listeners.add( new Runnable()
        {
            public void run()
            {
                // reset is called virtually, so subclass overrides such as the extended text
                // timers are reset too.
                reset();
            }
        });
    }

    public String measureLabel() {
        return " m:" + measureStat.calls;
    }

    public String buildLabel() {
        // For example "d:3 m:4 l:2 i:1"; subclasses extend it through measureLabel and by
        // overriding this method.
        return "d:" + drawStat.calls + measureLabel() + " l:" + layoutStat.calls + " i:" + invalidateStat.calls;
    }

    public void drawStats( Canvas canvas, View view)
    {
        drawLabel( canvas, view, true);
    }

    public void drawLabel( Canvas canvas, View view, boolean muchBelow)
    {
        // Offsets by the scroll position so the label stays in the visible area. muchBelow puts
        // the baseline 5 px above the bottom edge; otherwise it sits 10 density-scaled pixels from
        // the top.
        int x = view.getScrollX() + 1;

        int y = view.getScrollY() + (muchBelow ?
                view.getHeight() - 5 : (int)(10 * BaseUIUtil.getDensity()));

        canvas.drawText( buildLabel(), x, y, paint);
    }

    public void reset()
    {
        drawStat.reset();
        measureStat.reset();
        layoutStat.reset();
        invalidateStat.reset();
    }
}
