/*
 * Text cell view whose onMeasure remembers measured sizes in a per-view map. The key is the text,
 * both measure specs and frozenDecoration(), so repeating a measure with the same inputs skips
 * TextView's own measuring. The map is cleared when text is set and when the baseline comes back
 * as -1. Clearing also passes up to a parent that implements MeasureInvalidatable. Static flags
 * switch the cache on or off and collect timing and skip counts shared by all instances.
 */
package app.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import text.Timer2;

import java.util.HashMap;
import java.util.Map;

import app.shared.ui.component.MeasureInvalidatable;
import app.shared.ui.component.PerfStatsLogger;

import utils.MessageUtils;

/**
 * Text cell view that caches its measured size per text and measure spec.
 */
public class TableCellTextView extends FixedColumnTextView implements MeasureInvalidatable
{
    public TableCellTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TableCellTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TableCellTextView(Context context)
    {
        super(context);
    }


    /**
     * Besides clearing this view's map, the request is passed to the parent when that parent keeps
     * a measure cache of its own, so it measures again too.
     */
    @Override
    public void invalidateMeasureCache()
    {
        // drop the measure cache if your layout data will be changed
        if (m_measureMap != null)
            m_measureMap.clear();

        // parent may bring this view to re-layout as well
        if (getParent() instanceof MeasureInvalidatable)
            ((MeasureInvalidatable)getParent()).invalidateMeasureCache();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_countStat) m_stat.measureStat.start();
        if (PerfStatsLogger.enabled)
            s_measureStat.start();


        if (s_optimizeMeasure)
        {
            // The key concatenates the parts with no separator, e.g. text "12.5", width spec
            // 1073742024 and height spec 0 give "12.510737420240" followed by the decoration
            // value.
            final String uniqueSpec = buildMeasureKey(widthMeasureSpec, heightMeasureSpec);

            if (m_measureMap != null)
            {
                final Point memoized = m_measureMap.get(uniqueSpec);
                // On a miss, the real measure runs and its result is stored. On a hit,
                // setMeasuredDimension alone satisfies onMeasure's contract without laying out the
                // text.
                if (memoized == null)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    m_measureMap.put(uniqueSpec, new Point(getMeasuredWidth(), getMeasuredHeight()));
                }
                else
                {
                    setMeasuredDimension(memoized.x, memoized.y);
                    if (PerfStatsLogger.enabled)
                        s_measureSkipped++;
                }
            }
            else    // fallback
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        if (PerfStatsLogger.enabled)
            s_measureStat.stop();
        if (m_countStat) m_stat.measureStat.stop();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        if (m_countStat) m_stat.textLayoutStat.start();
        // The cache is cleared before the new text is applied, so the next measure, which also
        // includes the parent, uses the new text.
        invalidateMeasureCache();

        super.setText(text, type);
        if (m_countStat) m_stat.textLayoutStat.stop();
    }

    @Override
    public int getBaseline()
    {
        // -1 means no baseline is available, so the cache is dropped and the next measure
        // recomputes the size.
        final int size = super.getBaseline();
        if (size == -1)
        {
            invalidateMeasureCache();
            if (MessageUtils.hasExtLog())
                MessageUtils.logInfo(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", size, getText()));
        }
        return size;
    }

    /**
     * Static counters that add up across every instance until resetStat is called.
     */
    public static int s_measureSkipped;
    public static Timer2 s_measureStat = new Timer2();

    public static void resetStat()
    {
        s_measureStat.reset();
        s_measureSkipped = 0;
    }

    public static boolean s_optimizeMeasure = true;
    public static boolean s_textOptimize    = true;

    /**
     * Entries build up, one per distinct key, until the next clear.
     */
    private Map<String, Point> m_measureMap = new HashMap<>();

    //- Privates --

    private String buildMeasureKey(int widthMeasureSpec, int heightMeasureSpec)
    {
        return new StringBuilder(getText())
                .append(widthMeasureSpec)
                .append(heightMeasureSpec)
                .append(frozenDecoration())
                .toString();
    }


}
