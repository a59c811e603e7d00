/*
 * Custom Android view that draws an editable bar chart of a probability distribution over strike
 * ranges and turns touch gestures into change requests. Loaded data becomes a PdfChartData model,
 * which is wrapped in a BarChart with a StrikeAxis and a VolatilityAxis and drawn by ChartRenderer
 * from onDraw. Touch events pass through onTouchEvent to the ScaleGestureDetector and then to
 * ChartRenderer.onTouch. That dispatches ACTION_DOWN, ACTION_MOVE and ACTION_UP to onTap, onDrag
 * and onRelease, which share the view's index, drag-delta and mode fields. Pinch zoom and pan live
 * in the scale and offset fields, which StrikeAxis reads through getCurrentScaleOffset when
 * mapping strikes to pixels. A finished edit goes to ChangeListener and sets pendingReset, which
 * blocks touches until clearPendingReset runs from loadChartData.
 */
package sab.gt.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import control.Control;
import control.ContractKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.pdf.PdfMarketData;
import app.pdf.PdfRiskReply;

import pdf.PdfChartUserChanges;

import pdf.chart.ChartKeyInfo;
import pdf.chart.PdfChartOverlay;
import pdf.chart.PdfManager;

import app.compat.AndroidResources;

import sab.gt.activity.pdf.PdfChartData.PdfBar;
import sab.gt.activity.pdf.PdfTextChart.PdfChartAxis;
import sab.gt.activity.pdf.PdfTextChart.PdfChartElement;
import sab.gt.app.R;
import app.shared.ui.ScaleGestureHandler;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * State lives in public fields shared by the inner renderer, chart element, axes and scale
 * listener; onRelease clears the per-gesture part through clearSelection unless a change is
 * waiting.
 */
public class PdfChartView extends View {

	/**
	 * Pattern of 5 px drawn and 10 px skipped, used for the white preview curve during a chart
	 * body drag.
	 */
	public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[] { 5, 10, }, 0);

	// common colors
	public static final int COLOR_BAR_NEUTRAL = rgbColor(124, 39, 109);

	/**
	 * Fill for the hovered bar, or for the selected bar in single-bar edit mode; other bars use
	 * COLOR_BAR_NEUTRAL.
	 */
	public static final int COLOR_BAR_SELECTED = rgbColor(168, 83, 153);
	/**
	 * Fill for the part of a bar where the custom value rises above the market value, when the bar
	 * is not highlighted.
	 */
	public static final int COLOR_BAR_CUSTOM_DARK_RED = rgbColor(166, 0, 0);
	/**
	 * Same segment as the dark red, but for the highlighted bar.
	 */
	public static final int COLOR_BAR_CUSTOM_RED = rgbColor(207, 44, 44);
	/**
	 * Marker dot and arrows, and outline of the segment whose top is the editable value.
	 */
	public static final int COLOR_HANDLE_RED = rgbColor(248, 0, 0);
	/**
	 * Fill for the gap between a lower custom top and the market top, when the bar is not
	 * highlighted.
	 */
	public static final int COLOR_BAR_BLUE = rgbColor(0, 0, 209);
	public static final int COLOR_BAR_LIGHT_BLUE = rgbColor(67, 67, 222);
	/**
	 * Outline colour of the market-value segment in drawBarValue.
	 */
	public static final int COLOR_DASH_BLUE = rgbColor(42, 72, 255);
	public static final int COLOR_WHITE = rgbColor(255, 255, 255);
	public static final int COLOR_BLACK = rgbColor(0, 0, 0);

	// dynamic info
	public final Paint backgroundPaint = new Paint();
	public final Paint textPaint = new Paint();
	/**
	 * Pixel size from pdf_font_size; drawStrikeLabels also uses it to keep a gap of textSize / 2
	 * between strike labels.
	 */
	public int textSize;
	/**
	 * Parsed chart data; null while loading, and findStrikeIndex reads its bars.
	 */
	public PdfChartData chartModel;
	/**
	 * refreshChart calls clearVisibleBars on this without a null check.
	 */
	public BarChart renderData;
	/**
	 * When null, onDraw only fills the background and may show the loading text, and touches are
	 * ignored.
	 */
	public ChartRenderer renderer;
	public ChangeListener changeListener;
	/**
	 * refreshChart calls refreshBitmap on this without a null check, so it must be set before
	 * touches or pinches reach the chart.
	 */
	public PdfChartOverlay chartListener;

	public String chartTitle;

	/**
	 * Drawn in the top-left corner while zoomed; a tap inside it resets the zoom.
	 */
	public Drawable watermarkDrawable;

	/**
	 * Bar under the last ACTION_DOWN; while null, onDrag ignores moves and onRelease only clears
	 * state.
	 */
	public PdfChartData.PdfBar clickedBar;
	/**
	 * Set once a body drag passes dragThreshold at scale 1; while set, a shifted preview curve is
	 * drawn and highlighting is suppressed.
	 */
	public boolean chartBodyDrag;
	/**
	 * TRUE when the touch went down below the bar-top band, FALSE when it landed within
	 * hitTolerance / 2 of the top, and null when it was above the band or no tap hit a bar.
	 */
	public Boolean bodyDragFlag;
	/**
	 * Index of the tapped bar, or -1.
	 */
	public int clickStrikeIndex = -1;
	public int hoverStrikeIndex = -1;
	/**
	 * Bar in single-bar edit mode, or -1; clearSelection leaves it alone, while clearPendingReset
	 * and some onRelease paths reset it.
	 */
	public int selectedStrike = -1;
	/**
	 * True once a vertical drag of a bar top has begun; drawBarValue then shifts that bar's top by
	 * dragDy.
	 */
	public boolean barDragStarted;
	/**
	 * Set in onTap when the touch is at or below the top of the taller of the custom and market
	 * segments, allowing for half the tolerance; a plain tap then selects that bar.
	 */
	public boolean barTopDragging;

	/**
	 * True while a horizontal drag pans the chart at a zoom other than 1.
	 */
	public boolean zoomPanning;

	/**
	 * Offsets from the touch-down point; dragDy is limited by clampTopDrag so a dragged bar stays
	 * inside the plot.
	 */
	public Float dragDx = 0F;
	public Float dragDy = 0F;
	/**
	 * Position of the last ACTION_DOWN that hit a bar; -1 after clearSelection.
	 */
	public float touchDownX = 0F;
	public float touchDownY = 0F;

	/**
	 * Band of 7.5 mm; half of it on either side of a bar top counts as a touch on the top.
	 */
	public final float hitTolerance = mmToPx(3 * 2.5F);
	/**
	 * Movement of 2 mm needed before a drag mode starts.
	 */
	public final float dragThreshold = mmToPx(1 * 2);
	/**
	 * One millimetre in pixels, used as the marker dot radius and to scale the arrow; it must stay
	 * declared before arrowPath, because createArrowPath reads it during field initialization.
	 */
	public final float strokeUnit = mmToPx(1f);
	public final Path arrowPath = createArrowPath();

	// zoom
	public ScaleGestureDetector scaleDetector;
	public final ScaleListener scaleListener = new ScaleListener();
	/**
	 * Committed horizontal pixel offset of the zoomed chart; getCurrentScaleOffset keeps it
	 * between cw - scale * cw and 0.
	 */
	public float scaleOffset = 0F;
	/**
	 * Current zoom factor, which scales the strike axis in toPixel and toValue.
	 */
	public float scale = 1F;
	/**
	 * Scale at the start of the current pinch, used to turn the focus-relative offset into the new
	 * zoom.
	 */
	public float scaleStart = 1F;
	/**
	 * Pinch focus x at gesture start; set to 0 once a pinch ends so a pan reduces to a plain
	 * shift.
	 */
	public float scaleStartX = 0.0F;
	/**
	 * Live focus x during a pinch, or the horizontal drag delta during a pan.
	 */
	public float scaleXOffset = 0.0F;
	/**
	 * Toggled by the down key; while non-null it receives every touch event, and bar editing and
	 * pinching are bypassed.
	 */
	public ZoomHandler overlay;
	/**
	 * Set once a change is handed to the listener; touches are refused and loading text is drawn
	 * until clearPendingReset.
	 */
	public boolean pendingReset;

	/** inflation constructor */
	public PdfChartView(final Context context, final AttributeSet attrs) {
		// The superclass must be constructed first so getResources works in the field initializers
		// above.
		super(context, attrs);
		this.initView(context);
	}

	/** draw */
	@Override
	public void onDraw(final Canvas canvas) {
		// In the layout editor the PdfManager lookup used for logging is skipped.
		if (!this.isInEditMode())
			MessageUtils.logDebug("PdfChartView.onDraw() APdfManager.chartLoading=" + PdfManager.getInstance().isLoading() + ", pdfChart=" + renderer
					+ "; chartData=" + PdfManager.getInstance().getStrategy());

		final int width = getWidth();
		final int height = getHeight();

		// The background is filled on every frame so nothing from the previous frame stays
		// visible.
		canvas.drawRect(0, 0, width, height, backgroundPaint);

		// With no renderer, drawLoadingText gets null bounds and treats its last two arguments as
		// view width and height in order to centre the text.
		if (renderer != null) {
			renderer.draw(canvas, width, height);

		} else if (PdfManager.getInstance().isLoading())
			drawLoadingText(canvas, null, width, height);
	}

	/** key */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The down key toggles the zoom overlay, which starts from the current scale.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			if(overlay == null)
				overlay = new ZoomHandler(this, scale);
			else
				overlay = null;
			postInvalidate();
		}

		// The key is still passed on, so default focus handling keeps working.
		return super.onKeyDown(keyCode, event);
	}

	/** view touch */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Returning false does not consume ACTION_DOWN, so the rest of that gesture is not
		// delivered while a change is pending.
		if (pendingReset) {
			return false;
		}

		if (renderer != null) {
			// The overlay takes the event in place of the chart, so no bar can be tapped or
			// dragged while it is shown.
			if(overlay != null){
				overlay.onTouchEvent(event);
			}else{
				if (scaleDetector != null) {
					// let the scaleDetector inspect all events.
					scaleDetector.onTouchEvent(event);

					// make sure only one event gets redirected to Renderer for one multi-touch sequence.
					if (scaleDetector.isInProgress())
						renderer.cancelTouch();
					else
						renderer.onTouch(event);
				} else {
					renderer.onTouch(event);
				}
			}
			// After each event, the cached visible bars are dropped and the y axis is rebuilt for
			// the current zoom and pan.
			refreshChart();
		}

		// Events are always consumed, so this view keeps getting the moves and release of a
		// gesture it accepted.
		return true;
	}

	//------------ public methods -------------

	public void loadSampleData() {
		// TSLA
		final String data = "44.6|1487||11971 49.6|1997||19405 |2735||29390 |3771||43063 64.6|5119||61917 69.6|5941||87514 70|6480||89712 72.6|7138||106755 73.6|7524||113892 |7793||121416 75|7993||124299 75.6|8328||129334 76.6|8748||137662 |9181||146410 |9628||155591 |9939||165219 80|10170||168896 80.6|10560||175303 81.6|11051||185863 |11561||196915 |12088||208476 |12460||220563 85|12744||225174 85.6|13212||233203 86.6|13802||246415 |14413||260217 |15033||274630 |15474||289663 90|15859||295389 90.6|17294||305380 94.6|18741||374556 95|20083||381490 99.6|21414||474472 100|22028||482395 104.6|22566||584386 105|22049||592735 109.6|21407||694821 110|19758||702742 114.6|15654||794221 119.6|10916||872490 |7780||927071 126.6|6291||942630 |5022||955212 |3963||965256 |3100||973182 |2407||979382 |1858||984195 ";
		// Only initView calls this, in edit mode, so the layout preview shows bars without
		// PdfManager.
		loadChart(data, 6, 5d, 0.0001d);
	}

	/**
	 * Dropping renderer and model makes onDraw show only the loading text; selectedStrike and the
	 * zoom are kept.
	 */
	public void showLoading() {
		MessageUtils.logDebug("PdfChartView.loading()");
		renderer = null;
		chartModel = null;

		clearSelection();
		postInvalidate();
	}

	/**
	 * The strategy's action string is used as the bar data string, with its size, price and
	 * maximum return passed as duration, price and volatility.
	 */
	public void loadChartData(){
		PdfMarketData data = PdfManager.getInstance().getStrategy();
		final String action = data.getAction();
		final int duration = data.getSize();
		final double price = data.getPrice();
		final double volat = data.getMaximumReturn();

		// Pending-reset state is cleared before the new chart is built, so touches work again and
		// the old selection does not point into the new bars.
		clearPendingReset();
		loadChart(action, duration, price, volat);
	}

	public void loadChart(final String data, final int duration, final double price, final double volat) {
		// The zoom fields are not reset here, so a new chart keeps the current scale and offset.
		chartModel = new PdfChartData(data, duration, price, volat);

		// scale axis

		final double axisForthHeight= chartModel.getMaxValue() * 1.15;

		// The vertical axis maximum is set 15% above the largest value, leaving headroom over the
		// tallest bar.
		final double startStrike =  chartModel.getMinStrike();
		// The axis end is extended by getMinBound past the highest strike.
		final double endStrike =  chartModel.getMaxStrike() + chartModel.getMinBound();
		final StrikeAxis strikeAxis = new StrikeAxis(startStrike, endStrike, 5, "0");

		// The limit equals the first maximum and stays fixed when getVisibleBars rebuilds this
		// axis; measureWidth loops up to it.
		final VolatilityAxis vAxis = new VolatilityAxis(axisForthHeight, axisForthHeight, 0.02, "0%");

		// create renderData
		renderData = new BarChart(strikeAxis, vAxis, chartModel.getBars());

		// Replacing the renderer also drops any tap in progress, so clickedBar is cleared with it.
		renderer = new ChartRenderer(renderData);
		clickedBar = null;

		postInvalidate();
	}

	public void initView(final Context context) {
		// The sample chart is loaded before the paints are set up; that order does no harm because
		// loadChart does not draw.
		if (isInEditMode())
			loadSampleData();

		final Resources res = getResources();

		this.backgroundPaint.setStyle(Paint.Style.FILL);
		this.backgroundPaint.setColor(res.getColor(R.color.BLACK));

		this.textSize = res.getDimensionPixelSize(R.dimen.pdf_font_size);
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setColor(res.getColor(R.color.GRAY));
		this.textPaint.setTextSize(textSize);
		this.textPaint.setAntiAlias(true);

		// The detector gets every touch event before the renderer and reports pinch callbacks to
		// scaleListener.
		scaleDetector = new ScaleGestureDetector(context , scaleListener);

		// The view must be focusable to receive the down-key presses that toggle the zoom overlay.
		this.setFocusable(true);

		watermarkDrawable = res.getDrawable(R.drawable.mkt_delayed_watermark);
	}

	public ChartKeyInfo getHoverInfo() {
		// No hover box is shown while the whole chart is being dragged or pinched.
		if (renderer == null || chartBodyDrag || scaleDetector.isInProgress())
			return null;

		return renderer.buildHoverInfo();
	}

	public void setChangeListener(final ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setChartListener(final PdfChartOverlay chartLister) {
		this.chartListener = chartLister;
	}

	public void setChartTitle(final String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public boolean hasRenderer() {
		return (renderer != null);
	}

	public void invalidateView() {
		this.invalidate();
	}

	public void refreshChart() {
		// Clearing the cache makes the next reserveSpace recompute which bars are on screen and
		// rescale the y axis to them.
		renderData.clearVisibleBars();
		this.invalidate();
		chartListener.refreshBitmap();
	}

	public void clearSelection() {
		// Per-gesture state is reset here; selectedStrike and the zoom survive, so edit mode lasts
		// across gestures.
		touchDownX = -1f;
		touchDownY = -1f;
		clickStrikeIndex = -1;
		clickedBar = null;
		bodyDragFlag = null;
		dragDx = dragDy = 0F;
		hoverStrikeIndex = -1;
		chartBodyDrag = false;
		barDragStarted = false;
		barTopDragging = false;
		zoomPanning = false;
	}

	public final void resetZoom() {
		// ScaleListener's own scale is reset too, so the next pinch starts from 1; there is no
		// redraw here, since onTouchEvent refreshes after the tap that called it.
		scaleOffset = 0F;
		scale = 1F;
		scaleStart = 1F;
		scaleStartX = 0.0F;
		scaleXOffset = 0.0F;
		zoomPanning = false;
		if(overlay != null)
			overlay.resetZoom();
		scaleListener.resetScale();
	}

	private float getCurrentScaleOffset() {
		// For a pinch at focus x=200 starting at scale 1 with offset 0, zooming to 2 gives 200 -
		// 200 * 2 = -200, and a value at unscaled pixel 200 maps to 400 - 200 = 200, so the focus
		// stays fixed; during a pan, scaleStartX is 0 and scaleStart equals scale, so the result
		// is scaleOffset + dx.
		final float newScaleX = scaleXOffset - (scaleStartX - scaleOffset) * (scale / scaleStart);
		// keep the zoomed chart from being scrolled past its edges
		if (newScaleX > 0.0F)
			return 0.0F;
		if (renderer == null || renderer.bounds == null)
			return newScaleX;

		// With a chart width of 1000 at scale 2, the offset cannot go below 1000 - 2000 = -1000,
		// so the right edge never moves inside the plot.
		final int cw = renderer.bounds.width();
		final float scaleOff = cw - scale * cw;

		if (newScaleX < scaleOff)
			return scaleOff;
		return newScaleX;
	}

	public Rect getChartRect() {
		return renderer.bounds;
	}

	public boolean isDragBeyondThreshold() {
		// Measures straight-line distance from the touch-down point, so diagonal moves count
		// fully.
		return getDragDistance() >= dragThreshold;
	}

	public double getDragDistance() {
		return Math.sqrt((dragDx * dragDx) + (dragDy * dragDy));
	}

	public int getChartLeft() {
		return renderer.bounds.left;
	}

	public int getChartTop() {
		return renderer.bounds.top;
	}

	public void clearPendingReset() {

		// Runs only after a change was sent; it lifts the touch block, drops the selection still
		// drawn from that edit and exits edit mode.
		if (pendingReset) {
			pendingReset = false;
			clearSelection();
			selectedStrike = -1;

			this.postInvalidate();
		}
	}

	//------------ inner classes -------------

	public class BarChart extends PdfChartElement {
		/**
		 * Marker position recorded by drawBarValue while bars are drawn; drawAll paints the marker
		 * after the bars and then clears it.
		 */
		public PointF lastPoint;
		/**
		 * Vertical axis; getVisibleBars replaces it with one scaled to the bars on screen.
		 */
		public VolatilityAxis axis;
		/**
		 * Preview curve built bar by bar during a chart body drag, one point per bar middle.
		 */
		public Path volumePath;
		public double plotHeight;
		/**
		 * Equals 2^(-dragDy / plotHeight): a drag up by the full plot height gives 2, and a drag
		 * down by it gives 0.5.
		 */
		public double logScale;

		public BarChart(final PdfChartAxis hAxis, final VolatilityAxis vAxis, final PdfBar[] values) {
			super(hAxis, vAxis, values);
			this.axis = vAxis;
		}

		@Override
		public void reserveSpace(final Rect bounds, final Set reservedAxis, final Paint p) {
			// The visible bars are computed before the step is chosen, because getVisibleBars
			// replaces the axis that chooseStep must work on.
			super.reserveSpace(bounds, reservedAxis, p);
			this.getVisibleBars(bounds, (PdfBar[]) values);
			this.axis.chooseStep(bounds, p);
		}

		@Override
		public void drawValue(final Canvas canvas, final Paint p, final int i, final Object value, final Rect axisBounds, final Rect chartBounds) {
			this.drawBarWithBounds(canvas, p, i, (PdfBar) value, axisBounds, chartBounds);
		}

		@Override
		public void drawAll(final Canvas canvas, final Paint paint, final Rect bounds, final int chartTop, final int chartBottom) {
			this.plotHeight = bounds.height();
			// Set before super.drawAll, since drawBarValue reads both values for each bar.
			this.logScale = Math.pow(2.0, dragDy * -1f / this.plotHeight);

			// start a new line
			volumePath = null;

			// draw bars
			super.drawAll(canvas, paint, bounds, chartTop, chartBottom);

			// draw the curve
			if (volumePath != null) {
				// The curve is clipped to the plot so points pushed above or below it are not
				// drawn over the axes.
				canvas.save();
				canvas.clipRect(bounds);
				paint.setStrokeWidth(5F);
				paint.setPathEffect(DASH_EFFECT);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(COLOR_WHITE);
				canvas.drawPath(volumePath, paint);
				// The path effect and stroke width are reset because the same paint is used for
				// later drawing.
				paint.setPathEffect(null);
				paint.setStrokeWidth(0F);
				canvas.restore();
			}

			if (pendingReset)
				drawLoadingText(canvas, bounds, chartTop, chartBottom);

			if(lastPoint != null)
				drawMarker(canvas, paint, lastPoint.x, lastPoint.y);

			// Cleared so a marker is drawn only when a bar in this frame asked for it.
			lastPoint = null;

			// debug display of the scale value and the focus point
			final float left = bounds.left;
			if (!isInEditMode() && Control.isDebugMode()) {
				final float top = textPaint.getTextSize() + 5.0F;
				canvas.drawText("Scale:" + scaleListener.getScale(), left, top, textPaint);
				if(scaleListener.getFocusX() > -1){
					float focusX = scaleListener.getFocusX();
					float focusY = scaleListener.getFocusY();
					final float crossSize = 10;

					canvas.drawLine(focusX - crossSize, focusY, focusX + crossSize, focusY, textPaint);
					canvas.drawLine(focusX, focusY - crossSize, focusX, focusY + crossSize, textPaint);
				}
			}

			if(overlay != null)
				overlay.drawZoomOverlay(canvas, paint, bounds);

			// The zoom watermark shows whenever the chart is zoomed, and a tap on it resets the
			// zoom in onTap.
			if (scale != 1.0F){
				final Rect rect = getWatermarkBounds(paint, bounds);
				watermarkDrawable.setBounds(rect);
				watermarkDrawable.draw(canvas);
			}
		}

		public void computeBarBounds(final Rect barBounds, final Rect bounds, final PdfBar value) {
			// Only left and right are set, from the bar's strike and strike + getAdjustedValue;
			// callers set the top themselves.
			final int width = bounds.width();
			final Double barMinVal = value.getStrike();
			barBounds.left = bounds.left + this.primaryAxis.toPixel(barMinVal, width);

			final Double barMaxVal = barMinVal + value.getAdjustedValue();
			barBounds.right = bounds.left + this.primaryAxis.toPixel(barMaxVal, width);
		}

		/**
		 * Cache of bars at least partly on screen; null means it is rebuilt by the next
		 * reserveSpace.
		 */
		public PdfBar[] visibleBars;

		public PdfBar[] getVisibleBars(final Rect bounds, final PdfBar[] bars) {
			if (visibleBars == null) {
				final int width = bounds.width();
				final List<PdfBar> pdfVisibleBars = new ArrayList<PdfBar>();
				for (final PdfBar bar : bars) {
					final double minValue = bar.getStrike();
					final double maxValue = minValue + bar.getAdjustedValue();
					// Pixels are relative to the chart's left edge: a bar is kept if its right end
					// is at or past 0 and its left end is before width.
					if ((this.primaryAxis.toPixel(maxValue, width) >= 0) && (this.primaryAxis.toPixel(minValue, width) < width))
						pdfVisibleBars.add(bar);
				}
				visibleBars = pdfVisibleBars.toArray(new PdfBar[pdfVisibleBars.size()]);

				// Rescaling to the visible bars' market maximum lets the bars fill the plot height
				// when zoomed in, while keeping the original label limit.
				final double axisForthHeight = PdfChartData.maxMarketPdf(visibleBars) * 1.15;
				this.axis = new VolatilityAxis(axisForthHeight, this.axis.limit, 0.02, "0%");
				// secondaryAxis is replaced as well, so drawing and hit tests use the rescaled
				// axis.
				this.secondaryAxis = this.axis;
			}

			return visibleBars;
		}

		public void drawMarker(final Canvas canvas, final Paint paint, final float x, final float y) {

			paint.setColor(COLOR_HANDLE_RED);
			paint.setStyle(Paint.Style.FILL);
			// A filled dot whose radius is strokeUnit, centred on the bar top.
			canvas.drawOval(new RectF(x - strokeUnit, y - strokeUnit, strokeUnit + x, strokeUnit + y), paint);

			// The up and down arrows show the top can be dragged; they are hidden once the drag
			// has begun.
			if (!barDragStarted) {
				final Path pathCopy = new Path();
				// The shared arrowPath is offset into a copy so it stays at the origin; the copy
				// is then turned 180 degrees around the marker to give the down arrow.
				arrowPath.offset(x, y, pathCopy);
				canvas.drawPath(pathCopy, paint);

				final Matrix matrix = new Matrix();
				matrix.setRotate(180, x, y);
				pathCopy.transform(matrix);
				canvas.drawPath(pathCopy, paint);
			}
		}

		public void drawBarValue(final Canvas canvas, final Paint paint, final int height, final int index, final PdfBar value, final int l, final int r) {

			final Double mktVal = value.getMarketPdfScaled();
			final Double customVal = value.getCustomPdfScaled();

			// Bars with neither a custom nor a market value are not drawn.
			if ((mktVal != null) || (customVal != null)) {
				// market value
				final int mktBarTop = height - this.secondaryAxis.toPixel(mktVal, height);

				// selected bar
				final boolean isSelected = index == selectedStrike;
				final boolean isClicked = index == clickStrikeIndex;
				final boolean isHovered = index == hoverStrikeIndex;
				// In edit mode only the selected bar is highlighted; otherwise the hovered bar is,
				// and nothing is highlighted during a body drag or a pinch.
				final boolean selection = (!chartBodyDrag) && (!scaleDetector.isInProgress())
						&& ((selectedStrike != -1) ? isSelected : isHovered);
				// set bg color
				final int barColor = selection ? COLOR_BAR_SELECTED : COLOR_BAR_NEUTRAL;

				// get top of the value
				final int pix = this.secondaryAxis.toPixel(customVal != null ? customVal : mktVal, height);
				final int val = height - pix;
				// The bar shifted by dragDy is the selected bar in edit mode, otherwise the tapped
				// bar.
				final boolean topDrag = barDragStarted && ((selectedStrike == -1) ? isClicked : isSelected);
				final int barTop = topDrag ? (int) (val + dragDy) : val;

				// draw
				if (barTop < mktBarTop) {
					drawBar(canvas, paint, l, barTop, r, mktBarTop, (selection ? COLOR_BAR_CUSTOM_RED : COLOR_BAR_CUSTOM_DARK_RED));
					drawBar(canvas, paint, l, mktBarTop, r, height, barColor);
					drawBarLine(canvas, paint, l, barTop, r, mktBarTop, COLOR_HANDLE_RED);
					drawBarLine(canvas, paint, l, mktBarTop, r, height, COLOR_DASH_BLUE);
				} else if (barTop > mktBarTop) {
					drawBar(canvas, paint, l, mktBarTop, r, barTop, (selection ? COLOR_BAR_LIGHT_BLUE : COLOR_BAR_BLUE));
					drawBar(canvas, paint, l, barTop, r, height, barColor);
					drawBarLine(canvas, paint, l, mktBarTop, r, barTop, COLOR_DASH_BLUE);
					drawBarLine(canvas, paint, l, barTop, r, height, COLOR_HANDLE_RED);
				} else {
					drawBar(canvas, paint, l, mktBarTop, r, height, barColor);
					drawBarLine(canvas, paint, l, mktBarTop, r, height, COLOR_HANDLE_RED);
				}

				// remember the marker position
				if (isSelected || topDrag)
					lastPoint = new PointF((l + r) / 2.0F, barTop);

				// draw curve on top
				if (chartBodyDrag) {
					final int middle = (int) (((r + l) / 2) + dragDx);
					// Each point is moved by (2pix/H)^logScale * H/2 - pix: with logScale 1 there
					// is no change, and with logScale 2 a bar at pix = H/4 drops to H/8 while one
					// at H/2 stays put.
					final float y = (float) (barTop + (Math.pow(pix * 2 / this.plotHeight, this.logScale) * this.plotHeight / 2.0 - pix) * -1.0);
					if (volumePath == null) {
						volumePath = new Path();
						volumePath.moveTo(middle, y);
					} else {
						volumePath.lineTo(middle, y);
					}
				}
			}
		}

		public void drawBarWithBounds(final Canvas canvas, final Paint paint, final int i, final PdfBar value, final Rect bounds,
				final Rect chartBounds) {
			// The passed rect is reused as scratch for this bar's horizontal bounds.
			this.computeBarBounds(bounds, chartBounds, value);
			final int l = bounds.left;
			final int r = bounds.right;

			// Bars wholly left or right of the plot are skipped before any value is read.
			if ((l >= (chartBounds.right)) || (r <= (chartBounds.left)))
				return;

			final int height = chartBounds.height();
			this.drawBarValue(canvas, paint, height, i, value, l, r);
		}

		public void clearVisibleBars() {
			visibleBars = null;
		}
	}

	public class ChartRenderer extends PdfTextChart {

		/**
		 * The same BarChart as renderData, reached as the base chart element.
		 */
		public final PdfChartElement data;
		public int watermarkFontSize;
		public int delayedFontSize;
		public int delayedColor;

		public ChartRenderer(final PdfChartElement data) {
			super(isInEditMode(), getResources(), data);
			this.data = data;
		}

		@Override
		public void init(final boolean isInEdit, final Resources res) {
			super.init(isInEdit, res);
			// Edit mode uses fixed font sizes in place of dimension resources.
			this.watermarkFontSize = isInEdit ? 17 : getDimension(res, R.dimen.pdf_mkt_watermark_font_size);
			this.delayedFontSize = isInEdit ? 15 : getDimension(res, R.dimen.pdf_delayed_watermark_font_size);
			this.delayedColor = getColor(res, R.color.pdf_delayed_gray);
		}

		public ChartKeyInfo buildHoverInfo() {
			if (bounds == null)
				return null;

			// The index is taken from the selected bar first, then from the clicked bar if its top
			// was touched, and otherwise from the hovered bar, falling back to the clicked one.
			final int strikeIndex;
			if (selectedStrike != -1)
				strikeIndex = selectedStrike;
			else if (bodyDragFlag == Boolean.FALSE)
				strikeIndex = clickStrikeIndex;
			else {
				final int tmp = hoverStrikeIndex;
				strikeIndex = tmp == -1 ? clickStrikeIndex : tmp;
			}

			if (strikeIndex < 0)
				return null;

			final PdfBar[] bars = (PdfBar[]) this.data.getValues();
			final PdfBar selectedBar = bars[strikeIndex];
			final Rect barRect = new Rect();
			renderData.computeBarBounds(barRect, bounds, selectedBar);

			Double value = selectedBar.getCustomPdfScaled();
			if (value == null)
				value = selectedBar.getMarketPdfScaled();

			// During a top drag, the box shows the value the bar would take if released now.
			if (barDragStarted)
				value = pixelToValue(value);

			if (value == null)
				return null;

			final int height0 = bounds.height();
			barRect.top = height0 - renderer.data.secondaryAxis.toPixel(value, height0);
			String groupTitle = selectedBar.getStrikeText();
			// The title spans from this bar's strike to the next one, and the last bar shows only
			// its own strike.
			if (strikeIndex + 1 < bars.length)
				groupTitle += "-" + bars[strikeIndex + 1].getStrikeText();

			final String valueText = renderer.data.secondaryAxis.formatDisplayValue(value);
			return new ChartKeyInfo(groupTitle, valueText, barRect);
		}

		public Double getBarValue(final PdfBar bar) {
			// Returns the custom value, else the market value, else 0.0, and also 0.0 for a null
			// bar, so pixelToValue always gets a number.
			Double result = 0.0;
			if (bar != null) {
				final Double custom = bar.getCustomPdfScaled();
				if (custom == null) {
					final Double market = bar.getMarketPdfScaled();
					if (market != null)
						result = market;
				} else {
					result = custom;
				}
			}
			return result;
		}

		public Double getSelectedValue() {
			return pixelToValue(getBarValue(clickedBar));
		}

		public Double getBarProbability(final PdfBar bar) {
			return pixelToValue(getBarValue(bar));
		}

		public final int findStrikeIndex(final double value) {
			// Returns the last bar whose strike is at or below the value: for strikes 10, 15 and
			// 20, the value 17 stops at 20 and returns 1; a value below 10 gives -1, and one above
			// 20 gives 2. Null strikes are skipped.
			final PdfBar[] values = chartModel.getBars();
			final int count = values.length;

			for (int i = 0; i < count; i++) {
				final Double strike = values[i].getStrike();
				if (strike != null && strike > value)
					return i - 1;
			}
			return count - 1;
		}

		/** Applies the current vertical drag offset to a value. */
		public Double pixelToValue(final Double value) {
			final int height = bounds.height();
			// dragDy is negative for an upward drag, so subtracting it raises the pixel height and
			// yields a larger value.
			final int pixely = (int) (renderer.data.secondaryAxis.toPixel(value, height) - dragDy);
			return renderer.data.secondaryAxis.toValue(pixely, height);
		}

		/**
		 * Limits a vertical drag so the dragged bar's height stays between 0 and the plot height:
		 * with the top at 100 px in a 400 px plot, a dy of 150 becomes 100 and a dy of -350
		 * becomes -300.
		 */
		public float clampTopDrag(final float y) {
			float y2 = y;
			if (barDragStarted) {
				int barIndex = selectedStrike;
				if (selectedStrike == -1)
					barIndex = clickStrikeIndex;
				if (barIndex != -1) {
					final PdfBar[] bars = (PdfBar[]) renderer.data.getValues();
					final PdfBar bar = bars[barIndex];

					Double value = bar.getCustomPdfScaled();
					if (value == null)
						value = bar.getMarketPdfScaled();

					final int height = bounds.height();
					final int top = renderer.data.secondaryAxis.toPixel(value, height);

					final float newY = (top - y);
					if (newY < 0)
						y2 = top;
					else if (newY > height)
						y2 = top - height;
				}
			}
			return y2;
		}

		public void onTap(final float x0, final float y0) {
			MessageUtils.logDebug("onClick() x=" + x0 + ", y=" + y0);

			if (bounds == null)
				return;

			final int y1 = bounds.bottom;
			// Taps more than half the tolerance below the plot, such as on the strike labels, are
			// ignored.
			if (y0 > (y1 + (hitTolerance / 2)))
				return;

			// A tap on the zoom watermark only resets the zoom; clickedBar stays null, so the rest
			// of the gesture does nothing.
			if(scale != 1.0F && getWatermarkBounds(paint, bounds).contains((int)x0,(int)y0)){
				resetZoom();
				return;
			}

			final int x = (int) (x0 - bounds.left);

			MessageUtils.logDebug(" m_chartRect=" + bounds + "; chartX=" + x);

			final int width = bounds.width();
			final double vy = renderer.data.primaryAxis.toValue(x, width);
			MessageUtils.logDebug(" chartWidth=" + width + "; strike=" + vy);

			final int strikeIndex = findStrikeIndex(vy);
			MessageUtils.logDebug(" strikeIndex=" + strikeIndex);
			// A tap left of the first strike hits no bar and starts no gesture.
			if (strikeIndex == -1)
				return;

			// The touch-down point is stored only when a bar was hit, since drag deltas are
			// measured from it.
			touchDownX = x0;
			touchDownY = y0;

			final PdfBar[] bars = (PdfBar[]) renderer.data.getValues();

			clickedBar = bars[strikeIndex];
			MessageUtils.logDebug(" m_clickedBar=" + clickedBar);

			Double value = clickedBar.getCustomPdfScaled();
			Double maxValue;

			// maxValue is the taller of the custom and market values and bounds the area that
			// counts as touching the bar.
			if (value == null) {
				value = clickedBar.getMarketPdfScaled();
				maxValue = value;
			} else {
				final Double mktVal = clickedBar.getMarketPdfScaled();
				if (mktVal != null)
					maxValue = Math.max(value, mktVal);
				else
					maxValue = value;
			}

			if (value != null) {
				final int height = bounds.height();
				// barTop is in view coordinates: the plot bottom minus the value's height in
				// pixels.
				final int barTop = y1 - renderer.data.secondaryAxis.toPixel(value, height);
				// Below the top band counts as the body and within the band as the top; above it,
				// bodyDragFlag keeps its cleared value of null.
				if (y0 > (barTop + (hitTolerance / 2))) {
					MessageUtils.logDebug("   click on bar body: barTop=" + barTop);
					bodyDragFlag = Boolean.TRUE;
				} else if (y0 > (barTop - (hitTolerance / 2))) {
					MessageUtils.logDebug("   click on bar top: barTop=" + barTop);
					bodyDragFlag = Boolean.FALSE;
				}

				final int maxTop = y1 - renderer.data.secondaryAxis.toPixel(maxValue, height);
				barTopDragging = y0 > (maxTop - (hitTolerance / 2));
				clickStrikeIndex = strikeIndex;
				hoverStrikeIndex = clickStrikeIndex;
				MessageUtils.logDebug("    m_clickStrikeIndex=" + clickStrikeIndex);
			}
		}


		public void onDrag(final float _x, final float _y) {

			MessageUtils.logDebug("onDrag() x=" + _x + ", y=" + _y + "; scale=" + scale);

			// Moves are ignored without a hit bar or while the zoom overlay is shown.
			if (bounds == null || clickedBar == null || overlay != null)
				return;

			// Coordinates are clamped to the plot only until a drag mode starts, so threshold
			// tests stay inside the chart, while an active drag may go past its edges.
			final boolean clamp = !barDragStarted && !chartBodyDrag && !zoomPanning;

			final int l = bounds.left;
			final float x = clamp ? clampToRange(_x, l, bounds.right) : _x;
			final float y = clamp ? clampToRange(_y, bounds.top, bounds.bottom) : _y;

			dragDx = (x - touchDownX);
			dragDy = clampTopDrag(y - touchDownY);
			MessageUtils.logDebug(" dx=" + dragDx + ", dy=" + dragDy + ";  distance=" + getDragDistance() + ",  need=" + dragThreshold);

			// selecting single bar.
			if (!barDragStarted) {
				// In edit mode any vertical movement starts the top drag at once, whereas a top
				// touch outside edit mode needs more than dragThreshold vertically.
				if ((selectedStrike != -1) && (dragDy.floatValue() != 0.0F)) {
					barDragStarted = true;
					MessageUtils.logDebug("  BarTopDrag started - without tolerance");
				} else if ((bodyDragFlag == Boolean.FALSE) && (Math.abs(dragDy.floatValue()) > dragThreshold)) {
					barDragStarted = true;
					MessageUtils.logDebug("  BarTopDrag started with tolerance " + dragThreshold);
				}
			}

			// A body drag is possible only at scale 1, outside edit mode, after a touch below the
			// bar top.
			if (!barDragStarted && (scale == 1)) {
				if ((bodyDragFlag == Boolean.TRUE) && (selectedStrike == -1)
						&& (!chartBodyDrag) && isDragBeyondThreshold()) {
					MessageUtils.logDebug("  ChartDrag started");
					chartBodyDrag = true;
					selectedStrike = -1;
				}
			} else if (!barDragStarted && scale != 1) {
				// When zoomed, horizontal movement past the threshold pans the chart in place of a
				// body drag.
				if (Math.abs(dragDx.floatValue()) > dragThreshold) {
					zoomPanning = true;
					MessageUtils.logDebug(" ZoomPan started. m_dx=" + dragDx + "; need " + dragThreshold);
				}
			}

			// whole chart effect
			if (zoomPanning) {
				// Only scaleXOffset changes during the pan, so getCurrentScaleOffset yields
				// scaleOffset + dx until onRelease commits it.
				scaleXOffset = dragDx;
				MessageUtils.logDebug(" scaleX set to " + scaleXOffset);
				renderData.clearVisibleBars();
			}
		}

		public void onRelease(final float _x, final float y) {
			MessageUtils.logDebug("onRelease() x=" + _x + ", y=" + y + "; clickedBar=" + clickedBar + ", selectedStrikeIndex=" + selectedStrike
					+ "; scale=" + scale);

			MessageUtils.logDebug("onRelease() clickedBar=" + clickedBar);

			PdfChartUserChanges userChanges = null;

			if (clickedBar != null) {

				if (zoomPanning) {
					// apply the pan to the scale offset
					scaleOffset = getCurrentScaleOffset();
					scaleXOffset = 0.0F;
					MessageUtils.logDebug("  ZoomPan: apply dx=" + dragDx + " to scaleOffset, new value=" + scaleOffset);
				} else if (selectedStrike != -1) {
					// single bar edit mode
					final PdfBar[] values = (PdfBar[]) renderer.data.getValues();
					final PdfBar selectedBar = values[selectedStrike];

					MessageUtils.logDebug(" we are in single bar edit mode. m_isBarTopDrag=" + barDragStarted + ", selectedBar=" + selectedBar);

					if (barDragStarted) {
						// set new value
						final Double customValue = this.getBarProbability(selectedBar);

						MessageUtils.logDebug(" single bar change. customValue=" + customValue + "; refStrikeWidth=" + chartModel.getMinBound());
						if (customValue != null) {
							final double  strikeWidth = chartModel.getMinBound();
							// The value sent is the dragged value divided by getMinBound.
							final Double customValueAdjusted = customValue / strikeWidth;
							final Double selectedBarStrike = selectedBar.getStrike();
							MessageUtils.logDebug(" bar change; selectedBarStrike=" + selectedBarStrike + "; customValue=" + customValue
									+ "; customValueAdjusted=" + customValueAdjusted);
							userChanges = new PdfChartUserChanges(selectedBarStrike, customValueAdjusted, PdfChartUserChanges.PdfModType.BAR);

						}
					} else {
						// check tap on the other bar.
						final int width = bounds.width();
						final Double selectedBarStrike = selectedBar.getStrike() + (selectedBar.getAdjustedValue() / 2.0);
						final int selectedBarMid = renderer.data.primaryAxis.toPixel(selectedBarStrike, width);

						MessageUtils.logDebug("  selectedBarStrike=" + selectedBarStrike + ", selectedBarMid=" + selectedBarMid);

						final float xDelta = Math.abs(_x - (bounds.left + selectedBarMid));
						// Releasing more than dragThreshold from the selected bar's middle counts
						// as a tap elsewhere: a tap on a bar selects it, anything else leaves edit
						// mode, and a release near the middle keeps the selection.
						final boolean otherBarTap = xDelta > dragThreshold;

						MessageUtils.logDebug("   xDelta=" + xDelta + "; need=" + dragThreshold + ", otherBarTap=" + otherBarTap + "; m_chartBarClick="
								+ barTopDragging);

						if (otherBarTap){
							if (barTopDragging) {
								selectedStrike = clickStrikeIndex;
								MessageUtils.logDebug("    select other single bar: m_clickStrikeIndex=" + clickStrikeIndex);
							} else { // anything else
								MessageUtils.logDebug("    reset single bar edit mode");
								selectedStrike = -1;
							}
						}
					}
				} else {
					// we are in normal mode
					MessageUtils.logDebug(" we are in normal mode. m_clickStrikeIndex=" + clickStrikeIndex + "; m_isBarTopDrag=" + barDragStarted
							+ "; m_isChartBodyDrag=" + chartBodyDrag);

					if (chartBodyDrag) {
						MessageUtils.logDebug("  chart body Drag; m_dx=" + dragDx + "; m_dy=" + dragDy + "; isChartBodyDrag=" + chartBodyDrag);
						final int width = bounds.width();
						// The horizontal drag is turned into a strike shift by mapping the start
						// and end x through the axis.
						final double startStrike = renderer.data.primaryAxis.toValue((int) touchDownX, width);
						final double endStrike = renderer.data.primaryAxis.toValue((int) (touchDownX + dragDx), width);
						final double strikeDelta = endStrike - startStrike;
						MessageUtils.logDebug("   startStrike=" + startStrike + "; endStrike=" + endStrike + ";  strikeDelta=" + strikeDelta);

						// get pdf shift
						final double volIncrement = chartModel.getMaxBound();
						// dragDy / 5 times getMaxBound: a drag of dy = -50 gives -10 *
						// getMaxBound.
						final double volatilityChange = (dragDy / 5.0F) * volIncrement;
						MessageUtils.logDebug("    volIncrement=" + volIncrement + ";  volatilityChange=" + volatilityChange);

						userChanges = new PdfChartUserChanges(volatilityChange, strikeDelta, PdfChartUserChanges.PdfModType.COMBO);
					} else if (barDragStarted) {
						// set new value

						final Double customValue = getSelectedValue();

						MessageUtils.logDebug("  single bar change. customValue=" + customValue + "; refStrikeWidth=" + chartModel.getMinBound());
						if (customValue != null) {
							final double  strikeWidth = chartModel.getMinBound();
							final Double customValueAdjusted = customValue / strikeWidth;
							final Double clickedBarStrike = clickedBar.getStrike();
							MessageUtils.logDebug("   bar change; strike=" + clickedBarStrike + "; customValue=" + customValue + "; customValueAdjusted="
									+ customValueAdjusted);
							userChanges = new PdfChartUserChanges(clickedBarStrike, customValueAdjusted, PdfChartUserChanges.PdfModType.BAR);

						}
					} else {
						MessageUtils.logDebug("  just tap on bar. m_chartBarClick=" + barTopDragging + "; m_clickStrikeIndex=" + clickStrikeIndex);
						// A tap without a drag selects the bar when it landed on it, otherwise the
						// selection is cleared.
						if (barTopDragging) {
							MessageUtils.logDebug("    select single clicked bar: m_clickStrikeIndex=" + clickStrikeIndex);
							selectedStrike = clickStrikeIndex;
						} else { // anything else
							MessageUtils.logDebug("    reset selected bar");
							selectedStrike = -1;
						}
					}
				}

				MessageUtils.logDebug("  userChanges=" + userChanges);

				// After sending a change, clearSelection is skipped, so the dragged bar or curve
				// stays drawn under the loading text until clearPendingReset; without a listener
				// the change is dropped and the state cleared.
				if (userChanges != null && changeListener != null) {
					changeListener.onChanged(userChanges);
					pendingReset = true;
					postInvalidate();
					return;
				}
			} else
				selectedStrike = -1;

			clearSelection();
		}

		public void onTouch(final MotionEvent event) {
			final float x = event.getX();
			final float y = event.getY();
			// The action is not masked, so pointer down and pointer up events match no branch and
			// only trigger a redraw.
			final int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN)
				onTap(x, y);

			else if (action == MotionEvent.ACTION_MOVE)
				onDrag(x, y);

			else if (action == MotionEvent.ACTION_UP)
				onRelease(x, y);

			else if (action == MotionEvent.ACTION_CANCEL)
				clearSelection();

			// Every event redraws the view, whichever branch ran.
			invalidate();
		}

		public void cancelTouch() {
			// Called for each event while a pinch runs, so any drag state from the first finger is
			// discarded.
			clearSelection();
		}

		@Override
		public void drawContent(final Canvas canvas, final int width, final int height) {
			super.drawContent(canvas, width, height);

			// overwrite axis labels
			final int y2 = height - (int) (fontSize * 1.3);
			final float padd = fontSize * 0.3F;

			paint.setColor(backgroundColor);

			// title (under x)
			final String title = isInEditMode() ? "TSLA price on Jul 18'14" : chartTitle;
			final float titleWidth = paint.measureText(title);
			final int left = bounds.left;
			// The title is centred between the plot's left edge and the view width, just above the
			// plot bottom.
			canvas.drawText(title, left + (width - left - titleWidth) / 2.0F, bounds.bottom - padd, paint);

			// right (under y)
			final String rightTitle = isInEditMode() ? "Probability" : getResources().getString(R.string.PROBABILITY);
			final float rightTitleWidth = paint.measureText(rightTitle);
			canvas.save();
			// The text is rotated -90 degrees and moved so the title runs upward, centred over the
			// vertical span, beside the left edge of the plot.
			canvas.rotate(-90);
			canvas.translate(-y2 / 2, 0);
			canvas.drawText(rightTitle, -rightTitleWidth / 2, bounds.left + fontSize, paint);
			canvas.restore();

			this.drawWatermark(canvas, padd);
		}

		/**
		 * Text is built right to left from the top-right corner: each drawRightAligned returns the
		 * new left edge, so the limit in parentheses comes first, then the value with its label,
		 * then the level with its label.
		 */
		public void drawWatermark(final Canvas canvas, final float padd) {
			// mkt watermark
			paint.setTextSize(watermarkFontSize);
			final float textHeight = watermarkFontSize * 1.2F;
			float y = bounds.top + textHeight;
			float x = bounds.right;

			if (isInEditMode()) {
				final String watermark = "TSLA Last: 230.15";
				final float width = paint.measureText(watermark);
				canvas.drawText(watermark, x - width - padd, y, paint);
			} else {
				final PdfRiskReply riskReply = PdfManager.getInstance().getContract();
				if (riskReply != null) {
					final String riskLevel = CoreUtils.sanitize(riskReply.getRiskLevel());
					final String riskValue = CoreUtils.sanitize(riskReply.getRiskValue());
					final String riskLimit = CoreUtils.sanitize(riskReply.getRiskLimit());

					if (CoreUtils.isNotBlank(riskLimit)) {
						x -= padd;
						x = this.drawRightAligned(canvas, x, y, ")");
						x = this.drawRightAligned(canvas, x, y, riskLimit);
						x = this.drawRightAligned(canvas, x, y, "(");
					}

					if (CoreUtils.isNotBlank(riskValue)) {
						x -= padd;
						x = this.drawRightAligned(canvas, x, y, riskValue);
						x = this.drawRightAligned(canvas, x, y, AndroidResources.getString(R.string.CHANGE_PRICE) + ": ");
					}
					if (CoreUtils.isNotBlank(riskLevel)) {
						paint.setColor(this.backgroundColor);
						x -= padd;
						x = this.drawRightAligned(canvas, x, y, riskLevel);
						x = this.drawRightAligned(canvas, x, y, AndroidResources.getString(R.string.LAST) + ": ");

						// The second line starts again at the right edge, below the first, and is
						// drawn only when a risk level is shown.
						x = bounds.right - padd;

						final String unit = riskReply.getRiskUnit();
						// second line
						final int unitResId = ContractKey.isRestricted(unit) ? R.string.DELAYED
								: (ContractKey.isZero(unit) ? R.string.CLOSED : -1);

						// watermark second line
						if (unitResId != -1) {
							paint.setColor(this.delayedColor);
							paint.setTextSize(this.delayedFontSize);
							y += this.delayedFontSize * 1.2F;
							this.drawRightAligned(canvas, x, y, AndroidResources.getString(unitResId));
						}
					}
				}
			}
		}

		/**
		 * Draws text ending at x and returns its left edge, so calls can be chained leftwards.
		 */
		public float drawRightAligned(final Canvas canvas, final float x, final float y, final String text) {
			final float x2 = x - paint.measureText(text);
			canvas.drawText(text, x2, y, paint);
			return x2;
		}

	}

	public class StrikeAxis extends PdfChartAxis {

		public StrikeAxis(final double v1, final double v2, final double step, final String pattern) {
			super(v1, v2, step, pattern);
		}

		@Override
		public int measure(final Rect bounds, final Paint p) {
			// Reserves 1.3 times the text size below the plot for strike labels.
			final int textHeight = (int) (p.getTextSize() * 1.3);
			return textHeight;
		}

		@Override
		public void drawLabels(final Paint p, final Canvas canvas, final Object[] values2, final Rect bounds, final int length) {
			this.drawStrikeLabels(p, canvas, (PdfBar[]) values2, bounds, length);
		}

		@Override
		public int toPixel(final Double value, final int length) {
			// set new scaled values.
			final double startWidthPx = getCurrentScaleOffset();
			if (value == null)
				return (int) startWidthPx;

			// With min 40, max 140, length 1000, scale 2 and offset -500, the value 90 maps to
			// 2000 / 100 * 50 - 500 = 500; a null value maps to the offset.
			return (int) ((length * scale / (maxValue - minValue) * (value - minValue)) + startWidthPx);

		}

		@Override
		public double toValue(final int pixels, final int length) {

			final double maxLenPts = scale * length;

			// set new scaled start point
			final double startWidthPx = getCurrentScaleOffset();
			// Inverse of toPixel with the same scale and offset, so a tap x maps back to the
			// strike drawn there.
			return (pixels - startWidthPx) / maxLenPts * (maxValue - minValue) + minValue;
		}

		public void drawStrikeLabels(final Paint p, final Canvas canvas, final PdfBar[] values, final Rect bounds, final int length) {
			p.setColor(COLOR_WHITE);
			final int left = bounds.left;
			final int right = bounds.right;
			final int height = bounds.bottom;
			final int width0 = bounds.width();

			final int y2 = height + (int) (p.getTextSize() * 1.1);
			final int length2 = values.length;

			// try not to overlap with previous label
			int barLabelLeft = left;
			// Labels are placed greedily from left to right: one is drawn only if it starts at or
			// after the previous label's right edge plus textSize / 2 and ends inside the plot, so
			// crowded labels are dropped while their ticks stay.
			for (int i = 0; i < length2; i++) {
				final PdfBar v = values[i];
				final Double value = v.getStrike();

				// skip lowest value
				if (i > 0) {
					// get pixels.
					final int pixels = left + this.toPixel(value, width0);

					// draw label outside of bar, if it is in bounds only
					if (pixels >= left && pixels <= right) {
						canvas.drawLine(pixels, height, pixels, height + 4, p);

						final String s = v.getStrikeText();

						final int textWidth2 = (int) p.measureText(s) / 2;
						int x2 = pixels - textWidth2;
						final int labelRight = pixels + textWidth2;

						if(x2 >= barLabelLeft && labelRight <= right ){
							canvas.drawText(s, x2, y2, p);
							barLabelLeft = labelRight + (textSize / 2);
						}

					}
				}
			}
		}
	}

	public static class VolatilityAxis extends PdfChartAxis {
		/**
		 * Extra 20% of the widest label reserved left of the plot, and used by drawTicks to leave
		 * a gap before the ticks.
		 */
		public static float LABEL_PADDING_PERCENT = 0.2F;
		/**
		 * Steps in increasing order, so chooseStep picks the smallest one that fits the height.
		 */
		public static final double[] STEPS = new double[] { 0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5 };
		/**
		 * Matches STEPS entry by entry: steps below 1% get one decimal place.
		 */
		public static final String[] STEP_FORMATS = new String[] { "0.0%", "0.0%", "0.0%", "0%", "0%", "0%", "0%", "0%", "0%" };

		/** upper value used when measuring the label width */
		public final double limit;

		public VolatilityAxis(final double max, final double limit, final double step, final String pattern) {
			super(0d, max, step, pattern);
			this.limit = limit;
		}

		@Override
		public int measureLabels(final Rect bounds, final Paint p, final Object[] values) {
			final int l = this.measureWidth(bounds, p, (PdfBar[]) values);
			return l;
		}

		@Override
		public void drawGuides(final Paint paint, final Canvas canvas, final Object[] values, final Rect bounds) {
			this.drawTicks(paint, canvas, (PdfBar[]) values, bounds);
		}

		public void chooseStep(final Rect bounds, final Paint p) {
			final int height = bounds.height();
			final double textHeight = (int) p.getTextSize() * 1.3;
			// With a height of 400 and a text size of 20, textHeight is 26 and maxSteps is 15; for
			// a range of 0.3, steps up to 0.01 give 30 or more ticks, and 0.02 gives 15, so it is
			// chosen with "0%"; if no step fits, the step and pattern stay unchanged.
			final int maxSteps = (int) (height / textHeight);
			final double distance = (maxValue - minValue);
			for (int i = 0; i < STEPS.length; i++) {
				final double step = STEPS[i];
				final int stepsCount = (int) Math.round(distance / step);
				if (stepsCount <= maxSteps) {
					defaultValue = step;
					this.setPattern(STEP_FORMATS[i]);
					break;
				}
			}
		}

		public int measureWidth(final Rect bounds, final Paint p, final PdfBar[] values) {
			this.chooseStep(bounds, p);

			// rough max label width
			int max = 0;

			double value = minValue;
			// Goes through every step up to limit to find the widest label. limit must be finite
			// and defaultValue positive, or the loop never ends.
			while (value <= limit) {
				final String maxString = this.formatValue(value);
				final int width = (int) p.measureText(maxString);
				max = Math.max(max, width);
				value += defaultValue;
			}

			// Widest label plus 20% padding.
			return (int) (max * (1 + LABEL_PADDING_PERCENT));
		}

		public void drawTicks(final Paint p, final Canvas canvas, final PdfBar[] values, final Rect bounds) {
			p.setColor(COLOR_WHITE);
			final int left = bounds.left;
			final int top = bounds.top;
			final int bottom = bounds.bottom;
			final int height = bottom - top;

			final int textHeight = (int) p.getTextSize();
			final int totalSteps = (int) Math.round((maxValue - minValue) / defaultValue);
			double value = minValue;
			float y;
			String maxString;
			// When bounds.left is the measured width 1.2w, x is left - 0.2w: with w = 50 and left
			// = 60, labels end at x 50, 10 px short of the tick at 56 to 60.
			final float x = left - (left / (1 + LABEL_PADDING_PERCENT)) * LABEL_PADDING_PERCENT;
			final float dy = textHeight / 2;

			for (int i = 0; i <= totalSteps; i++) {
				// The zero line at the bottom gets no label, and labels whose top would rise above
				// the view are skipped.
				if (i > 0) {
					y = bottom - this.toPixel(value, height);
					if ((y - dy) > 0) {
						maxString = this.formatValue(value);
						final int labelWidth = (int) p.measureText(maxString);

						canvas.drawLine(left - 4, y, left, y, p);
						canvas.drawText(maxString, x - labelWidth, y + dy, p);
					}
				}
				value += defaultValue;
			}
		}
	}

	public class ScaleListener extends ScaleGestureHandler {

		public ScaleListener() {
			// Passes 1.0F and 5.0F to ScaleGestureHandler.
			super(1.0F, 5.0F);
		}

		@Override
		public void onScaleBegun() {
			// Capturing scale and focus as the anchor makes getCurrentScaleOffset start at exactly
			// scaleOffset: f - (f - off) * 1 = off.
			scale = getScale();
			scaleStart = scale;
			scaleXOffset = getFocusX();
			scaleStartX = scaleXOffset;

			MessageUtils.logDebug(" onScaleBegin() scale=" + scale + "; scaleStart=" + scaleStart + "; scaleStartX=" + scaleStartX
					+ "; getCurrentScaleOffset=" + getCurrentScaleOffset());

			refreshChart();
		}

		@Override
		public void onScaled() {
			// The live scale and focus are read so the chart zooms around the moving focus point.
			scale = getScale();
			scaleXOffset = getFocusX();

			MessageUtils.logDebug(" onScale() scale=" + scale + "; scaleStartX=" + scaleStartX + "; m_scaleX=" + scaleXOffset + "; getCurrentScaleOffset="
					+ getCurrentScaleOffset());

			refreshChart();
		}

		@Override
		public void onScaleFinished() {
			scale = getScale();
			scaleXOffset = getFocusX();

			MessageUtils.logDebug(" onScaleEnd() scale=" + scale + "; scaleStartX=" + scaleStartX +
					"; m_scaleX=" + scaleXOffset + "; getCurrentScaleOffset=" + getCurrentScaleOffset());

			// set new scaled values.
			scaleOffset = getCurrentScaleOffset();
			scaleStart = scale;
			scaleXOffset = 0.0F;
			scaleStartX = 0.0F;

			MessageUtils.logDebug("  apply scale=" + scale + "; scaleStartX=" + scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset());

			refreshChart();

		}

	}

	/**
	 * Receives one PdfChartUserChanges per finished edit; the view then blocks touches until
	 * clearPendingReset.
	 */
	public static interface ChangeListener {
		void onChanged(PdfChartUserChanges userChanges);
	}

	// ----------------- helper methods
	public float mmToPx(final float mm){
		// Converts physical millimetres with the display metrics, so thresholds are the same size
		// on screens of any density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm,
				getResources().getDisplayMetrics());
	}

	/** bounds of the zoom watermark in the top left corner of the chart */
	public Rect getWatermarkBounds(final Paint p, final Rect bounds) {
		// Inset by half the text size from the plot corner and sized to the drawable's minimum
		// size; onTap uses the same rect as the reset target.
		final int dp = (int) (p.getTextSize()/2);
		final int left = bounds.left + dp;
		final int top = bounds.top + dp;
		return new Rect(left, top, watermarkDrawable.getMinimumWidth() + left, watermarkDrawable.getMinimumHeight() + top);
	}

	public Path createArrowPath(){
		final Path arrowPath = new Path();
		// Coordinates are in units of strokeUnit / 21, and startX holds y values: the arrow points
		// up from -30 to a tip at -90 units, about 4.3 mm above the centre, with a shaft 9 units
		// and a head 37 units wide.
		final float strokeUnit = this.strokeUnit / 21;

		float startX = -30 * strokeUnit;
		arrowPath.moveTo(4.5F * strokeUnit, startX);
		startX = -58 * strokeUnit;
		arrowPath.lineTo(4.5F * strokeUnit, startX);
		arrowPath.lineTo(18.5F * strokeUnit, startX);
		startX = -90 * strokeUnit;
		arrowPath.lineTo(0, startX);
		startX = -58 * strokeUnit;
		arrowPath.lineTo(-18.5F * strokeUnit, startX);
		arrowPath.lineTo(-4.5F * strokeUnit, startX);
		startX = -30 * strokeUnit;
		arrowPath.lineTo(-4.5F * strokeUnit, startX);
		arrowPath.lineTo(4.5F * strokeUnit, startX);
		arrowPath.close();

		return arrowPath;
	}

	public void drawLoadingText(final Canvas canvas,final Rect bounds, final int chartTop, final int chartBottom) {
		final float dp = textPaint.getTextSize();
		final String loadingString = AndroidResources.getString(R.string.LOADING_);

		final float width = textPaint.measureText(loadingString);
		// With null bounds, chartTop and chartBottom hold the view width and height, and the text
		// is centred; otherwise it sits just inside the plot's top-left corner.
		final float loadingX = bounds == null ? (chartTop - width)/ 2F : bounds.left + dp /2;
		final float loadingY = bounds == null ? (chartBottom - dp)/ 2F : bounds.top + dp;

		canvas.drawText(loadingString, loadingX, loadingY, textPaint);
	}

	public static int rgbColor(final int r, final int g, final int b) {
		// Packs an opaque ARGB colour: rgbColor(124, 39, 109) is 0xFF7C276D; components above 255
		// would spill into the next channel.
		return ((0xff << 24) | (r << 16) | (g << 8) | b);
	}

	public static float clampToRange(final float x, final int min, final int max){
		// Limits x to the range min to max: with min 10 and max 100, 5 becomes 10, 150 becomes
		// 100, and 50 stays 50.
		float x1 = x < min ? min : x ;
		x1 = x1 > max ? max : x1;
		return x1;
	}
}
