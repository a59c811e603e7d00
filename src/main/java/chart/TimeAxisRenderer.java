/*
 * Draws one price chart on a canvas-like surface supplied by a subclass. computeLayout turns paint
 * settings and the data source's value range into a SeriesLayout, which holds pixel bounds, a
 * bar-index-to-x scaler, a value-to-y scaler and bar body widths. drawChart then uses that layout
 * to draw the background, price grid, time-axis labels, bars, annotations and borders, in that
 * order. The subclass supplies measuring, clipping and the drawing primitives, and its canDraw is
 * polled between phases: when it returns false, drawing stops and false is returned up the chain.
 * Label indices for annotations are computed once in the constructor and can be handed on to a
 * successor renderer, while leftOverflow is rewritten on every drawBars call.
 */
package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.study.AnnotationData;
import app.study.ChartType;
import app.study.MinMax;
import app.study.PlotPoint;
import app.study.PriceDataSource;
import app.study.RangeFormatters;
import app.study.SeriesLayout;
import app.study.Tick2;
import app.study.ValueFormatter;
import app.study.ValueScaler;

import control.Control;
import control.PriceRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.shared.chart.ChartView;

import utils.MessageUtils;
import utils.NumberUtils;

public abstract class TimeAxisRenderer {
    /**
     * Multipliers tried by niceStep within each power of ten, so candidate steps run 1, 2, 5, 10,
     * 20, 50, 100 and so on.
     */
    public static final int[] NICE_MULTIPLIERS = {1, 2, 5};

    public final PriceDataSource dataSource;
    public final TimeLabelParams labelParams;
    public final TimeLabelParams secondaryLabelParams;
    /**
     * One label index per data-source entry (capacity-sized), produced by findNearestIndex;
     * drawStaggeredLabels maps these through the bar scaler and stops with false at the first -1.
     */
    public final int[] labelSteps;
    public final boolean secondaryEnabled;
    /**
     * Written by every drawBars call from the position of the virtual bar at index -1, and read
     * back through isLeftOverflow.
     */
    public boolean leftOverflow;

    /**
     * Reuses the previous renderer's label parameters and label steps so the per-entry search is
     * not repeated; with no previous renderer both are null and the other constructor builds fresh
     * ones.
     */
    public TimeAxisRenderer(PriceDataSource dataSource, boolean secondaryEnabled, TimeAxisRenderer previous) {
        this(dataSource, secondaryEnabled,
            previous == null ? null : previous.labelParams,
            previous != null ? previous.labelSteps : null);
    }

    public TimeAxisRenderer(PriceDataSource dataSource, boolean secondaryEnabled,
                            TimeLabelParams labelParams, int[] labelSteps) {
        this.dataSource = dataSource;
        this.labelParams = labelParams != null ? labelParams : new TimeLabelParams(dataSource);
        // The second label row exists only when it is enabled and the primary parameters show
        // days; every later use of it checks for null or goes through hasSecondaryLabels.
        this.secondaryLabelParams = (secondaryEnabled && this.labelParams.isShowDays()) ? new TimeLabelParams(dataSource, true) : null;

        // Walks the entries in order and passes the last found index as the search start, so each
        // lookup starts where the previous one ended. A -1 result is still stored for that entry,
        // but the search for the next entry restarts from 0.
        if (labelSteps == null) {
            int capacity = dataSource.getCapacity();
            int[] steps = new int[capacity];
            int position = 0;
            for (int i = 0; i < capacity; i++) {
                if (position == -1) {
                    position = 0;
                }
                position = this.labelParams.findNearestIndex(this.dataSource.getEntry(i).getTime(), position);
                steps[i] = position;
            }
            this.labelSteps = steps;
        } else {
            this.labelSteps = labelSteps;
        }

        this.secondaryEnabled = secondaryEnabled;
    }

    /**
     * The divisor comes first. A zero divisor is treated as 1, and any quotient below 1, including
     * negative ones, becomes 1. For example, divideAtLeastOne(0, 5) gives 5 and
     * divideAtLeastOne(10, 5) gives 1.
     */
    public static int divideAtLeastOne(int divisor, int dividend) {
        int result = dividend / (divisor != 0 ? divisor : 1);
        return result >= 1 ? result : 1;
    }

    /**
     * Scales the span left after padding, truncates it to int, then divides by the divisor with a
     * floor of 1. For example, (200 - 50 - 10) * 0.5 = 70, and 70 / 7 = 10.
     */
    public static int scaledStep(int primaryValue, int paddingValue, int secondaryValue, int divisor, double scale) {
        return divideAtLeastOne(divisor, (int)((secondaryValue - primaryValue - paddingValue) * scale));
    }

    /**
     * Builds a vertical two-stop gradient that runs down the horizontal centre of the plot from
     * top to bottom. The centre x uses integer division.
     */
    public static LinearGradient createGradient(ChartPaintSettings settings, SeriesLayout layout, Shader.TileMode tileMode) {
        return new LinearGradient(
            (layout.getLeft() + layout.getRight()) / 2,
            layout.getTop(),
            (layout.getLeft() + layout.getRight()) / 2,
            layout.getBottom(),
            settings.getGradientColors(),
            new float[] {0.0F, 1.0F},
            tileMode);
    }

    // Smallest 1-2-5 step (times a power of ten) not below targetStep that fits the available span.
    public static long niceStep(int availableSpan, long start, long end, double stepSize, long targetStep) {
        // A non-positive span or step size falls through to a step of 1. maxSteps is how many
        // steps fit if each needs 1.5 times stepSize pixels. With span 300 and stepSize 20,
        // maxSteps is 10; for a distance of 1000 and target 0, candidates 1 through 50 give too
        // many steps, and 100 gives exactly 10, so 100 is returned.
        if (availableSpan > 0 && !(stepSize <= 0.0)) {
            long step = 1L;
            int maxSteps = (int)(availableSpan / 1.5 / stepSize);
            // Distance is start minus end. When end is larger, the quotient is negative and the
            // first candidate not below targetStep is accepted at once.
            long distance = start - end;

            while (true) {
                for (int multiplier : NICE_MULTIPLIERS) {
                    long candidate = step * multiplier;
                    if (candidate >= targetStep && distance / candidate <= maxSteps) {
                        return candidate;
                    }
                }
                step *= 10L;
            }
        }
        return 1L;
    }

    /**
     * Draws the cursor marker. It snaps the cursor x to the nearest bar centre, draws a line or
     * candle for that bar plus a box inside the clip, and then lets drawBarLabel report the index
     * that ends up stored as the cursor index.
     */
    public void drawPriceLabel(ChartPaintSettings settings, int textHeight, SeriesLayout layout) {
        ChartType chartType = settings.getChartType();
        int plotLeft = layout.getLeft();
        int plotRight = layout.getRight();
        int plotWidth = layout.getWidth();
        int plotTop = layout.getTop();
        int plotBottom = layout.getBottom();
        int widthPadding = layout.getMarginX();
        int barWidth = layout.getLabelCount();
        ValueScaler scaler = layout.getData();
        ValueScaler priceScaler = layout.getCachedRange();
        int paintXCurrentPosition = settings.getCursorX();

        // Outside impactApp mode, the cursor is first pushed outward near the edges by
        // clampPosition. The following check then keeps it within the plot in every mode.
        if (settings.getMode() != ChartView.Mode.impactApp) {
            paintXCurrentPosition = clampPosition(plotLeft, plotWidth, paintXCurrentPosition);
        }
        if (paintXCurrentPosition < plotLeft) {
            paintXCurrentPosition = plotLeft;
        } else if (plotRight < paintXCurrentPosition) {
            paintXCurrentPosition = plotRight;
        }

        int selectedIndex = settings.getSelectedIndex();
        float barWidthValue = scaler.getEffectiveScale();
        float halfBarWidth = barWidthValue / 2.0F;
        int currentIndex = settings.getCursorIndex();
        int dataSize = dataSource.size();
        long labelTime = dataSource.getPriceMultiplier();
        int index = 0;

        // Scans bars from the left and stops at the first bar whose centre plus half a bar, less
        // the horizontal margin, lies right of the cursor, or at the last bar; the cursor then
        // jumps to that bar's centre. A bar starting beyond plotRight steps back one index, which
        // yields -1 if it is bar 0. With no data the index ends as -1 and nothing is drawn.
        while (true) {
            if (index >= dataSize) {
                index = -1;
                break;
            }
            float barStartX = scaler.toPixel(index);
            if (paintXCurrentPosition < barStartX + halfBarWidth - widthPadding || index == dataSize - 1) {
                paintXCurrentPosition = (int)barStartX;
                break;
            }
            if (barStartX - halfBarWidth > plotRight) {
                --index;
                break;
            }
            ++index;
        }

        if (index != -1) {
            Tick2 bar = dataSource.getColumn(index);
            float barX = scaler.toPixel(index);

            // The clip is closed in the finally block, so an exception inside the drawing still
            // reaches endClip.
            beginClip(plotLeft, plotRight, plotTop, plotBottom, barWidthValue);
            try {
                // A LINE chart marks the close price, a ZBAR chart gets only the box, and every
                // other type draws the full candle.
                if (ChartType.LINE == chartType) {
                    drawPriceLine(barX, priceScaler.toIntPixel(bar.getClose()));
                } else if (ChartType.ZBAR != chartType) {
                    drawCandleIfVisible(layout, chartType, barWidth, priceScaler, bar, barX, halfBarWidth);
                }
                drawBoxAt(paintXCurrentPosition, selectedIndex, plotLeft, layout.getRight(), plotTop, plotBottom);
            } finally {
                endClip(settings, layout, false);
            }

            int updatedIndex = drawBarLabel(index, paintXCurrentPosition, bar, labelParams.getTimeAt(index), labelTime,
                chartType, dataSource.getControl(), textHeight, settings, layout);
            // The settings are written only when drawBarLabel returns an index different from the
            // one read before drawing.
            if (updatedIndex != currentIndex) {
                settings.setCursorIndex(updatedIndex);
            }
        }
    }

    public abstract void drawPriceLine(float x, int y);

    public abstract void drawLineX(int startX, int startY, int endX, int endY, boolean focused, boolean alternating);

    public abstract void drawBarEnd(int left, int right, ValueScaler scaler);

    public abstract void drawTextAt(int x, int top, int bottom, int alignment, String text);

    /**
     * Draws the time-axis labels and their vertical grid lines in one or two rows, each row with
     * its own collision tracker. Returns false as soon as canDraw fails.
     */
    public boolean drawLabels(ChartPaintSettings settings, float padding, SeriesLayout layout) {
        int bottom = layout.getBottom();
        boolean dualLabels = secondaryLabelParams != null;
        float totalPadding = dualLabels ? padding * 2.0F : padding;
        // labelY works out to the midpoint of the area above the padding. For example, with top 0,
        // bottom 100 and one row with padding 10, y is 45 and labelY is 45; with two rows, the
        // total padding is 20, labelY is 40 and the second row sits at 50.
        float y = (bottom - layout.getTop() - totalPadding) / 2.0F;

        if (!canDraw()) {
            return false;
        } else {
            int startIndex = layout.getFirstVisibleIndex();
            int endIndex = layout.getLastVisibleIndex();
            long startTime = dataSource.getRowValue(startIndex);
            long endTime = dataSource.getRowValue(endIndex);
            boolean force = settings.isForceLabels();
            // In date mode only scales of six days and up are offered. With a second row, the
            // first row gets the fine scales while the second row is built from week scale up.
            TimeLabelParams.TimeScale[] scales = labelParams.isDateMode()
                ? TimeLabelParams.TimeScale.FROM_SIX_DAYS
                : (dualLabels ? TimeLabelParams.TimeScale.FINE_SCALES : TimeLabelParams.TimeScale.ALL_SCALES);
            labelParams.buildLabels(scales, startTime, endTime, force);

            int labelCount = labelParams.getLabelCount();
            LabelCollisionTracker collisions = new LabelCollisionTracker();
            float labelY = bottom - totalPadding - y;
            // The width of a space is the minimum gap between neighbouring label texts. Half the
            // width of a sample time string is how close a label may come to an existing grid
            // line.
            float slashWidth = measureText(" ");
            float maxDigitHalfWidth = measureText("20:00") / 2.0F;

            boolean showLabels = layout.isShowTimeLabels();
            for (int idx = 0; idx < labelCount; idx++) {
                placeLabel(false, labelParams, idx, showLabels, collisions, labelY, layout, slashWidth, maxDigitHalfWidth, settings);
            }

            if (!canDraw()) {
                return false;
            } else {
                if (dualLabels) {
                    LabelCollisionTracker secondaryCollisions = new LabelCollisionTracker();
                    float yShift = labelY + padding;
                    secondaryLabelParams.buildLabels(TimeLabelParams.TimeScale.FROM_WEEK, startTime, endTime, force);
                    int secondaryCount = secondaryLabelParams.getLabelCount();
                    // The second row's text is shown only when the first row's is, but its grid
                    // lines and reserved ranges are still processed through placeLabel.
                    boolean secondaryShow = hasSecondaryLabels() && showLabels;

                    for (int idx = 0; idx < secondaryCount; idx++) {
                        placeLabel(true, secondaryLabelParams, idx, secondaryShow, secondaryCollisions, yShift, layout, slashWidth, maxDigitHalfWidth, settings);
                    }
                }

                return true;
            }
        }
    }

    public abstract void drawBoxAt(int x, int selectedIndex, int left, int right, int top, int bottom);

    public abstract int drawBarLabel(int index, int x, Tick2 bar, long barLabelTime, long dateTime,
                                     ChartType chartType, PriceRule control, int textHeight,
                                     ChartPaintSettings settings, SeriesLayout layout);

    public abstract void drawLabelText(int centerX, float y, String text, int boxSize, boolean focused,
                                       boolean alternating, TimeLabelParams.LabelType labelType);

    /**
     * Places one label. The label index becomes an x pixel through the bar scaler, and the label
     * is dropped if it lies outside the plot or too near a grid line already drawn. Its text is
     * drawn centred only if it fits and keeps the minimum gap to earlier texts, and a grid line
     * follows whenever grid lines are on.
     */
    public final void placeLabel(boolean secondary, TimeLabelParams params, int index, boolean focused,
                                 LabelCollisionTracker collisions, float y, SeriesLayout layout,
                                 float slashWidth, float maxDigitHalfWidth, ChartPaintSettings settings) {
        TimeLabelParams.TimeLabel labelEntry = params.getLabel(index);
        int labelIndex = labelEntry.getIndex();
        int timeStepSize = layout.getData().toIntPixel(labelIndex);

        int paintXPosition;
        // In exitStrategy mode labels may run to the chart's full right edge instead of stopping
        // at the plot's right edge.
        if (settings.getMode() == ChartView.Mode.exitStrategy) {
            paintXPosition = settings.getChartLeft() + settings.getChartWidth();
        } else {
            paintXPosition = layout.getRight();
        }

        if (timeStepSize > paintXPosition) {
            return;
        }

        if (timeStepSize < layout.getLeft()) {
            return;
        }

        // The first label uses a margin of 0, so it is rejected only by a grid line at exactly the
        // same x.
        if (!collisions.isClearOf(timeStepSize, (index == 0) ? 0.0F : maxDigitHalfWidth)) {
            return;
        }

        String labelText = labelEntry.getLabel();
        int labelWidth = (int)measureText(labelText);
        float minimumGap = (index != 0) ? slashWidth : 0.0F;

        int labelStartX = timeStepSize - (labelWidth / 2);
        int labelEndX = timeStepSize + (labelWidth / 2);

        // The text range is reserved even when focused is false, so hidden labels still block
        // later ones in the same row.
        if (labelStartX >= 0 && labelEndX <= paintXPosition + 1 && collisions.isRangeFree(labelStartX, labelEndX, minimumGap)) {
            if (focused) {
                drawLabelText(timeStepSize, y, labelText, labelWidth, false, labelEntry.isExtended(), labelEntry.getType());
            }
            collisions.addOccupied(labelStartX, labelEndX);
        }

        // The grid line is drawn and recorded even when the text was rejected, so later labels
        // keep their distance from it.
        if (layout.isShowGridLines()) {
            int bottom = layout.getBottom();
            drawLineX(timeStepSize, layout.getTop(), timeStepSize, bottom, secondary, true);
            collisions.addPosition(timeStepSize);
        }

    }

    /**
     * Draws horizontal grid lines and price labels at every multiple of the layout's anchor step
     * between the scaler's low and high source values. When the mode does not paint prices, it
     * returns true without drawing anything.
     */
    public boolean drawPriceGrid(ChartPaintSettings settings, float labelMargin, long start, SeriesLayout layout) {
        if (!settings.getMode().paintPrice()) {
            return true;
        } else {
            int plotLeft = layout.getLeft();
            int plotRight = layout.getRight();
            int plotBottom = layout.getBottom();
            int plotTop = layout.getSequence();
            long gridSpacing = layout.getAnchorTime();
            ValueScaler valueScaler = layout.getCachedRange();
            double top = Math.min(valueScaler.getSrcMin(), valueScaler.getSrcMax());

            long priceValue;
            // Finds the first multiple of gridSpacing at or above the lower bound; gridSpacing
            // must be positive for these loops to end. For example, a bound of 103 with spacing 25
            // gives 125, and a bound of -60 gives -50.
            if (top > 0.0) {
                priceValue = 0L;
                while (priceValue < top) {
                    priceValue += gridSpacing;
                }
            } else {
                priceValue = 0L;
                while (priceValue - gridSpacing > top) {
                    priceValue -= gridSpacing;
                }
            }

            // The chosen formatter is stored on the layout as well as being used for the labels
            // drawn here.
            ValueFormatter formatter = createFormatter(gridSpacing, start);
            layout.setRenderer(formatter);

            // Labels start at the plot's right edge when the axis is on the right, otherwise at
            // the chart's left edge. The right-axis flag is also passed on to drawPriceText.
            int labelStartX = settings.isPriceAxisRight() ? plotRight : settings.getChartLeft();
            int labelEndX = plotTop - 2;
            boolean highlightLabels = settings.isPriceAxisRight();
            double bottom = Math.max(valueScaler.getSrcMin(), valueScaler.getSrcMax());
            int lineEndX = plotRight + plotTop;

            while (priceValue <= bottom) {
                int priceY = valueScaler.toIntPixel(priceValue);
                if (!canDraw()) {
                    return false;
                }

                drawLineX(plotLeft, priceY, lineEndX, priceY, false, false);
                // A label is skipped when it would sit within labelMargin of the plot bottom,
                // unless bottom labels are forced.
                if (settings.isShowPriceLabels() && (settings.isShowBottomPriceLabel() || priceY + labelMargin < plotBottom)) {
                    drawPriceText(labelStartX, priceY, labelEndX, formatter.format(priceValue, start), highlightLabels);
                }

                priceValue += gridSpacing;
            }

            return true;
        }
    }

    public abstract void drawPriceText(int x, int y, int width, String text, boolean rightAxis);

    public abstract void drawBar(float barLeft, float barRight, float barBottom, float barTop, boolean outlined, Tick2 bar);

    public abstract void beginDraw(ChartPaintSettings settings, ChartType type, SeriesLayout layout);

    public abstract void drawBackground(int left, int bottom, int right, int top);

    /**
     * Sets the data source's range to a nice step sized for the rows left after the time-axis
     * label rows and the scroll offset are taken away, starting from the multiple of that step
     * nearest the limit on the outer side.
     */
    public void adjustScrollOffset(ChartPaintSettings settings, int rowIndex, boolean offsetEnabled) {
        int labelStep = getLabelSpan();
        // A negative top offset means none is set, and half a label span is used instead.
        int scrollIndex = settings.getTopOffset() > -1 ? settings.getTopOffset() : labelStep / 2;

        int positionOffset;
        // Mirrors computeLayout's reservation of one or two label spans plus 2 pixels. Here two
        // spans are reserved only when the second row already holds labels.
        if (offsetEnabled) {
            if (secondaryEnabled && secondaryLabelParams != null && secondaryLabelParams.getLabelCount() > 0) {
                positionOffset = labelStep * 2;
            } else {
                positionOffset = labelStep;
            }
            positionOffset += 2;
        } else {
            positionOffset = 0;
        }

        int labelIndex = rowIndex - positionOffset - scrollIndex;
        long endValue = getTimeAt(labelIndex);
        long maxValue = dataSource.getLimit();

        // Long.MIN_VALUE and Long.MAX_VALUE are the sentinels for an unset range, as in drawChart.
        if (dataSource.getTotal() != Long.MIN_VALUE && maxValue != Long.MAX_VALUE) {
            long currentValue;
            // For a positive limit, the start is the first multiple of the step at or above it;
            // otherwise it is the first multiple at or below it. For example, a limit of -60 with
            // a step of 25 gives -75. A step of 0 would keep these loops from ending.
            if (maxValue > 0L) {
                currentValue = 0L;
                while (currentValue < maxValue) {
                    currentValue += endValue;
                }
            } else {
                currentValue = 0L;
                while (currentValue > maxValue) {
                    currentValue -= endValue;
                }
            }

            dataSource.setRange(currentValue, endValue);
        }
    }

    public abstract void endDraw();

    public abstract void endClip(ChartPaintSettings chartPaintSettings, SeriesLayout seriesLayout, boolean clipEnabled);

    public abstract int getLabelSpan();

    public abstract float measureText(String text);

    /**
     * Builds the layout for the data source's current value range, with no rows reserved for time
     * labels and the settings' full height.
     */
    public SeriesLayout createLayout(ChartPaintSettings settings) {
        long viewportMax = dataSource.getLimit();
        long viewportMin = dataSource.getTotal();
        return computeLayout(settings, viewportMax, viewportMin, false, settings.getHeight());
    }

    /**
     * Computes every pixel measure for one frame. It returns null when the vertical or horizontal
     * space comes out non-positive. Along the way it registers the bar scaler on the settings, and
     * it may pan it so that no gap is left at the right end of the data.
     */
    public SeriesLayout computeLayout(ChartPaintSettings paintSettings, long viewportMax, long viewportMin,
                                      boolean secondaryLabels, int paintXAxis) {
        int textHeight = getLabelSpan();
        int leftX = Math.max(0, paintSettings.getTopOffset());
        int plotLeft;

        // When labels are requested, one or two label spans plus 2 pixels are kept free. For
        // example, height 400 with two rows of 20 (42 pixels) and top offset 10 leaves a plot
        // height of 348.
        if (secondaryLabels) {
            if (hasSecondaryLabels()) {
                textHeight *= 2;
            }
            textHeight += 2;
        } else {
            textHeight = 0;
        }

        int plotTop = paintSettings.getChartTop() + leftX;
        int xAxisWidth = paintXAxis - textHeight - leftX;
        if (xAxisWidth <= 0) {
            return null;
        }
        int plotBottom = plotTop + xAxisWidth;
        // The price step comes from the plot height and the value range, and auto label widths are
        // measured with labels formatted at that step.
        long zoomInterval = getStepSize(xAxisWidth, viewportMin, viewportMax);

        int labelTextWidth;
        if (paintSettings.isShowPriceLabels()) {
            labelTextWidth = paintSettings.isAutoLabelWidth() ? getLabelWidthPx(zoomInterval)
                : (paintSettings.getPriceLabelWidth() > 0 ? paintSettings.getPriceLabelWidth() : measureMaxLabelWidth());
        } else {
            labelTextWidth = paintSettings.getMargin();
        }

        // The price labels take one side and the margin the other. For example, with chart left 0,
        // width 500, labels 60 and margin 10 on a right axis, plotLeft is 10, the width is 430 and
        // plotRight is 440.
        plotLeft = paintSettings.getChartLeft() + (paintSettings.isPriceAxisRight() ? paintSettings.getMargin() : labelTextWidth);
        int totalWidth = paintSettings.getChartWidth() - labelTextWidth - paintSettings.getMargin();
        int plotRight = plotLeft + totalWidth;
        // Bars are laid out over the data source's fraction of the width. The right end is kept at
        // least one pixel past plotLeft so the scaler range never collapses.
        double totalWidth2 = totalWidth * dataSource.getRatio();
        int scaledWidth = (int)(plotLeft + totalWidth2);
        if (scaledWidth <= plotLeft) {
            scaledWidth = plotLeft + 1;
        }

        int effectiveSpace;

        if (totalWidth <= 0) {
            return null;
        }

        PlotPoint plotPoint = paintSettings.getPlotPoint();

        int barCount = plotPoint.getCount();
        double barIndex = plotPoint.getFirstBar();
        // Bar indices firstBar through firstBar + count - 1 fill the width. Half-bar padding
        // widens that range by half a bar on each side so that the edge bars fit whole.
        double handleIndex = barCount - 1 + barIndex;

        if (paintSettings.isHalfBarPadding()) {
            barIndex -= 0.5;
            handleIndex += 0.5;
        }

        float paddingFactor = getPadding();
        ChartView.Mode mode = paintSettings.getMode();
        boolean impactApp = mode == ChartView.Mode.impactApp;
        if (impactApp) {
            scaledWidth = (int)(scaledWidth - 6.0F * paddingFactor);
        }
        effectiveSpace = scaledWidth - plotLeft;
        // In exitStrategy mode, the whole bar mapping is shifted left by half the usable width.
        int exitStrategyShift = mode == ChartView.Mode.exitStrategy ? (int)(effectiveSpace / 2.0) : 0;
        ValueScaler priceScaler = new ValueScaler(barIndex, handleIndex, plotLeft - exitStrategyShift, scaledWidth - exitStrategyShift);
        paintSettings.setBarScaler(priceScaler);

        double barWidth = priceScaler.getEffectiveScale();
        double halfBarWidth = barWidth / 2.0;
        float firstX = priceScaler.toPixel(0L);
        float lastX = priceScaler.toPixel(dataSource.size() - 1);
        // These are the pixel edges of the first and last data bars, used for the pan adjustments
        // below.
        float firstEdge = (float)(firstX - halfBarWidth);
        float lastEdge = (float)(lastX + halfBarWidth);

        boolean globalPaused = Control.isGlobalPaused();
        // Diagnostic logging here and below runs only while the global pause flag is set.
        if (globalPaused) {
            MessageUtils.logInfo(" plotLeftX=" + plotLeft +
                "; leftBarLeft=" + firstEdge +
                "; leftBarCenter=" + firstX +
                "; rightBarCenter=" + lastX +
                "; rightBarRight=" + lastEdge +
                "; plotRightXScaled=" + scaledWidth +
                "; barSize=" + barWidth);
        }

        float availableRightFix = scaledWidth - lastEdge - exitStrategyShift;
        float requiredRightFix = plotLeft - firstEdge;
        float scaleFactor = priceScaler.getEffectiveScale();
        if (globalPaused) {
            MessageUtils.logInfo("  wantZoomFixRight=" + availableRightFix +
                "; haveZoomFixRight=" + requiredRightFix +
                " | scaleFactor=" + scaleFactor);
        }

        // If space is left right of the last bar and it amounts to more than 0.1 bar, the bars are
        // dragged right to close it and the settings are told the pan in bars. Otherwise, when
        // there is a gap at the left and the last bar overhangs the right edge, the smaller of the
        // two is dragged left. For example, a gap of 50, an overhang of 30 and a bar width of 10
        // give a drag of -30 and a pan of +3 bars.
        zoomFix: {
            if (availableRightFix > 0.0F) {
                float zoomPanFix = availableRightFix / scaleFactor;
                if (globalPaused) {
                    MessageUtils.logInfo("   zoomPanFixRightScaled=" + zoomPanFix);
                }
                if (zoomPanFix > 0.1) {
                    priceScaler.drag(zoomPanFix * scaleFactor);
                    paintSettings.adjustZoomPan(-zoomPanFix);
                    break zoomFix;
                }
            }

            boolean panAllowed = paintSettings.canPanBack();
            availableRightFix = firstEdge - plotLeft;
            if (panAllowed) {
                // When panning back is allowed, 20% of the plot width is left open at the left
                // before any gap counts.
                availableRightFix -= totalWidth * 0.2F;
            }
            requiredRightFix = lastEdge - scaledWidth;
            if (globalPaused) {
                MessageUtils.logInfo("  wantZoomFixLeft=" + availableRightFix +
                    "; haveZoomFixLeft=" + requiredRightFix +
                    " | canPanBack=" + panAllowed);
            }

            if (availableRightFix > 0.0F && requiredRightFix > 0.0F) {
                float zoomPanFix = Math.min(availableRightFix, requiredRightFix);
                float zoomPanFixLeftScaled = zoomPanFix / scaleFactor;
                if (globalPaused) {
                    MessageUtils.logInfo("   zoomPanFixLeft=" + zoomPanFix + "; zoomPanFixLeftScaled=" + zoomPanFixLeftScaled);
                }
                if (zoomPanFixLeftScaled > 0.1) {
                    priceScaler.drag(-zoomPanFixLeftScaled * scaleFactor);
                    paintSettings.adjustZoomPan(zoomPanFixLeftScaled);
                }
            }
        }

        // An initial drag rate is a fraction of the plot width, applied in pixels after the edge
        // adjustment and reported to the settings.
        Float initDragRate = paintSettings.getPlotPoint().getInitDragRate();
        if (initDragRate != null) {
            float initDragDx = totalWidth * initDragRate;
            if (globalPaused) {
                MessageUtils.logInfo("apply initDragRate=" + initDragRate + "; plotWidth=" + totalWidth + " => apply initDragDx=" + initDragDx);
            }
            priceScaler.drag(initDragDx);
            paintSettings.applyInitDrag(initDragDx);
        }

        ChartType chartType = paintSettings.getChartType();
        int barInterval = paintSettings.getBarInterval();
        boolean drawAllBars = ChartType.LINE == chartType || barInterval == 1;
        // A bar interval of 1 or less is replaced by pixels per bar, with a minimum of 1. For
        // example, 430 pixels over 50 bars gives 8.
        if (barInterval <= 1) {
            barInterval = divideAtLeastOne(barCount, (int)totalWidth2);
        }

        int stepSize = drawAllBars ? 1 : barInterval;
        // oddAdjust is 1 for an even step and 0 for an odd one, so stepEvenValue is the largest
        // odd value not above the step.
        int oddAdjust = Math.abs(stepSize % 2 - 1);
        int stepEvenValue = stepSize - oddAdjust;
        boolean notLineChart = ChartType.LINE != chartType;
        int paddingCount = 0;
        int sidePadding = 0;
        int bodyWidth;
        // Wide candles and bars lose about 14% of the odd width on each side, unless that would
        // leave a body under 5 pixels. For example, step 10 gives a padding of 1 and a body of 8,
        // and the even-step rule below then makes the padding 2 and the body 7 while sidePadding
        // stays 1.
        if (!drawAllBars && notLineChart && stepEvenValue >= 7) {
            paddingCount = (int)NumberUtils.round(stepEvenValue * 0.14);
            if (stepEvenValue - (paddingCount * 2) < 5) {
                paddingCount = 0;
            }
            bodyWidth = stepSize - paddingCount * 2;
            sidePadding = paddingCount;
        } else {
            bodyWidth = stepSize;
        }
        if (!drawAllBars && notLineChart && oddAdjust > 0 && stepSize > 1) {
            ++paddingCount;
            --bodyWidth;
        }

        float halfRightPadding = paddingFactor / 2.0F;
        // impactApp mode keeps four times the usual padding above the values, while the bottom
        // keeps half a padding unit in every mode.
        float topPadding = impactApp ? paddingFactor * 2.0F : halfRightPadding;
        long scaleTop = (long)(plotTop + paintSettings.getVerticalPadding() + topPadding);
        long scaleBottom = (long)(plotBottom - paintSettings.getVerticalPadding() - halfRightPadding);
        // The vertical scaler maps viewportMax to the padded top and viewportMin to the padded
        // bottom.
        ValueScaler scalerLabel = new ValueScaler(viewportMax, viewportMin, scaleTop, scaleBottom, true);
        return new SeriesLayout(
            plotLeft,
            plotRight,
            totalWidth,
            plotBottom,
            plotTop,
            xAxisWidth,
            zoomInterval,
            labelTextWidth,
            drawAllBars,
            stepSize,
            barInterval,
            paddingCount,
            sidePadding,
            bodyWidth,
            priceScaler,
            scalerLabel);

    }

    public boolean isCompact() {
        return false;
    }

    public abstract float getPadding();

    public void redraw(SeriesLayout layout) {
        // Repaints only the vertical grid, anchored at the layout's left-top corner, with the
        // redraw flag set.
        drawVerticalGrid(layout.getLeft(), layout.getTop(), true);
    }

    /**
     * Runs one frame in a fixed order: background, price grid, time labels, bars, optional
     * annotations, vertical grid and borders. Any phase that returns false, or a failing canDraw,
     * ends the frame with false.
     */
    public boolean drawChart(ChartPaintSettings settings, SeriesLayout layout) {
        int plotLeft = layout.getLeft();
        int plotRight = layout.getRight();
        int plotTop = layout.getTop();
        int plotBottom = layout.getBottom();

        drawBackground(plotLeft, plotBottom, plotRight, plotTop);
        long viewportMin = dataSource.getLimit();
        long viewportMax = dataSource.getTotal();
        // With no value range yet, only the background is drawn.
        if (viewportMax == Long.MIN_VALUE || viewportMin == Long.MAX_VALUE) {
            return false;
        }

        int xAxisPadding = getLabelSpan();
        // Single-pass mode draws only the cursor marker and its label over the background.
        if (settings.isSinglePass()) {
            if (canDraw()) {
                drawPriceLabel(settings, xAxisPadding, layout);
                return canDraw();
            }
            return false;
        }

        if (!drawPriceGrid(settings, xAxisPadding, dataSource.getPriceMultiplier(), layout)) {
            return false;
        }

        if (!drawLabels(settings, xAxisPadding, layout)) {
            return false;
        }

        if (!drawBars(settings, settings.getChartType(), layout)) {
            return false;
        }
        if (!canDraw()) {
            return false;
        }

        if (settings.isShowAnnotations() && !drawStaggeredLabels(xAxisPadding, layout)) {
            return false;
        }
        // The vertical grid is drawn only when the data source reports a mode.
        if (dataSource.getMode() != null) {
            drawVerticalGrid(plotLeft, plotTop, false);
        }

        if (!canDraw()) {
            return false;
        }

        drawGridLines(plotLeft, plotRight, plotTop, plotBottom, layout);
        return canDraw();
    }

    /**
     * Holds two kinds of records for one label row: grid-line x positions, and occupied text
     * ranges kept as parallel start and end lists that share an index.
     */
    public static class LabelCollisionTracker {
        public List positions = new ArrayList();
        public List occupiedStarts = new ArrayList();
        public List occupiedEnds = new ArrayList();

        public void addPosition(int x) {
            positions.add(x);
        }

        public void addOccupied(int start, int end) {
            occupiedStarts.add(start);
            occupiedEnds.add(end);
        }

        /**
         * Each difference is x minus a recorded position, so positive values are positions left of
         * x. The nearest distance on each side must exceed the margin, and an exact match fails at
         * once. For example, positions 100 and 160 with x at 130 pass with margin 20 and fail with
         * margin 30; an empty list always passes.
         */
        public boolean isClearOf(int x, float margin) {
            int nearestRight = Integer.MAX_VALUE;
            int nearestLeft = Integer.MAX_VALUE;
            for (Iterator iterator = positions.iterator(); iterator.hasNext(); ) {
                int existingX = x - ((Integer)iterator.next()).intValue();
                if (existingX > 0) {
                    nearestRight = Math.min(nearestRight, existingX);
                } else if (existingX < 0) {
                    nearestLeft = Math.min(nearestLeft, -existingX);
                } else {
                    return false;
                }
            }
            return nearestRight > margin && nearestLeft > margin;
        }

        /**
         * A range passes only if every occupied range lies wholly to one side with a gap of at
         * least the margin. For example, with [50, 80] occupied, [85, 120] passes with margin 4
         * (gap 5) and fails with margin 6; any overlap fails.
         */
        public boolean isRangeFree(int startX, int endX, float margin) {
            int numOccupiedStarts = occupiedStarts.size();
            int numOccupiedEnds = occupiedEnds.size();
            for (int i = 0; i < numOccupiedStarts && i < numOccupiedEnds; ++i) {
                Integer rangeStartI = (Integer)occupiedStarts.get(i);
                Integer rangeEndI = (Integer)occupiedEnds.get(i);
                if (rangeStartI.intValue() > endX) {
                    if (rangeStartI.intValue() - endX < margin) {
                        return false;
                    }
                } else {
                    if (rangeEndI.intValue() >= startX) {
                        return false;
                    }
                    if (startX - rangeEndI.intValue() < margin) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * The larger of a quarter of the width and 50 density-scaled pixels. For example, width 400 at
     * density 2 gives 100.
     */
    public final int getMinSpacing(int n) {
        return Math.max(n >> 2, (int)(getDensity() * 50.0F));
    }

    public abstract void drawHorizontalGrid(int left, int right, int top, int bottom);

    public abstract int getTextHeight();

    public abstract void beginClip(int left, int right, int top, int bottom, float clipWidth);

    /**
     * Formats the data source's timestamp, limit and total with a formatter chosen for the given
     * value and the price multiplier, and keeps the longest string so that width measurements
     * cover the widest label.
     */
    public final String formatLabel(long timestamp, PriceDataSource data) {
        long step = data.getPriceMultiplier();
        ValueFormatter formatter = createFormatter(timestamp, step);
        String result = formatter.format(data.getTimestamp(), step);
        String result2 = formatter.format(data.getLimit(), step);
        if (result2.length() > result.length()) {
            result = result2;
        }
        String result3 = formatter.format(data.getTotal(), step);
        if (result3.length() > result.length()) {
            result = result3;
        }

        return result;
    }

    public TimeLabelParams getLabelParams() {
        return labelParams;
    }

    public int getLabelWidthPx(long value) {
        return (int)Math.floor(measureText(formatLabel(value, dataSource)));
    }

    public abstract float getDensity();

    /**
     * Moves x left by half a label span, or by one and a half spans for dates. A result at or
     * below 0 gives -1; otherwise it returns the pixel width of the widest label at the nice step
     * for the remaining span.
     */
    public int findLabelIndex(int x, boolean isDate) {
        int labelWidth = getLabelSpan() / 2;
        x -= (isDate ? getLabelSpan() : 0) + labelWidth;
        if (x <= 0) {
            return -1;
        } else {
            long timeValue = getTimeAt(x);
            return getLabelWidthPx(timeValue);
        }
    }

    /**
     * The anchor step set here is the spacing drawPriceGrid later uses for its lines.
     */
    public void applyViewport(SeriesLayout layout, MinMax barsRange) {
        layout.applyTransform(barsRange);
        layout.setAnchorTime(getStepSize(layout.getHeight(), barsRange.getMax(), barsRange.getMin()));
    }

    /**
     * Leaves positions alone unless they come within the minimum spacing of an edge, then pushes
     * them further out. For example, with spacing 100 an offset of 80 becomes 60; with width 400
     * an offset of 350 becomes 450, capped at 400. A negative result is possible, and
     * drawPriceLabel clamps it to the plot afterwards.
     */
    public final int clampPosition(int startX, int availableWidth, int currentX) {
        int leftAdjust = currentX - startX;
        int minPadding = getMinSpacing(availableWidth);

        if (leftAdjust < minPadding) {
            leftAdjust = minPadding - (minPadding - leftAdjust << 1);
        } else {
            int rightMin = availableWidth - minPadding;
            if (leftAdjust > rightMin) {
                int mirrored = leftAdjust + (leftAdjust - rightMin << 1);
                leftAdjust = mirrored > availableWidth ? availableWidth : mirrored;
            }
        }

        return startX + leftAdjust;
    }

    public boolean hasSecondaryLabels() {
        return secondaryEnabled && secondaryLabelParams != null;
    }

    /**
     * Gives the plot point the pixel drag range and scale limits that keep the data bars from
     * leaving the plot. The edges use half a bar of overflow only with half-bar padding.
     */
    public final void adjustDragLimits(ChartPaintSettings settings, int paintXAxisLeft, int paintXAxisRight,
                                       ValueScaler priceScaler, float valueStep, int valueCount) {
        boolean allowEndOverflow = settings.isHalfBarPadding();
        float halfStep = valueStep / 2.0F;
        float firstX = priceScaler.toPixel(0L);
        float lastX = priceScaler.toPixel(valueCount - 1);
        float firstLeft = firstX - (allowEndOverflow ? halfStep : 0.0F);
        float lastRight = (allowEndOverflow ? halfStep : 0.0F) + lastX;
        int plotWidth = paintXAxisRight - paintXAxisLeft;
        boolean allowPanBack = settings.canPanBack();
        float panLimitLeft = paintXAxisLeft;
        // Permitted panning back, or a first bar already more than one bar in from the left, moves
        // the left limit right by the larger of 20% of the width and one bar.
        if (allowPanBack || firstLeft > panLimitLeft + valueStep) {
            panLimitLeft += Math.max(plotWidth * 0.2F, valueStep);
        }

        float panLimitRight = paintXAxisRight;
        boolean globalPaused = Control.isGlobalPaused();
        if (globalPaused) {
            MessageUtils.logInfo("oneBarWidth=" + valueStep +
                "; canPanBack=" + allowPanBack +
                "; plotLeftX=" + paintXAxisLeft +
                "; firstBarX=" + firstX +
                "; lastBarX=" + lastX +
                "; firstBarLeftX=" + firstLeft +
                "; lastBarRightX=" + lastRight +
                "; plotWidth=" + plotWidth +
                "; limitLeftX=" + panLimitLeft +
                "; limitRightX=" + panLimitRight);
        }

        double chartWidthScaleFactor = settings.getChartWidthScaleFactor();
        // A width scale factor below 1 puts the left limit that fraction of the width short of the
        // right edge, leaving the rest as space to the right.
        if (chartWidthScaleFactor < 1.0) {
            double width = plotWidth;
            float rightExtraSpace = (float)(width - chartWidthScaleFactor * width);
            panLimitLeft = panLimitRight - rightExtraSpace;
            if (globalPaused) {
                MessageUtils.logInfo(" chartWidthScaleFactor=" + chartWidthScaleFactor +
                    "; rightExtend=" + rightExtraSpace +
                    " => limitLeftX=" + panLimitLeft);
            }
        }

        float minDrag = panLimitRight - lastRight;
        float maxDrag = panLimitLeft - firstLeft;
        if (globalPaused) {
            MessageUtils.logInfo("  drag limits: min=" + minDrag + "; max=" + maxDrag);
        }

        PlotPoint plotPoint = settings.getPlotPoint();
        // The range is widened to include 0, so the current position is always inside it.
        plotPoint.setMinMax(Math.min(0.0F, minDrag), Math.max(0.0F, maxDrag));
        // Relates the plot width to the data's pixel span. For example, 400 pixels over 800 gives
        // 0.5, or 0.4 when panning back is allowed.
        float valuesPerInit = plotWidth / (lastRight - firstLeft);
        plotPoint.setScale(valueStep,
            allowPanBack ? valuesPerInit * 0.8F : valuesPerInit,
            plotWidth);
        plotPoint.setSize(valueStep);
    }

    public boolean isLeftOverflow() {
        return this.leftOverflow;
    }

    /**
     * Records how far a placeholder one slot after the last column reaches past the right edge,
     * but only when the last column is within one step of the plot; otherwise the overhang is 0.
     * For example, a slot at 398 with a step of 5 on a right edge at 400 gives 3.
     */
    public final void updateDragOffset(ChartPaintSettings settings, int paintXAxisLeft, int paintXAxisRight,
                                       ValueScaler priceScaler, float valueStep, int valueCount) {
        float correction = 0.0F;
        if (valueCount > 0) {
            float lastColX = priceScaler.toPixel(valueCount - 1);
            boolean lastColVisible = lastColX - valueStep < paintXAxisRight && lastColX + valueStep >= paintXAxisLeft;
            if (lastColVisible) {
                float nextPlaceholderX = priceScaler.toPixel(valueCount) + valueStep;
                if (nextPlaceholderX > paintXAxisRight) {
                    correction = nextPlaceholderX - paintXAxisRight;
                }
            }
        }
        settings.getPlotPoint().setRightOverhang(correction);
    }

    public ValueFormatter createFormatter(long valueStep, long valueStart) {
        return RangeFormatters.chooseFormatter(valueStep, valueStart, dataSource.getControl());
    }

    public PriceDataSource getDataSource() {
        return dataSource;
    }

    public int measureMaxLabelWidth() {
        // Width of a fixed sample price string plus 3 pixels, used when price labels have neither
        // an automatic nor a configured width.
        return (int)(measureText("8.8888") + 3.0F);
    }

    public final long getTimeAt(int index) {
        // Treats the index as a pixel span and returns the nice step for the data source's range
        // over it.
        return getStepSize(index, dataSource.getTotal(), dataSource.getLimit());
    }

    /**
     * Steps are never finer than the price multiplier divided by the control's denominator. With
     * no control, or a zero denominator, there is no lower bound, and one label span is the pixel
     * size of a step.
     */
    public final long getStepSize(int availableSpan, long start, long end) {
        long priceForDisplay = dataSource.getPriceMultiplier();
        PriceRule control = dataSource.getControl();
        int denominator = control == null ? 0 : control.getDenominator();
        long minStepSize = denominator != 0 ? priceForDisplay / denominator : 0L;
        return niceStep(availableSpan, start, end, getLabelSpan(), minStepSize);
    }

    public abstract boolean canDraw();

    /**
     * Draws annotation texts. The horizontal grid is drawn first, and endDraw runs in the finally
     * block on every exit from the loop, including early false returns.
     */
    public final boolean drawStaggeredLabels(int paddingY, SeriesLayout layout) {
        int count = dataSource.getCapacity();
        if (count <= 0) {
            return true;
        }

        int plotLeft = layout.getLeft();
        int plotRight = layout.getRight();
        int plotTop = layout.getTop();
        int plotBottom = layout.getBottom();
        drawHorizontalGrid(plotLeft, plotRight, plotTop, plotBottom);

        try {
            // right edge of the last label placed in each of the five rows
            float[] widthSkips = new float[5];
            for (int i = 0; i < 5; i++) {
                widthSkips[i] = 0.0F;
            }

            ValueScaler valueScaler = layout.getData();
            ValueScaler priceScaler = layout.getCachedRange();
            int skipIndex = 0;
            while (skipIndex < count) {
                AnnotationData data = dataSource.getEntry(skipIndex);
                int position = labelSteps[skipIndex];
                // An entry whose label search found nothing stops all annotation drawing with
                // false.
                if (position == -1) {
                    return false;
                }

                int textX = valueScaler.toIntPixel(position);
                String info = data.getText();
                float textWidth = measureText(info);
                float halfText = textWidth / 2.0F;
                float leftBound = textX - halfText;
                float rightBound = textX + halfText;
                int alignment = 0;
                // Text is centred on its x, but it turns left-aligned (alignment 1) past the left
                // edge and right-aligned (-1) past the right edge.
                if (leftBound < plotLeft) {
                    leftBound = textX;
                    rightBound = textX + textWidth;
                    alignment = 1;
                } else if (rightBound > plotRight) {
                    leftBound = textX - textWidth;
                    rightBound = textX;
                    alignment = -1;
                }

                String flag = data.getFlag();
                // "x" texts stack upward from the bottom in rows one paddingY apart, each going to
                // the lowest row that is empty or whose last text ends left of this one; a text
                // that fits none of the five rows is skipped. "f" texts sit at the value of their
                // bar, and any other flag draws nothing.
                if ("x".equals(flag)) {
                    int row = 0;
                    while (row < 5) {
                        if (widthSkips[row] == 0.0F || widthSkips[row] < leftBound) {
                            if (!canDraw()) {
                                return false;
                            }

                            drawTextAt(textX, plotBottom - paddingY * row - getTextHeight(), plotBottom, alignment, info);
                            widthSkips[row] = rightBound;
                            break;
                        }
                        row++;
                    }
                } else if ("f".equals(flag)) {
                    long value = dataSource.getValueAt(position);
                    int valueY = priceScaler.toIntPixel(value);
                    if (!canDraw()) {
                        return false;
                    }
                    drawTextAt(textX, valueY - getTextHeight() / 2, valueY, alignment, info);
                }

                skipIndex++;
            }
            return true;
        } finally {
            endDraw();
        }
    }

    public abstract void drawTicks(float centerX, float highY, float lowY, float left, float right,
                                   float openY, float closeY, int barWidth,
                                   ChartType chartType, Tick2 bar, SeriesLayout layout);

    public abstract void drawTickLine(float x, int startY, int endY);

    public final void drawCandleIfVisible(SeriesLayout layout, ChartType type, int barWidth, ValueScaler priceScaler,
                                          Tick2 bar, float x, float halfWidth) {
        // Bars that are not complete are skipped. The others have their prices converted to y and
        // are passed with their horizontal extent to drawTicks.
        if (!bar.isComplete()) {
            return;
        }

        float highY = priceScaler.toPixel(bar.getHigh());
        float lowY = priceScaler.toPixel(bar.getLow());
        float left = x - halfWidth;
        float right = x + halfWidth;
        float openY = priceScaler.toPixel(bar.getOpen());
        float closeY = priceScaler.toPixel(bar.getClose());
        drawTicks(x, highY, lowY, left, right, openY, closeY, barWidth, type, bar, layout);
    }

    /**
     * Draws the visible bars inside a clip, with canDraw polled before each column. When the
     * layout is draggable, it then updates the drag limits and the first-bar edge, and after
     * closing the clip it calls drawBarEnd.
     */
    public boolean drawBars(ChartPaintSettings settings, ChartType chartType, SeriesLayout layout) {
        int plotLeft = layout.getLeft();
        int plotRight = layout.getRight();
        int plotTop = layout.getTop();
        int plotBottom = layout.getBottom();
        int barSpacing = layout.getMarginY();
        int candleSpacing = layout.getMarginX();
        int xAxisPadding = layout.getLabelCount();
        ValueScaler labelScaler = layout.getData();
        ValueScaler priceScaler = layout.getCachedRange();
        // Bars get outlines only when the label count is at least 4, there are no margins, and the
        // bars are wider than one pixel.
        boolean withVolume = xAxisPadding >= 4 && barSpacing == 0 && candleSpacing == 0;
        float oneUints = labelScaler.getEffectiveScale();
        float halfBarWidth = oneUints / 2.0F;
        boolean paintAsOnePixel = oneUints - barSpacing - candleSpacing < 2.0F;
        int candleCount = dataSource.size();
        int firstColumnIndex = layout.getFirstVisibleIndex();
        int lastColumnIndex = layout.getLastVisibleIndex();

        beginClip(plotLeft, plotRight, plotTop, plotBottom, oneUints);

        try {
            beginDraw(settings, chartType, layout);
            float scaleFactor = labelScaler.getZoom();
            boolean isLineChart = ChartType.LINE == chartType;
            boolean isBarChart = ChartType.BAR == chartType;
            float packedHalfWidth = halfBarWidth;

            // Candle-style types shrink each half width by the candle spacing times the zoom below
            // 1, or times its square root at 1 and above. For example, zoom 4 and spacing 1 remove
            // 2 pixels.
            if (!isLineChart && !isBarChart) {
                float packMultiplier = scaleFactor < 1.0F ? scaleFactor : (float)Math.sqrt(scaleFactor);
                packedHalfWidth = halfBarWidth - candleSpacing * packMultiplier;
            }

            float leftMostBarX = labelScaler.toPixel(-1L);
            float rightBoundaryClipX = leftMostBarX + halfBarWidth;
            int panPlotWidth = layout.getWidth();
            // Uses the virtual bar at index -1, whose right edge is also reported to the settings
            // when the layout is draggable.
            leftOverflow = leftMostBarX >= plotLeft || rightBoundaryClipX - plotLeft > panPlotWidth * 0.2F / 2.0F;

            // Line charts take one more column on each side so that neighbours just outside the
            // view are included.
            if (isLineChart) {
                if (firstColumnIndex > 0) {
                    --firstColumnIndex;
                }
                if (lastColumnIndex < candleCount - 1) {
                    ++lastColumnIndex;
                }
            }

            float DISPLAY_BAR_RATE = layout.getBarSpacing();
            int visibleCount;
            // A bar-display rate in [0, 1) draws only that fraction of the visible columns. For
            // example, columns 0 to 99 at 0.5 make the last column 50; a count of 0 still reaches
            // one column past the first.
            if (DISPLAY_BAR_RATE >= 0.0F && DISPLAY_BAR_RATE < 1.0F) {
                visibleCount = (int)((lastColumnIndex - firstColumnIndex + 1) * DISPLAY_BAR_RATE);
                lastColumnIndex = firstColumnIndex + (visibleCount == 0 ? 1 : visibleCount);
            }

            visibleCount = firstColumnIndex;
            while (visibleCount <= lastColumnIndex) {
                if (!canDraw()) {
                    return false;
                }

                float columnX = labelScaler.toPixel(visibleCount);
                long yValue;
                int e;
                if (isLineChart) {
                    yValue = dataSource.getValueAt(visibleCount);
                    // Long.MAX_VALUE marks a missing value, and such columns are skipped.
                    if (yValue != Long.MAX_VALUE) {
                        e = priceScaler.toIntPixel(yValue);
                        drawTickLine(columnX, plotBottom, e);
                    }
                } else if (ChartType.ZBAR == chartType) {
                    yValue = dataSource.getValueAt(visibleCount);
                    // Zero bars run from the value to the zero line, clipped to the plot's top and
                    // bottom, and collapse to a single x when bars are narrower than two pixels.
                    if (yValue != Long.MAX_VALUE) {
                        int top = priceScaler.toIntPixel(yValue);
                        int bottom = priceScaler.toIntPixel(0L);
                        int startY = Math.min(top, bottom);
                        int endY = Math.max(top, bottom);
                        int saneStartY = Math.max(startY, plotTop);
                        int saneEndY = Math.min(endY, plotBottom);
                        float barLeft = paintAsOnePixel ? columnX : (columnX - packedHalfWidth);
                        float barRight = paintAsOnePixel ? columnX : (columnX + packedHalfWidth);
                        boolean barOutline = !paintAsOnePixel && withVolume;
                        drawBar(barLeft, barRight, saneEndY, saneStartY, barOutline, dataSource.getColumn(visibleCount));
                    }
                } else {
                    drawCandleIfVisible(layout, chartType, xAxisPadding, priceScaler, dataSource.getColumn(visibleCount),
                        columnX, packedHalfWidth);
                }

                ++visibleCount;
            }

            if (layout.isDraggable()) {
                adjustDragLimits(settings, plotLeft, plotRight, labelScaler, oneUints, candleCount);
                // The drag offset is computed with half a bar width as its step.
                updateDragOffset(settings, plotLeft, plotRight, labelScaler, halfBarWidth, candleCount);
                settings.setFirstBarEdge(rightBoundaryClipX);
            }
        } finally {
            // The clip flag tells endClip whether the drawn columns reached the last data column.
            endClip(settings, layout, lastColumnIndex == candleCount - 1);
        }

        drawBarEnd(plotLeft, plotRight, priceScaler);
        return true;
    }

    public void drawGridLines(int paintXAxisLeft, int paintXAxisRight, int paintXAxisTop, int paintXAxisBottom,
                              SeriesLayout layout) {
        // The left border sits one pixel outside the plot, and the right border and the bottom
        // line lie on the plot's edges.
        int offscreenMargin = paintXAxisLeft - 1;
        drawRangeLine(offscreenMargin, paintXAxisTop, offscreenMargin, paintXAxisBottom);
        drawRangeLine(paintXAxisRight, paintXAxisTop, paintXAxisRight, paintXAxisBottom);
        drawRangeLine(paintXAxisLeft, paintXAxisBottom, paintXAxisRight, paintXAxisBottom);
    }

    public abstract void drawRangeLine(int startX, int startY, int endX, int endY);

    public abstract void drawVerticalGrid(int left, int top, boolean redraw);
}
