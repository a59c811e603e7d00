/*
 * Collects timing counters from table rows, table cells, the table adapter and the chart into one
 * error-log report. It resets them together, so each report covers the time since the last reset.
 */
package app.shared.ui.component;

import app.shared.chart.ChartView;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.TableCellTextView;

import utils.MessageUtils;

public abstract class PerfStatsLogger {

    public static boolean enabled;
    /**
     * Starts when the class is initialized, so the first report measures from then until the
     * moment it is logged.
     */
    public static long startTime = System.nanoTime();

    public static void logStats( String label)
    {
        // Elapsed time is converted from nanoseconds to milliseconds as a float; for example,
        // 2,500,000 ns prints as 2.5 ms.
        long t1 = System.nanoTime();
        MessageUtils.logError(
                label + ": (" + (t1 - startTime) / 1000000f + " ms) \n"
                        + " TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.measureTimer.summary() + "\n"
                        + " TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.superMeasureTimer.summary() + "\n"
                        + " TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.sameSizeCount + "\n"
                        + " TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.changedSizeCount + "\n"
                        + " TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.cacheHitCount + "\n"
                        + " TableCellTextView.measure" + TableCellTextView.s_measureStat.summary() + "\n"
                        + " TableCellTextView.measureSkipped=" + TableCellTextView.s_measureSkipped + "\n"
                        + " BaseQuotesAdapter.notifyChange=" + BaseFixedColumnTableRowAdapter.updateTimer.summary() + "\n"
                        + " BaseQuotesAdapter.notifyChangeUi=" + BaseFixedColumnTableRowAdapter.notifyTimer.summary() + "\n"
                        + " BaseQuotesAdapter.invisibleRowUpdate=" + BaseFixedColumnTableRowAdapter.inflateCount + "\n"
                        + " ChartView.draw=" + ChartView.s_drawStat.summary() + "\n"
        );
    }

    public static void logAndReset(String label)
    {
        // Logs before resetting so the report reflects the interval that is ending.
        logStats( label);
        resetAll();
    }

    public static void resetAll()
    {
        TableRowCellContainerLayout.resetStats();
        TableCellTextView.resetStat();
        BaseFixedColumnTableRowAdapter.resetTimers();
        ChartView.resetStat();
        // The clock restarts after all counters are cleared, marking the start of the next
        // interval.
        startTime = System.nanoTime();
    }
}
