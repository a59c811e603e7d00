/*
 * Wraps a table-row cell container so that measure, layout, draw and invalidate each run between
 * begin and end calls on a RenderStats instance, then paints the collected figures over the
 * children. RenderStats.create decides whether stats are on; a null result turns every hook into a
 * plain call to the superclass.
 */
package app.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class UiStatTableRowCellContainerLayout extends TableRowCellContainerLayout {

    public final RenderStats renderStats;
    public final boolean statsEnabled;

    public UiStatTableRowCellContainerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        renderStats = RenderStats.create(Color.RED);
        // Cached once, so each hook tests a final boolean instead of the reference.
        statsEnabled = renderStats != null;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Stats are drawn after the children so they appear on top of the cells.
        super.dispatchDraw(canvas);
        if(statsEnabled) {
            renderStats.drawStats(canvas, this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Each begin and end pair brackets only the superclass call.
        if(statsEnabled) { renderStats.drawStat.begin(); }
        super.draw(canvas);
        if(statsEnabled) { renderStats.drawStat.end(); }
    }

    @Override
    public void invalidate() {
        if(statsEnabled) {  renderStats.invalidateStat.begin(); }
        super.invalidate();
        if(statsEnabled) { renderStats.invalidateStat.end(); }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if(statsEnabled) { renderStats.layoutStat.begin(); }
        super.onLayout(changed, l, t, r, b);
        if(statsEnabled) { renderStats.layoutStat.end(); }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(statsEnabled) { renderStats.measureStat.begin(); }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(statsEnabled) { renderStats.measureStat.end(); }
    }
}
