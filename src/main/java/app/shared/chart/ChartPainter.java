/*
 * Holds every painter for one time-series chart and draws them onto an Android Canvas in a fixed
 * order. The constructor reads a snapshot of the series and picks a main painter from the trader
 * mode and chart type. It can also add a time-strip painter, study overlays, trader markers and a
 * secondary painter. paint() splits the height into a main area, an optional secondary price
 * layer, a separate-overlay band and a bottom time band. It then builds one SeriesLayout and draws
 * the main series, overlays, time band and vertical label, stopping at the first step that reports
 * failure. Fields such as volumeHeight and scale are written by the constructor or paint() and
 * read by the helper paint methods, so those helpers rely on paint() having run its earlier steps.
 */
package app.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import app.compat.AndroidResources;
import app.shared.activity.base.ChartSubscription;
import app.shared.util.BaseUIUtil;
import app.study.ChartType;
import app.study.ChoiceList;
import app.study.MinMax;
import app.study.PriceDataSource;
import app.study.SeriesLayout;
import app.study.ChartData;
import app.study.PlotPoint;
import app.study.TimeSeriesKey;

import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;

import control.Record;

import history.TimeSeriesData;
import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.List;

import res.DimenRes;
import res.StringRes;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Owns the painters of one chart. Several static helpers are shared with other chart code, and the
 * inner BarOverlayPainter reads this instance's main painter.
 */
public class ChartPainter {
    /**
     * Fixed at construction. When true, study overlays and trader markers are never created, the
     * painters get !readOnly as their interactive flag, and paint() enables fill on the incoming
     * settings.
     */
    public final boolean readOnly;

    public ChartType chartType;
    public BarGraphPainter mainPainter;
    public ExitStrategyBarPainter paintTimePainter;
    public BarGraphPainter secondaryPainter;
    public StudyLineGroup overlays;
    public ChartTraderPainter markers;

    /**
     * Price ratio of the main series. paint() passes it as the price offset and paintPriceLayer
     * uses it when computing the bar step.
     */
    public double scale;
    /**
     * Stays -1 until paint() computes it. After that it is the height of the secondary price
     * layer, which is 0 when there is no such layer; paintPriceLayer reads it.
     */
    public int volumeHeight;
    /**
     * Stays -1 until setZoomLevel is called. buildRenderer passes it to the layout as bar spacing.
     */
    public float zoomLevel;
    public String title;

    public TimeSeriesKey instrument;
    /**
     * Counts, timestamps and request state are copied once from the series in the constructor and
     * are not refreshed later.
     */
    public int dataSize;
    public int visibleCount;
    public long lastUpdate;
    public boolean pending;
    public TimeSeriesManager.RequestStatus requestStatus;

    /**
     * These constants are resolved from app resources when the class loads, so they follow the
     * configuration active at that moment.
     */
    public static final int BAR_OPTIMAL_WIDTH = AndroidResources.getDimensionPixels(DimenRes.chart_bar_optimal_width);
    public static final int LEFT_PADDING = AndroidResources.getDimensionPixels(DimenRes.chart_left_padding);
    public static final int GAP = AndroidResources.getDimensionPixels(DimenRes.chart_gap);
    public static final int OFFSET = AndroidResources.getDimensionPixels(DimenRes.chart_offset);
    public static final String Y_AXIS_LABEL = AndroidResources.getString(StringRes.chart_y_axis_label);
    /**
     * One Paint is reused for the background fill, debug text and axis label. Each user sets the
     * color and style it needs; drawDebugInfo puts its text size back afterwards.
     */
    public final Paint textPaint = new Paint();
    /**
     * -1 means not yet computed. maxBarsCount fills it once for the whole process.
     */
    public static int MAX_BARS_COUNT = -1;
    /**
     * Set by invalidateAll and not cleared anywhere in this class.
     */
    public boolean dirty;

    /**
     * With a null series only volumeHeight, zoomLevel, title and readOnly are set, and every
     * painter stays null. mainPainter must be assigned before BarOverlayPainter is built, because
     * that painter reads it through mainPainterOf.
     */
    public ChartPainter(TimeSeriesData series, boolean secondary, ChartType chartType, boolean readOnly, ChartTraderModel traderModel, Record oco) {
        volumeHeight = -1;
        zoomLevel = -1;
        title = "";
        if (series != null) {
            instrument = series.getKey();
            dataSize = series.getTickCount();
            visibleCount = series.getDataOffset();
            lastUpdate = series.getInitialStartTimeSeries().getDateMillis();
            pending = series.canPanBack();
            requestStatus = series.getRequestStatus();

            PriceDataSource priceSeries = series.getPriceSeries();
            // Without a trader model the chart is treated as readonly mode.
            ChartView.Mode mode = traderModel == null ? ChartView.Mode.readonly : traderModel.getMode();
            // impactApp mode gets a PositionLinePainter. Otherwise a LINE chart gets an
            // AreaPainter and any other type gets a BarGraphPainter whose compact flag follows
            // isLoaded(), meaning the instrument is bid/ask.
            mainPainter = mode == ChartView.Mode.impactApp ? new PositionLinePainter(priceSeries, oco, series.getTimePeriod()) : chartType == ChartType.LINE ? new AreaPainter(priceSeries, !readOnly, readOnly) {
                @Override
                public void drawGridLines(int left, int width, int top, int height, SeriesLayout renderer) {
                    // Only the vertical line at x = width, from top to height, is drawn; there is
                    // no horizontal grid line.
                    this.drawLine(width, top, width, height, false, true);
                }
            } : new BarGraphPainter(priceSeries, !readOnly, null) {
                @Override
                public boolean isCompact() {
                    return ChartPainter.isLoaded(ChartPainter.this);
                }

                @Override
                public void drawGridLines(int left, int width, int top, int height, SeriesLayout renderer) {
                    this.drawLine(width, top, width, height, false, true);
                }
            };
            // Created only when the mode paints time, and built on top of the main painter.
            paintTimePainter = mode.paintTime() ? new ExitStrategyBarPainter(priceSeries, !readOnly, mainPainter, mode) : null;
            if (!readOnly) {
                ChartData.StudyData studyData = series.getStudiesData();
                if (studyData != null) {
                    overlays = StudyLineGroup.create(studyData);
                }

                if (traderModel != null) {
                    // The chart scale is handed to the trader model before the ChartTraderPainter
                    // is built from it.
                    traderModel.setChartScale(series.getFactor());
                    markers = new ChartTraderPainter(traderModel);
                }
            }

            // impactApp mode uses a themed painter over the whole series. Other modes use
            // BarOverlayPainter, which is built on the volume series.
            if (secondary) {
                secondaryPainter = mode == ChartView.Mode.impactApp ? new ThemedBarGraphPainter(series, readOnly, mainPainter) : new ChartPainter.BarOverlayPainter(series, readOnly);
            }

            this.chartType = chartType;
            scale = priceSeries.getRatio();
        }

        this.readOnly = readOnly;
    }

    /**
     * Static accessors let the anonymous and inner painters reach the outer instance's state.
     */
    public static BarGraphPainter mainPainterOf(ChartPainter chartPainter) {
        return chartPainter.mainPainter;
    }

    public static boolean isLoaded(ChartPainter chartPainter) {
        return chartPainter.isInstrumentLoaded();
    }

    /**
     * A null renderer leaves the range untouched. Otherwise the painter extends it using only the
     * bars between the first and last visible index.
     */
    public static void addRange(MinMax targetRange, BarGraphPainter painter, SeriesLayout renderer) {
        if (renderer != null) {
            painter.updateRange(targetRange, renderer.getFirstVisibleIndex(), renderer.getLastVisibleIndex());
        }
    }

    public ChartType getChartType() {
        return chartType;
    }

    public boolean isPending() {
        return this.pending;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public int getVolumeHeight() {
        return volumeHeight;
    }

    public BarGraphPainter getMainPainter() {
        return mainPainter;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Looks up the chart period from the instrument description, adding it if it is missing, and
     * formats it into the title. The main painter's subtitle follows after one space when it is
     * not empty, so "Daily" with subtitle "SMA" gives the formatted title followed by " SMA".
     */
    public String buildTitle(boolean isLandscape) {
        ChartSettingsDialog.ChartPeriod period = ChartSettingsDialog.ChartPeriod.findOrAdd(instrument.getDescription());
        BarGraphPainter mainPainter = this.getMainPainter();

        String chartTitle = AndroidResources.getFormattedString(StringRes.chart_title_format, period.getDescription());
        StringBuilder titleBuilder = new StringBuilder(chartTitle);
        if (mainPainter != null) {
            String painterTitle = mainPainter.getSubtitle();
            if (!CoreUtils.isEmpty(painterTitle)) {
                titleBuilder.append(" ").append(painterTitle);
            }
        }

        return titleBuilder.toString();
    }

    public boolean hasMarkers() {
        return markers != null;
    }

    public void setSmoothing(boolean enabled) {
        mainPainter.setSmoothed(enabled);
    }

    /**
     * Reports the main painter's left-overflow flag.
     */
    public boolean hasAnyData() {
        return mainPainter.isLeftOverflow();
    }

    /**
     * A loaded instrument here means a bid/ask key; the compact flag of the default bar painter
     * depends on it.
     */
    public final boolean isInstrumentLoaded() {
        return instrument.isBidAsk();
    }

    public TimeSeriesKey getInstrument() {
        return instrument;
    }

    public void clearPending() {
        pending = false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean hasMarkerVisible(boolean readOnly) {
        return markers != null && markers.hasActiveLine(readOnly);
    }

    public void setPriceLine(boolean enabled) {
        mainPainter.setPriceLine(enabled);
    }

    /**
     * Relies on markers being present; hasMarkers() tells whether they are.
     */
    public boolean hitTestMarker(MotionEvent event, PointF location) {
        return markers.onTouch(event, location);
    }

    public String hitTestBar(MotionEvent touchEvent, PointF touchPoint) {
        return mainPainter.hitTestText(touchEvent, touchPoint);
    }

    /**
     * Drawing order is background, then layout and main series, then separate overlays, then the
     * time band, then the vertical label. A false result from any drawing step returns early, and
     * currentIndex is then not copied back.
     */
    public void paint(Canvas canvas, ChartPaintSettings paintSettings, float factor, ChartTheme theme, boolean gridContext) {
        // An empty series draws nothing at all, not even the background.
        if (dataSize == 0) {
            MessageUtils.logInfo("ChartPainter.paint() nothing to paint - dataSize=0");
        } else {
            paintSettings.setFillEnabled(readOnly);
            paintSettings.setSelected(pending);
            int left = paintSettings.getLeft();
            int top = paintSettings.getTop();
            int width = paintSettings.getWidth();
            int height = paintSettings.getHeight();
            // The background is only filled when the chart is neither outlined nor in grid mode.
            // Color 0 (fully transparent) is used when the theme shows labels. Width and height
            // are passed as the right and bottom coordinates.
            if (!paintSettings.isOutlined() && !paintSettings.isGridVisible()) {
                textPaint.setColor(theme.isShowLabels() ? 0 : theme.getBackgroundColor());
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(left, top, width, height, textPaint);
            }

            // LEFT_PADDING is stored as the line count and depth is reset to 0 so that the
            // sub-settings built below copy these values.
            paintSettings.setLineCount(LEFT_PADDING);
            paintSettings.setDepth(0);
            BarGraphPainter mainPainter = this.mainPainter;
            if (mainPainter != null) {
                mainPainter.setFactor(factor);
                List markerAxis = this.getDataList();
                boolean axisHeight = paintSettings.isEnabled();
                // Height of the bottom time band, which is zero without a time painter. For
                // example, factor 20 gives 26 px, or 52 px when secondary labels are shown.
                int sameLabel = paintTimePainter == null ? 0 : (int) (factor * 1.3D * (paintTimePainter.hasSecondaryLabels() ? 2 : 1));
                // The secondary price layer is painted only in grid context and only when a
                // secondary painter exists.
                boolean markerCount = gridContext && secondaryPainter != null;
                volumeHeight = computeVolumeHeight(axisHeight, height, markerCount);
                // Two pixels are taken off when the price layer is shown in the enabled state.
                if (markerCount && axisHeight) {
                    height -= 2;
                }

                boolean chartHeight = markerAxis == null;
                // A quarter of the height is reserved for separate overlays whenever a
                // separate-painter list exists.
                int chartLimit = chartHeight ? 0 : (int) (0.25D * height);
                // Height left for the main chart. For example, height 400, volume layer 80,
                // overlay band 100 and time band 26 give 194.
                int lowerLimit = height - volumeHeight - chartLimit - sameLabel;
                ChartPaintSettings mainSettings = new ChartPaintSettings(left, top, width, height, paintSettings.isCompact(), chartType);
                mainSettings.copyStroke(paintSettings);
                mainSettings.setPriceOffset(scale);
                mainSettings.setSelected(pending);
                mainSettings.setEnabled(axisHeight);
                mainSettings.setMode(paintSettings.getMode());
                mainSettings.setGridVisible(paintSettings.isGridVisible());
                if (paintSettings.getMode() == ChartView.Mode.impactApp) {
                    mainSettings.setSelectedIndex((int) (2.3F * factor));
                }

                // The scroll offset is adjusted for the final main height before label widths are
                // measured against it.
                mainPainter.adjustScrollOffset(paintSettings, lowerLimit, false);
                ChartType panPaint = paintSettings.getPainter();
                // Bars are filled for bar-family types, when the price layer is present, or when
                // any overlay is a bar type.
                boolean panLimit = ChartType.isBarFamily(panPaint) || markerCount || (overlays != null && overlays.hasBarType());
                mainSettings.setFilled(panLimit);

                int priceWidth = mainPainter.findLabelIndex(lowerLimit, false);
                int valueFontSize = theme.getValueFontSize();
                if (markerCount) {
                    if (panPaint == ChartType.LINE) {
                        // gradient runs over the chart and the price layer below it
                        float beamPaintAlpha = (float) lowerLimit / (lowerLimit + volumeHeight);
                        // beamPaintAlpha is the main chart's share of the combined height, for
                        // example 194/(194+80) ≈ 0.71. It decides how far the blend moves from the
                        // label value toward the value size.
                        valueFontSize = ColorUtils.blendARGB(theme.getLabelFontSize(), theme.getValueFontSize(), beamPaintAlpha);
                        mainSettings.setGradientFillType(ChartPaintSettings.GradientFillType.BACKGROUND);
                        mainSettings.setDashPattern(new int[]{valueFontSize, theme.getValueFontSize()});
                    }

                    // lowerLimit can grow by volumeHeight when the price layer draws nothing. The
                    // layer also sets the parent's scale and offset.
                    lowerLimit = paintPriceLayer(canvas, paintSettings, factor, theme, mainSettings, left, top, width, lowerLimit);
                } else {
                    // Without a price layer the price axis width is widened to the widest label of
                    // any separate overlay. This lines the overlay axes up with the main axis.
                    mainSettings.setScale(0);
                    if (paintSettings.getMode().paintPrice()) {
                        if (!chartHeight) {
                            for (BarGraphPainter overlay : (List<BarGraphPainter>) markerAxis) {
                                overlay.setFactor(factor);
                                priceWidth = Math.max(priceWidth, overlay.findLabelIndex(chartLimit, false));
                            }
                        }

                        // The computed width is used only when no offset was set already and the
                        // main painter's own labels are narrower.
                        if (mainSettings.getOffset() == 0 && mainPainter.measureMaxLabelWidth() < priceWidth) {
                            mainSettings.setOffset(priceWidth);
                        }
                    }

                    if (this.readOnly) {
                        mainSettings.setInteractive(true);
                    }
                }

                mainSettings.setLineCount(paintSettings.getLineCount());
                mainSettings.setDepth(paintSettings.getDepth());
                mainSettings.copyRange(paintSettings);
                // This runs after the price-layer branch, so for LINE charts it replaces the
                // BACKGROUND fill type set there with CHART_AREA.
                if (panPaint == ChartType.LINE) {
                    mainSettings.setAnimated(false);
                    mainSettings.setGradientFillType(ChartPaintSettings.GradientFillType.CHART_AREA);
                    mainSettings.setDashPattern(theme.getLabelFontSize(), valueFontSize);
                }

                if (!this.readOnly) {
                    mainSettings.setZOrder(GAP);
                }

                PriceDataSource dataSource = mainPainter.getDataSource();
                // The layout is sized to lowerLimit, which may have changed inside
                // paintPriceLayer.
                SeriesLayout renderer = buildRenderer(mainSettings, dataSource, lowerLimit);
                // A null layout (no room for the main series) is skipped: nothing is drawn.
                if (renderer != null) {
                    renderer.updateVisibleRange(dataSource.size());
                    // priceWidth is handed on as the padding for the marker painter.
                    boolean axisPainted = paintMainSeries(canvas, factor, theme, mainSettings, renderer, dataSource, priceWidth);
                    if (axisPainted) {
                        if (!paintSettings.isOutlined() && !paintSettings.isGridVisible()) {
                            // The separate-overlay band starts below the main chart and price
                            // layer plus OFFSET, and its height is shortened by the same OFFSET.
                            int markerTop = top + lowerLimit + volumeHeight + OFFSET;
                            if (!paintOverlayLayer(canvas, paintSettings, factor, theme, mainSettings, renderer, left, markerTop, width, chartLimit - OFFSET)) {
                                return;
                            }

                            if (paintTimePainter != null) {
                                // The time band occupies the last sameLabel pixels of the height.
                                int volumeTop = height - sameLabel;
                                boolean volumePainted = paintVolume(canvas, paintSettings, factor, theme, left, width, sameLabel, renderer, volumeTop);
                                if (!volumePainted) {
                                    return;
                                }
                            }

                            if (paintSettings.getStroke().isDrawLabel()) {
                                drawVerticalLabel(canvas, factor, theme, mainSettings);
                            }
                        }

                        // The main settings' current index is passed back to the caller only when
                        // every drawing step succeeded.
                        paintSettings.setCurrentIndex(mainSettings.getCurrentIndex());
                    }
                }
            }
        }
    }

    /**
     * Returns 0 without a secondary layer. Otherwise it returns 20% of the height, or 30% in
     * landscape when not enabled; height 500 gives 100 or 150.
     */
    public static int computeVolumeHeight(boolean enabled, int height, boolean hasGrid) {
        if (hasGrid) {
            DisplayMetrics displayMetrics = BaseUIUtil.getSystemDisplayMetrics();
            boolean landscape = !enabled && displayMetrics.widthPixels > displayMetrics.heightPixels;
            double ratio = landscape ? 0.3 : 0.2;
            return (int) (height * ratio);
        } else {
            return 0;
        }
    }

    /**
     * A non-zero series index is returned directly as the bar count. Otherwise a process-wide
     * maximum is derived from the smallest screen side.
     */
    public static int maxBarsCount(Context context, int fontSize, TimeSeriesKey key) {
        int seriesIndex = key.getSeriesIndex();
        if (seriesIndex != 0) {
            return seriesIndex;
        }
        String label = key.getLabel();

        // computed once from the smallest screen side
        if (MAX_BARS_COUNT < 0) {
            // The context and font size of the first call fix the cached value for every later
            // call.
            int minScreenDimension = BaseUIUtil.getMinScreenDimension(context);
            // The width of a sample price string plus 3 px forms the left label gap.
            int fontWidth = BarGraphPainter.measureTextWidth("8.8888", fontSize);
            int leftGap = fontWidth + 3;
            int width = minScreenDimension - leftGap - LEFT_PADDING;
            // The division is integer division before the 0.95 factor. For example, width 977 and
            // bar width 18 give 54, then 51.3, which is truncated to 51.
            MAX_BARS_COUNT = (int) (width / BAR_OPTIMAL_WIDTH * 0.95);
            MessageUtils.logDebug("minSide=" + minScreenDimension + "; fontHeight=" + fontSize + "; fontWidth=" + fontWidth + "; leftGap=" + leftGap + "; width=" + width + "; chartBarOptimalWidth(6dp)=" + BAR_OPTIMAL_WIDTH + " => MAX_BARS_COUNT=" + MAX_BARS_COUNT);
        }

        // The count is doubled when the key has no label and panning is enabled.
        return CoreUtils.isEmpty(label) && ChartData.panEnabled ? MAX_BARS_COUNT * 2 : MAX_BARS_COUNT;
    }

    /**
     * Merges the visible-window ranges of the main painter and the given painters into one MinMax
     * and then repairs one-sided or flat ranges.
     */
    public static MinMax computeRange(SeriesLayout renderer, BarGraphPainter mainChartPainter, List<BarGraphPainter> seriesPainters) {
        MinMax targetRange = new MinMax();
        if (mainChartPainter != null) {
            addRange(targetRange, mainChartPainter, renderer);
        }

        if (seriesPainters != null) {
            for (BarGraphPainter painter : seriesPainters) {
                addRange(targetRange, painter, renderer);
            }
        }

        // Bounds still at their sentinels mean nothing was added, and the range falls back to
        // 0..1. If only one bound was set, it is copied into the other.
        if ((targetRange.getMin() == Long.MAX_VALUE) && (targetRange.getMax() == Long.MIN_VALUE)) {
            targetRange.setMin(0L);
            targetRange.setMax(1L);
        } else if (targetRange.getMin() == Long.MAX_VALUE) {
            targetRange.setMin(targetRange.getMax());
        } else if (targetRange.getMax() == Long.MIN_VALUE) {
            targetRange.setMax(targetRange.getMin());
        }

        // A flat range is widened by 10% each way, so 200 becomes 180..220. A value of 0 stays
        // 0..0.
        if (targetRange.getMin() == targetRange.getMax()) {
            double value = targetRange.getMin();
            targetRange.setMin(Math.round(0.9D * value));
            targetRange.setMax(Math.round(1.1D * value));
        }

        return targetRange;
    }

    /**
     * Writes stroke size, weight and scale max in 11 px text, 10 px from the layout's left edge
     * and 11 px above its bottom, then restores the previous text size.
     */
    public final void drawDebugInfo(Canvas canvas, ChartTheme theme, ChartPaintSettings paintSettings, SeriesLayout layout) {
        PlotPoint paintStyle = paintSettings.getStroke();
        float weight = paintStyle.getSize();
        float scaleFactor = paintStyle.getWeight();
        float scaleValue = paintStyle.getScaleMax();
        this.textPaint.setColor(theme.getLabelColor());
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float defaultTextSize = this.textPaint.getTextSize();
        this.textPaint.setTextSize(11.0F);
        float y = (float) (layout.getBottom() - 11);
        float x = (float) (layout.getLeft() + 10);
        canvas.drawText("bs=" + weight + "; do=" + scaleFactor + "; sf=" + scaleValue, x, y, this.textPaint);
        this.textPaint.setTextSize(defaultTextSize);
    }

    /**
     * Clips to the settings rectangle, moves the origin to the line-width x at the vertical
     * center, and rotates -90° so that the text reads bottom to top. Shifting by half the text
     * width centers it. canvas.restore in finally undoes the clip and transform even if drawing
     * throws.
     */
    public final void drawVerticalLabel(Canvas canvas, float relativeScale, ChartTheme theme, ChartPaintSettings labelSettings) {
        int startX = labelSettings.getLeft();
        int startY = labelSettings.getTop();
        int width = labelSettings.getWidth();
        int height = labelSettings.getHeight();
        canvas.save();

        try {
            canvas.clipRect(startX, startY, startX + width, startY + height);
            float labelOffset = labelSettings.getLineWidth();
            int centerY = startY + height / 2;
            this.textPaint.setAntiAlias(true);
            int axisTextColor = theme.getLabelColor();
            this.textPaint.setColor(axisTextColor);
            this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.textPaint.setTextSize(relativeScale);
            float labelTextWidth = this.textPaint.measureText(Y_AXIS_LABEL) / 2.0F;
            canvas.translate(labelOffset, (float) centerY);
            canvas.rotate(-90.0F);
            canvas.drawText(Y_AXIS_LABEL, -labelTextWidth, -this.textPaint.getFontMetrics().descent * 2.0F, this.textPaint);
        } finally {
            canvas.restore();
        }

    }

    /**
     * The time span is widened to cover any overlays. A null layout is returned as is. Otherwise
     * the visible range is fitted, the combined value range is applied as the viewport, and
     * zoomLevel becomes the bar spacing.
     */
    public final SeriesLayout buildRenderer(ChartPaintSettings paintSettings, PriceDataSource dataSource, int availableHeight) {
        long minTime = dataSource.getLimit();
        long maxTime = dataSource.getTotal();
        if (overlays != null) {
            minTime = Math.min(minTime, overlays.getMinTime());
            maxTime = Math.max(maxTime, overlays.getMaxTime());
        }

        SeriesLayout layout = mainPainter.computeLayout(paintSettings, minTime, maxTime, false, availableHeight);

        if (layout != null) {
            layout.updateVisibleRange(dataSource.size());
            MinMax range = computeMainRange(layout);
            mainPainter.applyViewport(layout, range);
            layout.setBarSpacing(getZoomLevel());
        }

        return layout;
    }

    /**
     * The main painter is redrawn only when the data source offers no mode choices. The method
     * returns false when the layout extends its range or an overlay matches LINE, because nothing
     * is drawn in those cases.
     */
    public final boolean paintMainSeries(Canvas canvas, float zoomLevel, ChartTheme theme,
                                    ChartPaintSettings paintSettings, SeriesLayout layout,
                                    PriceDataSource dataSource, int leftPadding) {
        ChoiceList modeChoices = dataSource.getMode();
        if (modeChoices.getCount() == 0) {
            mainPainter.setFactor(zoomLevel);
            mainPainter.redraw(layout);
        }

        ChartType paintStrategy = paintSettings.getPainter();
        if (layout.extendRange(mainPainter, paintStrategy, modeChoices)) {
            return false;
        }

        if (overlays != null && overlays.anyMatch(layout, ChartType.LINE, modeChoices)) {
            return false;
        }

        if (markers != null) {
            markers.adjustYScale(layout, zoomLevel, dataSource);
        }

        boolean painted = true;
        // In grid mode markers and decorations are drawn and the result stays true. Otherwise the
        // result is the main series draw.
        layout.setExpanded(true);
        if (paintSettings.isGridVisible()) {
            this.paintMarkers(canvas, paintSettings, layout, zoomLevel, theme, mainPainter.getMarkerOffset(layout), leftPadding);
            mainPainter.drawDecorations(layout, paintSettings, canvas);
        } else {
            painted = mainPainter.drawSeries(canvas, zoomLevel, theme, paintSettings, layout);
        }

        if (ChartSubscription.debugEnabled) {
            this.drawDebugInfo(canvas, theme, paintSettings, layout);
        }

        return painted;
    }

    /**
     * Draws all overlays on the main layout and then the separate overlays in their own band. It
     * returns true when there are no overlays and false at the first failing draw.
     */
    public final boolean paintOverlayLayer(Canvas canvas, ChartPaintSettings paintSettings,
                                      float zoomLevel, ChartTheme theme,
                                      ChartPaintSettings overlaySeries, SeriesLayout layout,
                                      int left, int top, int width, int height) {
        if (overlays != null) {
            overlaySeries.setAnimated(false);
            if (!overlays.drawAll(canvas, zoomLevel, theme, overlaySeries, layout)) {
                return false;
            }

            if (!this.paintOverlays(canvas, paintSettings, zoomLevel, theme, overlaySeries, left, top, width, height, layout)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs only when the chart is not outlined, separate painters exist and both separate time
     * bounds are real values rather than Long sentinels.
     */
    public final boolean paintOverlays(Canvas canvas, ChartPaintSettings parentPaintSettings,
                                  float zoomLevel, ChartTheme theme, ChartPaintSettings overlaySeries,
                                  int startX, int topOffset, int width, int height, SeriesLayout parentRenderer) {
        List overlayPainters = this.getDataList();
        if (!parentPaintSettings.isOutlined() && overlayPainters != null) {
            long minTime = overlays.getSeparateMinTime();
            long maxTime = overlays.getSeparateMaxTime();
            if (minTime != Long.MIN_VALUE && minTime != Long.MAX_VALUE && maxTime != Long.MIN_VALUE && maxTime != Long.MAX_VALUE) {
                int overlayCount = overlayPainters.size();
                if (overlayCount > 0) {
                    ChartView.Mode chartMode = parentPaintSettings.getMode();
                    ChartType parentStrategy = parentPaintSettings.getPainter();
                    int pointsPerBar = parentRenderer.getPointSize();
                    int firstVisibleIndex = parentRenderer.getFirstVisibleIndex();
                    int lastVisibleIndex = parentRenderer.getLastVisibleIndex();
                    List seriesSettings = new ArrayList();
                    List seriesLayouts = new ArrayList();

                    // Each separate painter gets its own settings and layout in the same band and
                    // inherits the parent's points per bar and visible window.
                    for (int seriesIndex = 0; seriesIndex < overlayCount; ++seriesIndex) {
                        BarGraphPainter painter = (BarGraphPainter) overlayPainters.get(seriesIndex);
                        PriceDataSource dataSource = painter.getDataSource();
                        ChartType dataStrategy = dataSource.getHistory();
                        ChartType overlayStrategy = dataStrategy != null ? dataStrategy : parentStrategy;

                        ChartPaintSettings settings = new ChartPaintSettings(startX, topOffset, width, height, false, overlayStrategy);
                        settings.copyStroke(parentPaintSettings);
                        settings.setOffset(overlaySeries.getOffset());
                        settings.setScale(pointsPerBar);
                        settings.setLineCount(parentPaintSettings.getLineCount());
                        settings.setDepth(parentPaintSettings.getDepth());
                        settings.setFilled(overlaySeries.isFilled());
                        settings.setSelectedIndex(1);
                        settings.setMode(chartMode);
                        painter.setFactor(zoomLevel);
                        SeriesLayout layout = painter.computeLayout(settings, minTime, maxTime, false, height);
                        // Only the first layout is enabled.
                        layout.setEnabled(seriesIndex == 0);
                        layout.setVisibleRange(firstVisibleIndex, lastVisibleIndex);
                        seriesSettings.add(settings);
                        seriesLayouts.add(layout);
                    }

                    SeriesLayout firstLayout = (SeriesLayout) seriesLayouts.get(0);
                    // All layouts share the visible window, so the first layout is enough to
                    // compute one common range for every separate painter.
                    MinMax overlayRange = computeRange(firstLayout, null, overlayPainters);

                    for (int seriesIndex = 0; seriesIndex < overlayCount; ++seriesIndex) {
                        ((BarGraphPainter) overlayPainters.get(seriesIndex)).applyViewport((SeriesLayout) seriesLayouts.get(seriesIndex), overlayRange);
                    }

                    // The painters draw in list order, and the first one that fails stops the
                    // rest.
                    for (int seriesIndex = 0; seriesIndex < overlayCount; ++seriesIndex) {
                        if (!((BarGraphPainter) overlayPainters.get(seriesIndex)).drawSeries(canvas, zoomLevel, theme, (ChartPaintSettings) seriesSettings.get(seriesIndex), (SeriesLayout) seriesLayouts.get(seriesIndex))) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * volumeHeight here is the time band height. The renderer keeps the parent's x extent and
     * moves to the band's top.
     */
    public final boolean paintVolume(Canvas canvas, ChartPaintSettings paintSettings,
                                float zoomLevel, ChartTheme theme, int left,
                                int width, int volumeHeight, SeriesLayout parentRenderer, int top) {
        SeriesLayout volumeRenderer = parentRenderer.withBounds(parentRenderer.getLeft(), top, parentRenderer.getWidth(), volumeHeight);
        volumeRenderer.setEnabled(false);
        volumeRenderer.setHighlighted(true);

        ChartPaintSettings volumeSettings = new ChartPaintSettings(left, top, width, volumeHeight, paintSettings.isCompact(), chartType);
        volumeSettings.setMode(paintSettings.getMode());
        volumeSettings.copyStroke(paintSettings);
        return paintTimePainter.drawSeries(canvas, zoomLevel, theme, volumeSettings, volumeRenderer);
    }

    /**
     * Draws the secondary layer between the main chart and the bars below it and returns the
     * possibly enlarged main height. The parent settings always receive scale, offset and clip
     * state, even in grid mode where nothing is drawn.
     */
    public final int paintPriceLayer(Canvas canvas, ChartPaintSettings paintSettings,
                                float factor, ChartTheme theme, ChartPaintSettings parentSettings,
                                int left, int top, int width, int lowerLimit) {
        int offsetY = top + lowerLimit;
        secondaryPainter.setFactor(factor);
        int priceWidth = secondaryPainter.findLabelIndex(volumeHeight, true);
        // Both charts use the wider of the two label widths so that their axes line up.
        priceWidth = Math.max(mainPainter.findLabelIndex(lowerLimit, false), priceWidth);
        // LINE charts use step 1. Other types get a step from the label width, padding, width,
        // visible count and scale.
        int barScale = chartType == ChartType.LINE ? 1 : TimeAxisRenderer.scaledStep(priceWidth, LEFT_PADDING, width, visibleCount, scale);

        boolean hasSeries = true;
        if (!paintSettings.isGridVisible()) {
            ChartPaintSettings volumeSettings = new ChartPaintSettings(left, offsetY, width, volumeHeight, false, ChartType.ZBAR);
            volumeSettings.copyStroke(paintSettings);
            volumeSettings.setScale(0);
            volumeSettings.setOffset(priceWidth);
            volumeSettings.setSelectedIndex(1);
            volumeSettings.setLineCount(paintSettings.getLineCount());
            volumeSettings.setDepth(paintSettings.getDepth());
            volumeSettings.setAnimated(paintSettings.getPainter() == ChartType.LINE);
            volumeSettings.setFilled(true);
            volumeSettings.setMode(paintSettings.getMode());
            volumeSettings.setOutlined(paintSettings.isOutlined());
            volumeSettings.setStartIndex(paintSettings.getStartIndex());
            volumeSettings.setGradientFillType(parentSettings.getGradientFillType());
            volumeSettings.setDashPattern(parentSettings.getDashPattern());

            SeriesLayout volumeLayout = secondaryPainter.createLayout(volumeSettings);
            if (volumeLayout == null) {
                hasSeries = false;
            } else {
                volumeLayout.updateVisibleRange(dataSize);
                MinMax range = computeRange(volumeLayout, secondaryPainter, null);
                // The minimum is pinned to 0 so that the bars rise from a zero baseline.
                range.setMin(0L);
                secondaryPainter.applyViewport(volumeLayout, range);
                hasSeries = secondaryPainter.drawSeries(canvas, factor, theme, volumeSettings, volumeLayout);
            }
            // When nothing was drawn the main chart takes over the layer's height and drops the
            // layer's offset and step, and the parent is marked clipped.
            if (!hasSeries) {
                lowerLimit += volumeHeight;
                priceWidth = 0;
                barScale = 0;
            }
        }

        parentSettings.setScale(barScale);
        parentSettings.setOffset(priceWidth);
        parentSettings.setClipped(!hasSeries);

        return lowerLimit;
    }

    public final void paintMarkers(Canvas canvas, ChartPaintSettings paintSettings,
                              SeriesLayout layout, float zoomLevel, ChartTheme theme,
                              int priceLabelWidth, int rightPadding) {
        if (markers != null) {
            markers.paint(canvas, paintSettings, layout, zoomLevel, theme, mainPainter.getDataSource(), priceLabelWidth, rightPadding);
        }
    }

    /**
     * Returns the painters drawn in the separate band, or null without overlays.
     */
    public final List getDataList() {
        return overlays == null ? null : overlays.getSeparatePainters();
    }

    /**
     * Uses the main painter together with the overlay painters drawn on the main chart.
     */
    public final MinMax computeMainRange(SeriesLayout renderer) {
        List seriesPainters = overlays == null ? null : overlays.getPainters();

        return computeRange(renderer, mainPainter, seriesPainters);
    }

    public boolean invalidated() {
        return dirty;
    }

    /**
     * dirty becomes true only if at least one painter exists. Overlays are released rather than
     * invalidated.
     */
    public void invalidateAll() {
        if (mainPainter != null) {
            mainPainter.invalidate();
            dirty = true;
        }

        if (secondaryPainter != null) {
            secondaryPainter.invalidate();
            dirty = true;
        }

        if (overlays != null) {
            overlays.release();
            dirty = true;
        }

        if (paintTimePainter != null) {
            paintTimePainter.invalidate();
            dirty = true;
        }
    }

    /**
     * Secondary painter over the volume series, tied to the outer chart's main painter. It never
     * draws boxes, and its grid is a top line stretched by the renderer's sequence plus a vertical
     * line at x = width.
     */
    public class BarOverlayPainter extends BarGraphPainter {
        public BarOverlayPainter(TimeSeriesData series, boolean readOnly) {
            super(series.getVolumeSeries(), !readOnly, mainPainterOf(ChartPainter.this));
        }

        @Override
        public void drawBox(int xLeft, int yTop, int xRight, int yBottom, int pointSize, int rotation) {
        }

        @Override
        public void drawGridLines(int left, int width, int top, int height, SeriesLayout renderer) {
            this.drawLine(left, top, width + renderer.getSequence(), top, false, false);
            this.drawLine(width, top, width, height, false, true);
        }
    }
}
