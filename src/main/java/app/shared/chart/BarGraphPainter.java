package app.shared.chart;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.study.ChartType;
import app.study.MinMax;
import app.study.PriceDataSource;
import app.study.SeriesLayout;
import app.study.Tick2;
import app.study.ValueFormatter;
import app.study.ValueScaler;
import chart.ChartPaintSettings;
import chart.TimeAxisRenderer;
import chart.TimeLabelParams;
import control.PriceRule;

/**
 * Paints one price series on a canvas: the Canvas side of {@link TimeAxisRenderer} (grid, axis labels,
 * bars/candles/line, cursor box and label). A paint pass runs between {@link #draw} binding the canvas
 * and theme and the end of {@link #drawContent}; {@link #release} cancels a pass in progress.
 */
public class BarGraphPainter extends TimeAxisRenderer {

    /** Texts of the bar under the cursor (price and time), shown in the chart header. */
    public static class BalloonData {
        public final String priceText;
        public final String timeText;

        public BalloonData(String priceText, String timeText) {
            this.priceText = priceText;
            this.timeText = timeText;
        }

        public String getPriceText() {
            return priceText;
        }

        public String getTimeText() {
            return timeText;
        }
    }

    /** The bar under the cursor. */
    public static class BarInfo {
        public final int index;
        public final BarValues values;

        public BarInfo(int index, BarValues values) {
            this.index = index;
            this.values = values;
        }

        public BarValues getValues() {
            return values;
        }

        public static class BarValues {
            public final String open;
            public final String close;
            public final String high;
            public final String low;
            public final String changePercent;
            public final String volume;

            public BarValues(String open, String close, String high, String low, String changePercent, String volume) {
                this.open = open;
                this.close = close;
                this.high = high;
                this.low = low;
                this.changePercent = changePercent;
                this.volume = volume;
            }

            public String getOpen() { return open; }
            public String getClose() { return close; }
            public String getHigh() { return high; }
            public String getLow() { return low; }
            public String getChangePercent() { return changePercent; }
            public String getVolume() { return volume; }
        }
    }

    /** Labels of the buy and sell markers (exit strategy). */
    public static class MarkerLabels {
        public String buyLabel;
        public String sellLabel;

        public void setLabels(String buyLabel, String sellLabel) {
            this.buyLabel = buyLabel;
            this.sellLabel = sellLabel;
        }

        public String getBuyLabel() { return buyLabel; }
        public String getSellLabel() { return sellLabel; }
    }

    /** Line colour and width of the series, taken from the theme of the pass. */
    public static class SeriesStyle {
        public final int lineColor;
        public final int lineWidth;

        public SeriesStyle(int lineColor, int lineWidth) {
            this.lineColor = lineColor;
            this.lineWidth = lineWidth;
        }

        public int getLineColor() { return lineColor; }
        public int getLineWidth() { return lineWidth; }
    }

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final MarkerLabels markerLabels = new MarkerLabels();
    /** Boxes of the annotation texts of the last pass, for {@link #hitTestText}. */
    public final List<RectF> textBoxes = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();

    public Canvas canvas;
    public ChartTheme theme;
    public ChartType chartType;
    public boolean smoothed;
    public boolean priceLine;
    public volatile boolean cancelled;
    public ChartView.BalloonListener balloonListener;
    public float lastLineX = Float.NaN;
    public float lastLineY;
    public ChartLegendPainter legend;

    public BarGraphPainter(PriceDataSource dataSource, boolean secondaryEnabled, TimeAxisRenderer previous) {
        super(dataSource, secondaryEnabled, previous);
        strokePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStyle(Paint.Style.STROKE);
        initTextPaint(textPaint, 12 * getDensity());
        legend = createLegend();
    }

    public static void initTextPaint(Paint paint, float textSize) {
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
    }

    public static int measureTextWidth(String text, int fontSize) {
        Paint paint = new Paint();
        initTextPaint(paint, fontSize);
        return (int) Math.ceil(paint.measureText(text));
    }

    /** The interval legend drawn over the series, or null for painters without one. */
    public ChartLegendPainter createLegend() {
        PriceDataSource source = getDataSource();
        return source.getMode() != null && source.getMode().getCount() > 0 ? new ChartLegendPainter(source.getMode()) : null;
    }

    public MarkerLabels getMarkerLabels() {
        return markerLabels;
    }

    public SeriesStyle getStyle() {
        return theme != null ? new SeriesStyle(theme.getLineColor(), theme.getStrokeWidth()) : new SeriesStyle(strokePaint.getColor(), (int) strokePaint.getStrokeWidth());
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /** Text size of the axis labels of the next passes. */
    public void setFactor(float factor) {
        textPaint.setTextSize(factor);
    }

    public void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    public void setPriceLine(boolean priceLine) {
        this.priceLine = priceLine;
    }

    public String getSubtitle() {
        return getDataSource().getLabel();
    }

    /**
     * The chart is shown anew (ChartPaintData.attach) or its paint is cancelled: the next pass paints
     * again, so the annotations of the last one no longer answer touches (a cancelled bitmap is
     * dropped by its thread through ChartPainter.invalidated).
     */
    public void invalidate() {
        textBoxes.clear();
        texts.clear();
    }

    public void release() {
        cancelled = true;
        canvas = null;
        textBoxes.clear();
        texts.clear();
    }

    /** Width of the price labels: where the trader markers put their price tags. */
    public int getMarkerOffset(SeriesLayout layout) {
        return layout.getSequence();
    }

    /** Widens the range by the values of the bars first..last. */
    public void updateRange(MinMax range, int first, int last) {
        PriceDataSource source = getDataSource();
        int end = Math.min(last, source.size() - 1);
        boolean valueSeries = chartType == ChartType.LINE || chartType == ChartType.ZBAR;
        for (int i = Math.max(0, first); i <= end; i++) {
            if (valueSeries) {
                long value = source.getValueAt(i);
                if (value != Long.MAX_VALUE) {
                    range.extend(value, value);
                }
            } else {
                Tick2 bar = source.getColumn(i);
                if (bar != null && bar.isComplete()) {
                    range.extend(bar.getLow(), bar.getHigh());
                }
            }
        }
    }

    /** The annotation text at the touch point, or null. */
    public String hitTestText(MotionEvent event, PointF point) {
        for (int i = textBoxes.size() - 1; i >= 0; i--) {
            if (textBoxes.get(i).contains(point.x, point.y)) {
                return texts.get(i);
            }
        }
        return null;
    }

    public boolean isInRange(ChartPaintSettings settings, float x, SeriesLayout layout) {
        return x >= layout.getLeft() && x <= layout.getRight();
    }

    public boolean isPointVisible(float x, ChartPaintSettings settings, SeriesLayout layout) {
        return isInRange(settings, x, layout);
    }

    public int getPointColor(Tick2 tick, boolean inGroup) {
        if (theme == null) {
            return strokePaint.getColor();
        }
        return tick != null && tick.getClose() < tick.getOpen() ? theme.getLossColor() : theme.getProfitColor();
    }

    /** Binds the canvas and theme of a pass and paints the series. */
    public boolean draw(Canvas canvas, float factor, ChartTheme theme, ChartPaintSettings settings, SeriesLayout layout) {
        this.canvas = canvas;
        this.theme = theme;
        cancelled = false;
        textBoxes.clear();
        texts.clear();
        gridPaint.setColor(theme.getDividerColor());
        textPaint.setColor(theme.getLabelColor());
        strokePaint.setColor(theme.getLineColor());
        return drawContent(factor, settings, layout);
    }

    public boolean drawSeries(Canvas canvas, float factor, ChartTheme theme, ChartPaintSettings settings, SeriesLayout layout) {
        setFactor(factor);
        return draw(canvas, factor, theme, settings, layout);
    }

    /** Prepares a pass of the given chart type; false when the series has no values to paint. */
    public boolean prepare(ChartPaintSettings settings, ChartType chartType, SeriesLayout layout) {
        this.chartType = chartType;
        PriceDataSource source = getDataSource();
        return source.getTotal() != Long.MIN_VALUE && source.getLimit() != Long.MAX_VALUE;
    }

    /** Background of the plot area (left, bottom, right, top). */
    public void setArea(int left, int bottom, int right, int top) {
        drawBackground(left, bottom, right, top);
    }

    public boolean drawValueAxis(ChartPaintSettings settings, float factor, long offset, SeriesLayout layout) {
        return drawPriceGrid(settings, getLabelSpan(), offset, layout);
    }

    public boolean drawTimeAxis(ChartPaintSettings settings, float factor, SeriesLayout layout) {
        return drawLabels(settings, getLabelSpan(), layout);
    }

    public void drawLegend(ChartPaintSettings settings, int top, SeriesLayout layout) {
        if (legend != null && canvas != null) {
            legend.draw(canvas, theme, layout.getLeft(), top, false);
        }
    }

    /** The pass: area, value axis, time axis, series, annotations, frame and legend. */
    public boolean drawContent(float factor, ChartPaintSettings settings, SeriesLayout layout) {
        setArea(layout.getLeft(), layout.getBottom(), layout.getRight(), layout.getTop());
        if (!prepare(settings, settings.getChartType(), layout)) {
            return false;
        }
        if (settings.isSinglePass()) {
            drawPriceLabel(settings, getLabelSpan(), layout);
            return canDraw();
        }
        if (!drawValueAxis(settings, factor, getDataSource().getPriceMultiplier(), layout)
                || !drawTimeAxis(settings, factor, layout)
                || !drawBars(settings, chartType, layout)
                || !canDraw()) {
            return false;
        }
        if (settings.isShowAnnotations() && !drawStaggeredLabels(getLabelSpan(), layout)) {
            return false;
        }
        drawGridLines(layout.getLeft(), layout.getRight(), layout.getTop(), layout.getBottom(), layout);
        drawLegend(settings, layout.getTop(), layout);
        if (balloonListener != null && getDataSource().size() > 0) {
            // the chart's header shows the latest bar while no finger is on the chart (ChartView)
            int last = getDataSource().size() - 1;
            reportBar(last, getDataSource().getColumn(last), layout, getDataSource().getPriceMultiplier());
        }
        return canDraw();
    }

    /** Frame of the plot in the grid-only mode (no series painted). */
    public void drawDecorations(SeriesLayout layout, ChartPaintSettings settings, Canvas canvas) {
        this.canvas = canvas;
        drawGridLines(layout.getLeft(), layout.getRight(), layout.getTop(), layout.getBottom(), layout);
    }

    public void drawLine(int startX, int startY, int endX, int endY, boolean focused, boolean alternating) {
        drawLineX(startX, startY, endX, endY, focused, alternating);
    }

    /** The cursor box: a vertical line at the bar, pointSize wide when wider than a pixel. */
    public void drawBox(int xLeft, int yTop, int xRight, int yBottom, int pointSize, int rotation) {
        if (canvas == null) {
            return;
        }
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(theme.getCrosshairColor());
        float half = Math.max(1, pointSize) / 2.0F;
        canvas.drawRect(xLeft - half, yTop, xRight + half, yBottom, barPaint);
    }

    // ------------------------------------------------------------------ TimeAxisRenderer canvas side

    /** False once the painter is released; the range check runs before a pass binds its canvas. */
    @Override
    public boolean canDraw() {
        return !cancelled;
    }

    @Override
    public float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    public float getPadding() {
        return 4 * getDensity();
    }

    @Override
    public int getLabelSpan() {
        return (int) Math.ceil(textPaint.getFontSpacing());
    }

    @Override
    public int getTextHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    @Override
    public float measureText(String text) {
        return textPaint.measureText(text);
    }

    @Override
    public void beginClip(int left, int right, int top, int bottom, float clipWidth) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public void endClip(ChartPaintSettings settings, SeriesLayout layout, boolean lastBarDrawn) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        canvas.restore();
    }

    @Override
    public void beginDraw(ChartPaintSettings settings, ChartType type, SeriesLayout layout) {
        lastLineX = Float.NaN;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(theme.getStrokeWidth());
        strokePaint.setColor(theme.getLineColor());
    }

    @Override
    public void endDraw() {
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void drawBackground(int left, int bottom, int right, int top) {
        if (canvas == null || theme == null) {
            return;
        }
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(theme.getWindowColor());
        canvas.drawRect(left, top, right, bottom, barPaint);
    }

    @Override
    public void drawHorizontalGrid(int left, int right, int top, int bottom) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        canvas.drawLine(left, top, right, top, gridPaint);
        canvas.drawLine(left, bottom, right, bottom, gridPaint);
    }

    @Override
    public void drawVerticalGrid(int left, int top, boolean redraw) {
        if (canvas != null) {
            canvas.drawLine(left, top, left, canvas.getHeight(), gridPaint);
        }
    }

    @Override
    public void drawRangeLine(int startX, int startY, int endX, int endY) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        gridPaint.setPathEffect(null);
        gridPaint.setColor(theme.getAxisColor());
        canvas.drawLine(startX, startY, endX, endY, gridPaint);
        gridPaint.setColor(theme.getDividerColor());
    }

    @Override
    public void drawLineX(int startX, int startY, int endX, int endY, boolean focused, boolean alternating) {
        if (canvas == null) {
            return;
        }
        gridPaint.setColor(focused ? theme.getAxisColor() : theme.getDividerColor());
        gridPaint.setPathEffect(alternating ? new DashPathEffect(new float[] {4 * getDensity(), 4 * getDensity()}, 0) : null);
        canvas.drawLine(startX, startY, endX, endY, gridPaint);
        gridPaint.setPathEffect(null);
        gridPaint.setColor(theme.getDividerColor());
    }

    @Override
    public void drawPriceText(int x, int y, int width, String text, boolean rightAxis) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        textPaint.setColor(theme.getLabelColor());
        float baseline = y + getTextHeight() / 2.0F - textPaint.getFontMetrics().descent;
        if (rightAxis) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, x + getPadding(), baseline, textPaint);
        } else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, x + width, baseline, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void drawLabelText(int centerX, float y, String text, int boxSize, boolean focused, boolean alternating,
                              TimeLabelParams.LabelType labelType) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        textPaint.setColor(focused ? theme.getTextColor() : theme.getLabelColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, centerX, y, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void drawTextAt(int x, int top, int bottom, int alignment, String text) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        float width = measureText(text);
        float left = alignment > 0 ? x : (alignment < 0 ? x - width : x - width / 2);
        textPaint.setColor(theme.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, left, bottom, textPaint);
        textBoxes.add(new RectF(left, top, left + width, bottom));
        texts.add(text);
    }

    @Override
    public void drawBar(float barLeft, float barRight, float barBottom, float barTop, boolean outlined, Tick2 bar) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        barPaint.setColor(getPointColor(bar, false));
        barPaint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
        canvas.drawRect(barLeft, barTop, Math.max(barRight, barLeft + 1), barBottom, barPaint);
    }

    @Override
    public void drawTicks(float centerX, float highY, float lowY, float left, float right, float openY, float closeY,
                          int barWidth, ChartType chartType, Tick2 bar, SeriesLayout layout) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        barPaint.setColor(getPointColor(bar, false));
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawLine(centerX, highY, centerX, lowY, barPaint);
        if (chartType == ChartType.BAR) {
            canvas.drawLine(left, openY, centerX, openY, barPaint);
            canvas.drawLine(centerX, closeY, right, closeY, barPaint);
        } else {
            canvas.drawRect(left, Math.min(openY, closeY), right, Math.max(Math.max(openY, closeY), Math.min(openY, closeY) + 1), barPaint);
        }
    }

    @Override
    public void drawTickLine(float x, int startY, int endY) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        if (!Float.isNaN(lastLineX)) {
            canvas.drawLine(lastLineX, lastLineY, x, endY, strokePaint);
        }
        lastLineX = x;
        lastLineY = endY;
    }

    @Override
    public void drawPriceLine(float x, int y) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return;
        }
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(theme.getLineColor());
        canvas.drawCircle(x, y, 3 * getDensity(), barPaint);
    }

    @Override
    public void drawBarEnd(int left, int right, ValueScaler scaler) {
        PriceDataSource source = getDataSource();
        if (!priceLine || canvas == null || source.size() == 0) {
            return;
        }
        Tick2 last = source.getColumn(source.size() - 1);
        if (last != null && last.isComplete()) {
            int y = scaler.toIntPixel(last.getClose());
            drawLineX(left, y, right, y, true, true);
        }
    }

    @Override
    public void drawBoxAt(int x, int selectedIndex, int left, int right, int top, int bottom) {
        drawBox(x, top, x, bottom, selectedIndex, 0);
    }

    /** Cursor label: the bar's price and time at the cursor; the balloon listener gets the bar values. */
    @Override
    public int drawBarLabel(int index, int x, Tick2 bar, long barLabelTime, long scale, ChartType chartType,
                            PriceRule control, int textHeight, ChartPaintSettings settings, SeriesLayout layout) {
        Canvas canvas = this.canvas;
        if (canvas == null) {
            return index;
        }
        ValueFormatter formatter = layout.renderer != null ? layout.renderer : createFormatter(scale, scale);
        String price = formatter.format(bar.getClose(), scale);
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(barLabelTime));
        textPaint.setColor(theme.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(time, x, layout.getBottom() + textHeight, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (balloonListener != null) {
            balloonListener.setPriceLabels(new BalloonData(price, time));
            reportBar(index, bar, layout, scale);
        }
        return index;
    }

    /**
     * The balloon listener gets the values of the bar: its change from open to close signed, as the balloon colours
     * it; an unset volume (Long.MAX_VALUE, Tick2) shows none.
     */
    public void reportBar(int index, Tick2 bar, SeriesLayout layout, long scale) {
        ValueFormatter formatter = layout.renderer != null ? layout.renderer : createFormatter(scale, scale);
        String change = bar.getOpen() != 0
                ? String.format(Locale.US, "%+.2f%%", (bar.getClose() - bar.getOpen()) * 100.0 / bar.getOpen()) : "";
        String volume = bar.getVolume() != Long.MAX_VALUE ? String.valueOf(bar.getVolume()) : "";
        balloonListener.onBarSelected(new BarInfo(index, new BarInfo.BarValues(formatter.format(bar.getOpen(), scale),
                formatter.format(bar.getClose(), scale), formatter.format(bar.getHigh(), scale),
                formatter.format(bar.getLow(), scale), change, volume)));
    }
}
