/*
 * Builds the painters for every line in a study's data and splits them into lines drawn over the
 * main chart and lines placed on a separate chart. It also tracks the time span each set covers.
 * The constructor does all the sorting, and create skips it, returning null, when chart studies
 * are turned off in AppConfig. Callers read the painter lists and time bounds, use anyMatch to
 * extend a layout's range, draw the main set with drawAll, and call release to free both sets.
 */
package app.shared.chart;

import android.graphics.Canvas;

import chart.ChartPaintSettings;
import colors.ColorPalette;
import history.StudyLineData;
import app.shared.persistent.AppConfig;
import app.study.ChartData;
import app.study.ChartType;
import app.study.ChoiceList;
import app.study.PriceDataSource;
import app.study.RangeFormatters;
import app.study.SeriesLayout;
import app.study.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class StudyLineGroup {
    public final List<AreaPainter> painters = new ArrayList<>();
    /**
     * Stays null until a separate-chart line with a bounded range appears; once created, its first
     * element is a BaseLinePainter.
     */
    public List<BarGraphPainter> separatePainters;
    /**
     * The bounds start at opposite extremes, so if no line is added the minimum stays above the
     * maximum.
     */
    public long minTime = Long.MAX_VALUE;
    public long maxTime = Long.MIN_VALUE;
    public long separateMinTime = Long.MAX_VALUE;
    public long separateMaxTime = Long.MIN_VALUE;

    /**
     * Background painter for the separate chart: it draws both axes and then a vertical line along
     * the right edge.
     */
    public static class BaseLinePainter extends BarGraphPainter {
        public BaseLinePainter(PriceDataSource dataSource) {
            super(dataSource, false, null);
        }

        @Override
        public ValueFormatter createFormatter(long high, long low) {
            return RangeFormatters.chooseFormatter(high, low, null);
        }

        @Override
        public boolean drawContent(float alpha, ChartPaintSettings settings, SeriesLayout layout) {
            int left = layout.getLeft();
            int right = layout.getRight();
            int top = layout.getTop();
            int bottom = layout.getBottom();
            // Passes bottom in the prevY slot and top in the bottom slot of setArea.
            setArea(left, bottom, right, top);

            // If either axis fails, the method returns false at once and the right-edge line is
            // skipped.
            if (!drawValueAxis(settings, alpha, getDataSource().getOffset(), layout)) {
                return false;
            }

            if (!drawTimeAxis(settings, alpha, layout)) {
                return false;
            }
            drawLine(right, top, right, bottom, false, true);
            return true;
        }
    }

    public StudyLineGroup(ChartData.StudyData studyData) {
        int numSubStudies = studyData.getStudyCount();
        for (int studyIndex = 0; studyIndex < numSubStudies; ++studyIndex) {
            int numSubLines = studyData.getLineCount(studyIndex);
            String groupName = studyData.getStudyName(studyIndex);

            for (int lineIndex = 0; lineIndex < numSubLines; ++lineIndex) {
                PriceDataSource dataSource = studyData.getPriceSeries(studyIndex, lineIndex);
                String name = studyData.getLineLabel(studyIndex, lineIndex);
                // A line without its own label falls back to the study name, which is also where
                // its color is parsed from.
                if (name == null) {
                    name = groupName;
                }
                int color = ChartData.TextLabel.parseColor(name);
                StudyLineData.StudyLineFormat format = studyData.getLineFormat(studyIndex, lineIndex);
                // Zero-bar lines get alpha 120 so the bars are drawn semi-transparent.
                if (format == StudyLineData.StudyLineFormat.ZERO_BAR) {
                    color = ColorPalette.withAlpha(120, color);
                }

                int strokeWidth = studyData.getLineWidth(studyIndex, lineIndex);
                LinePainter linePainter = new LinePainter(dataSource, color, format, strokeWidth);
                StudyLineData.StudyLinePlacement placement = studyData.getLinePlacement(studyIndex, lineIndex);
                // A separate-chart line is kept only when its source reports a bounded range,
                // meaning the limit is not Long.MAX_VALUE and the total is not Long.MIN_VALUE; any
                // other separate line is dropped.
                if (placement == StudyLineData.StudyLinePlacement.SEPARATE_CHART) {
                    PriceDataSource lineData = linePainter.getDataSource();
                    long lineMinTime = lineData.getLimit();
                    long lineMaxTime = lineData.getTotal();
                    if (lineMinTime != Long.MAX_VALUE && lineMaxTime != Long.MIN_VALUE) {
                        // The first qualifying line creates the list with a BaseLinePainter built
                        // on that line's own data source, so the base always comes before the
                        // lines.
                        if (separatePainters == null) {
                            separatePainters = new ArrayList<>();
                            BaseLinePainter basePainter = new BaseLinePainter(dataSource);
                            separatePainters.add(basePainter);
                        }
                        separatePainters.add(linePainter);
                        separateMinTime = Math.min(separateMinTime, lineMinTime);
                        separateMaxTime = Math.max(separateMaxTime, lineMaxTime);
                    }
                } else {
                    // Overlay lines are always kept, and their limit and total widen the main time
                    // span.
                    painters.add(linePainter);
                    minTime = Math.min(minTime, dataSource.getLimit());
                    maxTime = Math.max(maxTime, dataSource.getTotal());
                }
            }
        }
    }

    public static StudyLineGroup create(ChartData.StudyData studyData) {
        return AppConfig.instance.getChartStudies() ? new StudyLineGroup(studyData) : null;
    }

    /**
     * Only the main painters are consulted, and the loop stops at the first one whose range
     * extends the layout.
     */
    public boolean anyMatch(SeriesLayout layout, ChartType forType, ChoiceList forOverlay) {
        for (AreaPainter painter : painters) {
            if (layout.extendRange(painter, forType, forOverlay)) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        for (AreaPainter painter : painters) {
            painter.release();
        }
        if (separatePainters != null) {
            for (BarGraphPainter painter : separatePainters) {
                painter.release();
            }
        }
    }

    public List<AreaPainter> getPainters() {
        return painters;
    }

    public List<BarGraphPainter> getSeparatePainters() {
        return separatePainters;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getSeparateMinTime() {
        return separateMinTime;
    }

    public long getSeparateMaxTime() {
        return separateMaxTime;
    }

    public boolean hasBarType() {
        for (AreaPainter painter : painters) {
            // The cast holds because the constructor only ever adds LinePainters to this list.
            if (((LinePainter) painter).getFormat().isBarType()) {
                return true;
            }
        }
        if (separatePainters != null) {
            for (BarGraphPainter painter : separatePainters) {
                // The instanceof check skips the BaseLinePainter at the head of the separate list.
                if ((painter instanceof LinePainter) && ((LinePainter)painter).getFormat().isBarType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws only the main painters and stops at the first painter that fails; the separate chart
     * is drawn elsewhere.
     */
    public boolean drawAll(Canvas canvas, float alpha, ChartTheme item, ChartPaintSettings settings, SeriesLayout layout) {
        for (AreaPainter painter : painters) {
            if (!painter.draw(canvas, alpha, item, settings, layout)) {
                return false;
            }
        }
        return true;
    }
}
