/*
 * Extends render stats with counters for text measure, draw and layout, adds their call counts to
 * the on-screen label and resets them together with the base timers.
 */
package app.shared.ui.component;

import text.Timer2;

public class ExtendedRenderStats extends RenderStats
{
    /**
     * Returns null when render stats are disabled, the same rule as RenderStats.create.
     */
    public static ExtendedRenderStats createExtended(int color)
    {
        return RenderStats.enabled ? new ExtendedRenderStats( color) : null;
    }

    public Timer2 textMeasureStat = new Timer2();
    public Timer2 textDrawStat = new Timer2();
    public Timer2 textLayoutStat = new Timer2();

    public ExtendedRenderStats(int color) {
        super(color);
    }

    /**
     * For example, 4 measures and 2 text measures yield " m:4:2".
     */
    @Override
    public String measureLabel() {
        return super.measureLabel() + ":" + textMeasureStat.calls;
    }

    @Override
    public String buildLabel() {
        return super.buildLabel() + " t:" + textDrawStat.calls + ":" + textLayoutStat.calls;
    }

    @Override
    public void reset() {
        super.reset();
        textMeasureStat.reset();
        textDrawStat.reset();
        textLayoutStat.reset();
    }
}
