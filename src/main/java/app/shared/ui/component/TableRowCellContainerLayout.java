/*
 * Memoizes this row container's measured size per pair of measure specs, so repeated passes with
 * identical specs skip the superclass measurement. onMeasure looks up the cache: on a miss it
 * calls measureSuper and stores the result, and on a hit it applies the stored size. Every add or
 * remove override clears the cache and passes the clearing up through parents that also implement
 * MeasureInvalidatable. Static flags turn caching off globally or during a measuring phase. Static
 * timers and counters gather statistics only while PerfStatsLogger is enabled, and resetStats
 * zeroes them.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.shared.ui.table.MeasurableLinearLayout;

import java.util.HashMap;
import java.util.Map;

import text.Timer2;

/**
 * Caches measured sizes per measure spec; the cache is invalidated whenever
 * children are added or removed.
 */
public class TableRowCellContainerLayout extends MeasurableLinearLayout implements MeasureInvalidatable {

    public static boolean measureCacheEnabled = true;

    /**
     * While true, every instance bypasses the cache and measures through the superclass.
     */
    public static boolean measuring = false;

    public static Timer2 measureTimer = new Timer2();
    public static Timer2 superMeasureTimer = new Timer2();

    /**
     * Counters shared by all instances; only resetStats sets them back to zero.
     */
    public static int sameSizeCount = 0;
    public static int changedSizeCount = 0;
    public static int cacheHitCount = 0;

    // for metric purposes
    public int lastMeasuredWidth = -1;
    public int lastMeasuredHeight = -1;

    public Map measureCache = new HashMap();

    /**
     * Keys on the raw spec integers, which carry both size and mode. So measureKey(100, 200) gives
     * "100_200", and an exact spec and an at-most spec of the same size get separate entries.
     */
    public static String measureKey(int w, int h){
		return w + "_" + h;
	}

    public static void resetStats(){
        measureTimer.reset();
        superMeasureTimer.reset();
        sameSizeCount = 0;
        changedSizeCount = 0;
        cacheHitCount = 0;
    }

    public TableRowCellContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		invalidateMeasureCache();
	}
	
	public void measureSuper(int widthMeasureSpec, int heightMeasureSpec){
        if (PerfStatsLogger.enabled) superMeasureTimer.start();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (PerfStatsLogger.enabled) superMeasureTimer.stop();
	}

	@Override
	public void invalidateMeasureCache() {
		measureCache.clear();
		
		// Propagation means a change in a nested cell also drops the cached sizes of enclosing
		// caching containers. requestLayout is issued only by the highest container in that chain.
		ViewParent parent = getParent();
		if (parent instanceof MeasureInvalidatable) {
			((MeasureInvalidatable)parent).invalidateMeasureCache();
		}
		else {
			requestLayout();
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (PerfStatsLogger.enabled) measureTimer.start();

		if (measureCacheEnabled && !measuring) {
            String measureKey = measureKey(widthMeasureSpec, heightMeasureSpec);
            if (measureCache == null) {
                measureSuper(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // lookup cache
                Point size = (Point) measureCache.get(measureKey);

                // measure ourself if cache is not available
                if (size == null) {
                    measureSuper(widthMeasureSpec, heightMeasureSpec);

                    // Reading the dimensions right after measureSuper captures what the superclass
                    // just set, which a later cache hit replays through setMeasuredDimension.
                    size = new Point(getMeasuredWidth(), getMeasuredHeight());
                    measureCache.put(measureKey, size);
                }
                // set the cached Size
                else {
                    setMeasuredDimension(size.x, size.y);
                    if (PerfStatsLogger.enabled) cacheHitCount++;
                }

            }
            if (PerfStatsLogger.enabled) {
                int size = getMeasuredWidth();
                int height = getMeasuredHeight();
                // Compares against this instance's previous result. A row measured twice at 300 by
                // 40 first counts one changed size, then one same size.
                if (size == lastMeasuredWidth && height == lastMeasuredHeight) {
                    sameSizeCount++;
                } else {
                    changedSizeCount++;
                    lastMeasuredWidth = size;
                    lastMeasuredHeight = height;
                }
            }
        }

        else{
            measureSuper(widthMeasureSpec, heightMeasureSpec);
        }

        if (PerfStatsLogger.enabled) measureTimer.stop();

	}

	@Override
	public void removeAllViewsInLayout() {
		invalidateMeasureCache();
		super.removeAllViewsInLayout();
	}

	@Override
	public void removeView(View child) {
		invalidateMeasureCache();
		super.removeView(child);
	}

	@Override
	public void removeViewInLayout(View view) {
		invalidateMeasureCache();
		super.removeViewInLayout(view);
	}

	@Override
	public void removeViews(int start, int count) {
		invalidateMeasureCache();
		super.removeViews(start, count);
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		invalidateMeasureCache();
		super.removeViewsInLayout(start, count);
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
		invalidateMeasureCache();
		return super.addViewInLayout(child, index, params);
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		invalidateMeasureCache();
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

}
