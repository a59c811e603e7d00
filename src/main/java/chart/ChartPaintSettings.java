package chart;

import app.shared.chart.ChartView;

import app.study.PlotPoint;
import app.study.ChartType;
import app.study.ValueScaler;

/**
 * Карта параметров текущей отрисовки.
 */
public class ChartPaintSettings {

    final public int left; //! x1 координата области видимости
    final public int top; //! y1 координата области видимости
    final public int width; //! ширина области видимости
    final public int height; //! высота области видимости
    final public boolean compact; //! флаг "компактности"
    public int offset; //! смещение области видимости
    public int scale = 1; //! масштаб
    public boolean fillEnabled; //! настройка заливки
    public float lineWidth; //! ширина линий
    public float spacing; //! отступ между свечами
    public boolean gridVisible; //! вспомогательная сетка
    public boolean outlined; //! обводка
    public boolean paintPrice = true; //! нужно ли рисовать цену
    public boolean interactive; //! является ли график активным
    public boolean animated; //! используется ли анимация
    public boolean enabled; //! активен ли объект
    public boolean clipped = false; //! используется ли обрезка области
    public ChartView.Mode mode; //! режим построения графика
    public int depth = 0; //! уровень вложения графика

    public int zOrder = 0; //! порядок отрисовки
    public PlotPoint stroke; //! текущий стиль отрисовки
    public boolean selected; //! выбран ли график

    public double priceOffset; //! отступ по цене

    /**
     * Index fields use -1 to mean not set; readers must check for it before indexing quote data.
     */
    public int startIndex = -1; //! обрабатываемый индекс первой котировки
    public int endIndex = -1; //! обрабатываемый индекс последней котировки
    public int currentIndex = -1; //! текущий индекс котировки

    public int selectedIndex = -1; //! индекс выбранного объекта

    public int[] dashPattern; //! паттерн отрисовки пунктирной линии
    public int lineCount = 2; //! количество линий
    public GradientFillType gradientFillType; //! тип заливки градиента

    public boolean filled; //! нужна ли заливка фигуры
    public boolean autoScale = true; //! авто-скейл

    public ChartType painter; //! тип графика

    /**
     * Создает ChartPaintSettings с указанием границ, компактности и типа графика.
     *
     * @param left  левая координата
     * @param top   верхняя координата
     * @param width ширина
     * @param height высота
     * @param compact компактность
     * @param painter тип графика (рисовальщик)
     */
    public ChartPaintSettings(int left, int top, int width, int height, boolean compact, ChartType painter) {
        // The painter is stored as given; no bounds or null checks are made, so zero or negative
        // sizes pass through unchanged.
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.compact = compact;
        this.painter = painter;
    }

    /**
     * Признак режима заливки фигуры.
     *
     * @return признак режима заливки фигуры
     */
    public boolean isFilled() {
        return filled;
    }

    public int getHeight() {
        return height;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }


    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFillEnabled(boolean fillEnabled) {
        this.fillEnabled = fillEnabled;
    }

    public boolean isFillEnabled() {
        return fillEnabled;
    }

    public void setDashPattern(int... dashPattern) {
        this.dashPattern = dashPattern;
    }

    public int[] getDashPattern() {
        return dashPattern;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public PlotPoint getStroke() {
        return stroke;
    }

    public void setStroke(PlotPoint stroke) {
        this.stroke = stroke;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setPaintPrice(boolean paintPrice) {
        this.paintPrice = paintPrice;
    }

    public boolean isPaintPrice() {
        return paintPrice;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int order) {
        zOrder = order;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Changes the shared stroke object itself, so after copyStroke every settings object holding
     * the same stroke sees the new width. A null stroke throws here.
     */
    public void setStrokeWidth(float width) {
        stroke.setWidth(width);
    }

    public int getLeft() {
        return left;
    }

    /**
     * Pushes the current stroke into the scaler; the stroke must be set first.
     */
    public void applyStroke(ValueScaler scaler) {
        scaler.setState(stroke);
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Same sharing rule as setStrokeWidth: the stroke object is modified in place, not replaced.
     */
    public void setStrokeOpacity(float opacity) {
        stroke.setOpacity(opacity);
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getLineCount() {
        return lineCount;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public ChartView.Mode getMode() {
        return mode;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Also overwrites paintPrice from the mode, so any earlier setPaintPrice call is lost; call
     * setPaintPrice after setMode to override. A null mode throws.
     */
    public void setMode(ChartView.Mode mode) {
        this.mode = mode;
        setPaintPrice(mode.paintPrice());
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public ChartType getPainter() {
        return painter;
    }

    public int getTop() {
        return top;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public double getPriceOffset() {
        return priceOffset;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setPriceOffset(double priceOffset) {
        this.priceOffset = priceOffset;
    }

    /**
     * Copies the stroke reference, not a copy of the object, so later stroke edits on either side
     * affect both.
     */
    public void copyStroke(ChartPaintSettings settings) {
        stroke = settings.stroke;
        selected = settings.selected;
    }

    /**
     * Copies only the visible index range, spacing and outline flag; geometry, scale and offset
     * stay as they are.
     */
    public void copyRange(ChartPaintSettings paint) {
        outlined = paint.isOutlined();
        startIndex = paint.getStartIndex();
        endIndex = paint.getEndIndex();
        currentIndex = paint.getCurrentIndex();
        spacing = paint.getSpacing();
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public boolean isClipped() {
        return clipped;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Exclusive right edge, e.g. left 10 and width 100 give 110.
     */
    public int getRight() {
        return left + width;
    }

    public GradientFillType getGradientFillType() {
        return gradientFillType;
    }

    public void setGradientFillType(GradientFillType gradientFillType) {
        this.gradientFillType = gradientFillType;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    // Layout of the price axis and labels, set by the chart painter (read by chart.TimeAxisRenderer).
    public int margin;
    public boolean priceAxisRight;
    public int priceLabelWidth;
    public boolean autoLabelWidth;
    public boolean showBottomPriceLabel;
    public int verticalPadding;
    public boolean halfBarPadding;
    public boolean forceLabels;
    public boolean showAnnotations;
    /** Only the cursor bar and its label are drawn over the last full pass. */
    public boolean singlePass;
    public int cursorX;
    /** Share of the plot width the bars may use; 1 = all of it. */
    public double chartWidthScaleFactor = 1.0;
    public int[] gradientColors;
    public boolean panBack;
    public ValueScaler barScaler;
    public float firstBarEdge;

    /** The zoom and pan state of the chart (the stroke the scalers take their drag and zoom from). */
    public PlotPoint getPlotPoint() {
        return stroke;
    }

    /** Layout's pan correction, in bars: the first shown bar moves by it. */
    public void adjustZoomPan(float bars) {
        stroke.firstBar += bars;
    }

    /** The one-shot initial drag was applied: it joins the drag offset and is cleared. */
    public void applyInitDrag(float dx) {
        stroke.offset += dx;
        stroke.initDragRate = null;
    }

    /** Without clipping every point is painted, in range or not. */
    public boolean isPaintAll() {
        return !clipped;
    }

    public ChartType getChartType() {
        return painter;
    }

    public int getChartLeft() {
        return left;
    }

    public int getChartTop() {
        return top;
    }

    public int getChartWidth() {
        return width;
    }

    /** The viewport offset from the top; negative when unset. */
    public int getTopOffset() {
        return offset;
    }

    public boolean isShowPriceLabels() {
        return paintPrice;
    }

    /** Points per bar (the scale the painter sets). */
    public int getBarInterval() {
        return scale;
    }

    public int getCursorIndex() {
        return currentIndex;
    }

    public void setCursorIndex(int cursorIndex) {
        this.currentIndex = cursorIndex;
    }

    public int getCursorX() {
        return cursorX;
    }

    public void setCursorX(int cursorX) {
        this.cursorX = cursorX;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public boolean isPriceAxisRight() {
        return priceAxisRight;
    }

    public void setPriceAxisRight(boolean priceAxisRight) {
        this.priceAxisRight = priceAxisRight;
    }

    public int getPriceLabelWidth() {
        return priceLabelWidth;
    }

    public void setPriceLabelWidth(int priceLabelWidth) {
        this.priceLabelWidth = priceLabelWidth;
    }

    public boolean isAutoLabelWidth() {
        return autoLabelWidth;
    }

    public void setAutoLabelWidth(boolean autoLabelWidth) {
        this.autoLabelWidth = autoLabelWidth;
    }

    public boolean isShowBottomPriceLabel() {
        return showBottomPriceLabel;
    }

    public void setShowBottomPriceLabel(boolean showBottomPriceLabel) {
        this.showBottomPriceLabel = showBottomPriceLabel;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    public boolean isHalfBarPadding() {
        return halfBarPadding;
    }

    public void setHalfBarPadding(boolean halfBarPadding) {
        this.halfBarPadding = halfBarPadding;
    }

    public boolean isForceLabels() {
        return forceLabels;
    }

    public void setForceLabels(boolean forceLabels) {
        this.forceLabels = forceLabels;
    }

    public boolean isShowAnnotations() {
        return showAnnotations;
    }

    public void setShowAnnotations(boolean showAnnotations) {
        this.showAnnotations = showAnnotations;
    }

    public boolean isSinglePass() {
        return singlePass;
    }

    public void setSinglePass(boolean singlePass) {
        this.singlePass = singlePass;
    }

    public double getChartWidthScaleFactor() {
        return chartWidthScaleFactor;
    }

    public void setChartWidthScaleFactor(double chartWidthScaleFactor) {
        this.chartWidthScaleFactor = chartWidthScaleFactor;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public void setGradientColors(int... gradientColors) {
        this.gradientColors = gradientColors;
    }

    /** More bars can be loaded to the left (the data can pan back). */
    public boolean canPanBack() {
        return panBack;
    }

    public void setPanBack(boolean panBack) {
        this.panBack = panBack;
    }

    /** The bar index to x scaler of the last layout. */
    public ValueScaler getBarScaler() {
        return barScaler;
    }

    public void setBarScaler(ValueScaler barScaler) {
        this.barScaler = barScaler;
    }

    /** The x of the left edge of the first bar slot in the last drawn pass. */
    public float getFirstBarEdge() {
        return firstBarEdge;
    }

    public void setFirstBarEdge(float firstBarEdge) {
        this.firstBarEdge = firstBarEdge;
    }

    public enum GradientFillType {
        BACKGROUND, CHART_AREA
    }
}
