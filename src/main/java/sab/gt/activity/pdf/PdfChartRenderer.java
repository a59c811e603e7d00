/*
 * Builds chart and text bitmaps for a PDF performance page. renderChart parses each point's two
 * strings into numbers and joins consecutive valid points into Segment objects. It hands them to a
 * SegmentPlot that owns a ValueAxis for x and a LabelAxis for y, wraps that in a TitledChart, and
 * draws it into a fresh ARGB bitmap. SegmentPlot colours each segment by the sign of its y and
 * splits segments that touch or cross zero. Both axes place labels and skip any that would overlap
 * one already drawn. findZeroCrossing is shared by the plot and the y axis to mark the first point
 * where the curve turns.
 */
package sab.gt.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.compat.AndroidResources;
import app.pdf.PdfPerformanceDetailsReply;

import sab.gt.app.R;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class PdfChartRenderer {
	/**
	 * Stroke colours for segment parts whose average y is at or above zero (positive) or below
	 * zero (negative). The axis colour is used for the zero line, the level line and the crossing
	 * markers.
	 */
	public static final int positiveColor = PdfChartView.rgbColor(0,
			0xd8, 7);
	public static final int axisColor = PdfChartView.rgbColor(64, 64, 64);
	public static final int negativeColor = PdfChartView.rgbColor(
			252, 0, 0x33);
	public static final int labelColor = PdfChartView.rgbColor(155, 155,
			155);
	public static final int highlightColor = PdfChartView.rgbColor(255,
			127, 39);

	/**
	 * Read once from the dimension resource when the class loads; getFontSize, both axes and
	 * TitledChart all size text from it.
	 */
	public static int fontSize = AndroidResources
			.getDimensionPixels(R.dimen.pdf_perf_chart_font_size);

	public static int getFontSize() {
		return fontSize;
	}

	/**
	 * Value axis with tick step 5 and pattern "0". Its labels are drawn beneath the plot rect at
	 * positions from the parent axis's toPixel.
	 */
	public static class ValueAxis extends PdfTextChart.PdfChartAxis {
		public DecimalFormat valueFormat;

		public ValueAxis(double min, double max) {
			super(min, max, 5.0, "0");
		}

		@Override
		public void setPattern(String pattern) {
			super.setPattern(pattern);
			// Clones the base format so labels may show up to two more fraction digits than the
			// pattern requires; for pattern "0.0" the minimum is 1, so labels show up to 3, e.g.
			// 12.345.
			DecimalFormat result = (DecimalFormat) format.clone();
			result
					.setMaximumFractionDigits(result
							.getMinimumFractionDigits() + 2);
			valueFormat = result;
		}

		@Override
		public int measure(Rect chartSize, Paint paint) {
			// Height reserved below the chart is one text line plus margin; font size 20 gives
			// (int)(22 + 4) = 26 pixels.
			return (int) (1.1F * getFontSize() + 4);
		}

		@Override
		public void drawLabels(Paint paint, Canvas canvas, Object[] content, Rect rect, int offset) {
			drawAxisLabels(paint, canvas, (Segment[]) content, rect, offset);
		}

		public void drawAxisLabels(Paint paint, Canvas canvas,
				Segment[] segments, Rect rect, int offset) {
			// The baseline sits 4 pixels below the rect, matching the length of the tick marks
			// drawn in drawLabel.
			float y = 4 + rect.bottom + paint.getTextSize();
			int segmentCount = segments.length;

			// Draw zero crossing points.
			List<RectF> labelRects = new ArrayList<RectF>();
			// labelRects collects the area of every label drawn so far, and drawLabel drops later
			// labels that hit one. The order of the three passes therefore sets priority: zero
			// crossings first, then the two highlighted ends, then segment starts.
			for (int i = 0; i < segmentCount; i++) {
				Segment seg = segments[i];

				double startY = Segment.getStartY(seg);
				double endY = Segment.getEndY(seg);

				// Only a strict sign change counts; a segment that starts or ends exactly at zero
				// gets no crossing label here.
				if (startY > 0.0 && endY < 0.0 || startY < 0.0 && endY > 0.0) {
					double value = interpolateZero(seg);
					drawLabel(paint, canvas, y, labelRects, rect, offset, value, false);
				}
			}

			if (segmentCount > 1) {
				// Draw highlighted labels.
				Segment seg1 = segments[0];
				Segment seg2 = segments[segmentCount - 1];
				double value1 = Segment.getStartX(seg1);
				double value2 = Segment.getEndX(seg2);
				// The two highlighted labels are the start of the first segment and the end of the
				// last. When the first start is above the last end, the first segment's end and
				// the last segment's start are labelled instead.
				if (value1 > value2) {
					value1 = Segment.getStartX(seg2);
					value2 = Segment.getEndX(seg1);
				}
				drawLabel(paint, canvas, y, labelRects, rect, offset, value1, true);
				drawLabel(paint, canvas, y, labelRects, rect, offset, value2, true);
			}

			for (int i = 0; i < segmentCount; i++) {
				Segment seg = segments[i];

				// Draw on each segment start.
				double segValue = Segment.getStartX(seg);
				drawLabel(paint, canvas, y, labelRects, rect, offset, segValue, false);
			}
		}

		public void drawLabel(Paint paint, Canvas canvas, float y,
				List<RectF> labelRects, Rect rect, int offset, double segValue,
				boolean highlighted) {
			int width = rect.width();
			int left = rect.left;
			int bottom = rect.bottom;
			
			// pixelX is the tick position, and the label is centred on it, so its left edge is
			// half the text width to the left.
			int pixelX = left + toPixel(segValue, width);
			String label = valueFormat.format(segValue);
			float labelWidth = paint.measureText(label);
			float labelX = pixelX - labelWidth / 2;

			float gutter = paint.getTextSize() / 4.0F;

			// Highlighted labels are pushed right to keep a gutter of a quarter text height; any
			// label whose left edge is still at or before 0 is dropped.
			if (labelX < gutter && highlighted) {
				labelX = gutter;
			}

			if (labelX <= 0)
				return;

			// labCenterX holds the label's right edge; offset is the right limit labels may reach.
			float labCenterX = labelX + labelWidth;

			if (labCenterX > offset - gutter && highlighted) {
				// Keep all highlighted labels onscreen.
				labelX = offset - gutter - labelWidth;
				labCenterX = offset - gutter;
			}

			if (labCenterX >= offset)
				// Do not draw off screen.
				return;

			// The collision box is widened by a third of the text size on each side and spans from
			// the rect bottom to the baseline, so labels closer than that gap count as
			// overlapping.
			float hGap = paint.getTextSize() / 3.0F;
			RectF rectF = new RectF(labelX - hGap, bottom, labCenterX + hGap,
					y);

			// The first label placed wins; an intersecting later one is skipped entirely, tick
			// included.
			for (Iterator<RectF> it2 = labelRects.iterator(); it2.hasNext();)
				if (RectF.intersects(it2.next(), rectF))
					return;
			labelRects.add(rectF);

			// The colour is set here because callers share the paint; the tick below uses the same
			// colour.
			paint.setColor(PdfChartView.COLOR_WHITE);
			canvas.drawText(label, labelX, y, paint);
			float labelCenterX = Math.round(pixelX);
			canvas.drawLine(labelCenterX, bottom, labelCenterX, bottom + 4,
					paint);
		}

		/**
		 * Gives the x where the segment meets y = 0, weighted by the share of |startY| in the
		 * total y span. For x 10 to 20 and y 2 to -3 this gives 10 + 10 * 2 / 5 = 14. Callers in
		 * this class use it only when the endpoints have strictly opposite signs.
		 */
		public static double interpolateZero(Segment seg) {
			double startX = Segment.getStartX(seg);
			double endX = Segment.getEndX(seg);
			double startY = Segment.getStartY(seg);
			double endY = Segment.getEndY(seg);
			double absStartY = Math.abs(startY);
			double sumY = absStartY + Math.abs(endY);
			double resultX = startX + (endX - startX) * (absStartY / sumY);
			return resultX;
		}
	}

	/**
	 * Axis for y values, with labels drawn to the right of the plot; isVertical reports false.
	 * Until measureLabelWidth runs, halfTextSize is 0 and labels is unset, so it must come before
	 * toPixel, toValue or drawLabels.
	 */
	public static class LabelAxis extends PdfTextChart.PdfChartAxis {
		public static float labelGapRatio = 0.25F;
		public List<Double> labels;
		public int labelGap;
		public int halfTextSize;

		public LabelAxis(double _minY, double _maxY) {
			super(_minY, _maxY, 1.0, "0");
		}

		@Override
		public boolean isVertical() {
			return false;
		}

		@Override
		public double toValue(int pixel, int rectSize) {
			// Inverse of toPixel: removes the half-text-height inset before the parent conversion.
			return super.toValue(pixel - halfTextSize, rectSize - 2
					* halfTextSize);
		}

		@Override
		public int toPixel(Double wrappedValue, int rectSize) {
			// Shrinks the range by half a text height at each end so the lowest and highest labels
			// stay inside the rect; with halfTextSize 10 and size 200, values map into pixels 10
			// to 190.
			return halfTextSize
					+ super.toPixel(wrappedValue, rectSize - 2 * halfTextSize);
		}

		@Override
		public int measureLabels(Rect chartSize, Paint paint,
				Object[] content) {
			return measureLabelWidth(chartSize, paint, (Segment[]) content);
		}

		@Override
		public void drawGuides(Paint paint, Canvas canvas,
				Object[] segments, Rect rect) {
			drawLabels(paint, canvas, (Segment[]) segments, rect);
		}

		public List<Double> collectLabelValues(Segment[] segments) {
			List<Double> labelValues = new ArrayList<Double>();

			// Label candidates in drawing priority: the y where the curve first turns, then zero,
			// then the minimum and maximum unless they are already listed.
			Segment zeroSeg = PdfChartRenderer
					.findZeroCrossing(segments);
			if (zeroSeg != null)
				labelValues.add(Segment.getEndY(zeroSeg));

			labelValues.add(0.0);

			if (!labelValues.contains(minValue))
				labelValues.add(minValue);

			if (!labelValues.contains(maxValue))
				labelValues.add(maxValue);

			return labelValues;
		}

		public int measureLabelWidth(Rect chartSize, Paint paint,
				Segment[] segs) {
			labels = collectLabelValues(segs);
			paint.setTextSize(PdfChartRenderer.getFontSize());
			// halfTextSize is stored for the pixel inset used by toPixel and toValue.
			halfTextSize = (int) paint.getTextSize() / 2;
			int maxWidth = 0;

			for (Iterator<Double> it = labels.iterator(); it.hasNext();) {
				Object key = it.next();
				Double value = (Double) key;

				int width = (int) paint.measureText(formatValue(value.doubleValue()));
				maxWidth = Math.max(maxWidth, width);
			}
			// The gap between the plot and the labels is a quarter of the widest label; a widest
			// label of 40 pixels gives a gap of 10 and a reserved width of 50.
			labelGap = (int) (maxWidth * labelGapRatio);
			int w = maxWidth + labelGap;

			return w;
		}

		public void drawLabels(Paint paint, Canvas canvas, Segment[] segs,
				Rect rect) {			
			float textSize = paint.getTextSize();
			// This local half height comes from the paint's current size and can differ from the
			// field used for the pixel inset.
			float halfTextSize = textSize / 2.0F;
			
			// Labels start labelGap pixels right of the plot; y pixels are measured up from the
			// rect bottom.
			int left = rect.right;
			int bottom = rect.bottom;
			int rectSize = rect.height();

			left += labelGap;			
			List<Rect> usedRects = new ArrayList<Rect>();
			paint.setColor(PdfChartView.COLOR_WHITE);
			nextLabel:
			for (Iterator<Double> it = labels.iterator(); it.hasNext();) {
				Object key = it.next();
				double value = ((Double) key).doubleValue();
				String valueStr = formatValue(value);
				int pixelY = bottom - toPixel(value, rectSize);
				// The collision box is a fixed 100 pixels wide and one text height tall, centred
				// on the value's pixel.
				Rect labelRect = new Rect(left, (int) (pixelY - halfTextSize),
						left + 100,	(int) (pixelY + halfTextSize));
				// Skip labels that would overlap an already drawn one.
				for (Iterator<Rect> it2 = usedRects.iterator(); it2.hasNext();)
					if (Rect.intersects(it2.next(), labelRect))
						continue nextLabel;
				usedRects.add(labelRect);
				float textY = pixelY + halfTextSize;
				// The baseline drops half a text height and rises by 0.2 of it, so the glyphs sit
				// roughly centred on the tick line.
				canvas.drawText(valueStr, left, textY - 0.2F * textSize, paint);
				canvas.drawLine(rect.right, pixelY, rect.right + 4, pixelY,
						paint);
			}

		}
	}

	/**
	 * Draws the segment polyline, a zero line across the plot and a horizontal level line from the
	 * curve's first turn.
	 */
	public static class SegmentPlot extends PdfTextChart.PdfChartElement {
		public SegmentPlot(PdfTextChart.PdfChartAxis xAxis, PdfTextChart.PdfChartAxis yAxis,
				Segment[] segments) {
			super(xAxis, yAxis, segments);
		}

		@Override
		public void reserveSpace(Rect rect, Set allValues,
				Paint paint) {
			// Indents the plot by the row padding before the parent divides the remaining space.
			int padding = AndroidResources
					.getDimensionPixels(R.dimen.pdf_row_padding);
			rect.left += padding;
			super.reserveSpace(rect, allValues, paint);
		}

		@Override
		public void drawValue(Canvas canvas, Paint paint, int index,	Object valObj, Rect offset, Rect rect) {
			drawSegment(canvas, paint, index, (Segment) valObj, offset, rect);
		}

		@Override
		public void drawAll(Canvas canvas, Paint paint, Rect rect, int rectSize, int offset) {
			// save and restore cover only canvas state. The stroke width is reset by hand, and the
			// STROKE style set here is not reset in this method.
			canvas.save();
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			super.drawAll(canvas, paint, rect, rectSize, offset);

			paint.setStrokeWidth(1);
			canvas.restore();

			// Draw Y zero line
			int height = rect.height();
			int lineStartX = rect.left;
			paint.setColor(axisColor);
			// The zero line is drawn after the segments, so it lies on top of them.
			int zeroPosY = secondaryAxis.toPixel(0.0, height);
			float lineY = rect.bottom - zeroPosY;
			canvas.drawLine(lineStartX, lineY, rect.right, lineY, paint);

			// Draw level line from the point where the curve turns
			Segment zeroSegment = findZeroCrossing((Segment[]) values);
			if (zeroSegment != null) {
				double zeroSegEndX = Segment.getEndX(zeroSegment);
				double zeroSegEndY = Segment.getEndY(zeroSegment);
				int width = rect.width();
				int bottom = rect.bottom;				
				int zeroSegPixelStartX = lineStartX + primaryAxis.toPixel(zeroSegEndX, width);
				int zeroSegPixelEndY = bottom - secondaryAxis.toPixel(zeroSegEndY, height);
				canvas.drawLine(zeroSegPixelStartX, zeroSegPixelEndY, rect.right, zeroSegPixelEndY, paint);
			}
		}

		public void drawSegment(Canvas canvas, Paint paint, int index, Segment segment, Rect offset, Rect rect) {
			int left = rect.left;
			int bottom = rect.bottom;
			int width = rect.width();
			int height = rect.height();
			double segStartX = Segment.getStartX(segment);
			double segEndX = Segment.getEndX(segment);
			double segStartY = Segment.getStartY(segment);
			double segEndY = Segment.getEndY(segment);

			// корректировочка точек 
			if ((segStartY > 0.0 && segEndY > 0.0) || (segStartY < 0.0 && segEndY < 0.0)) {
				drawSegmentLine(canvas, paint, rect, segStartX, segEndX,
						segStartY, segEndY);

			} else {
				// Start Y > 0.0 --> Y decreases
				// Start Y < 0.0 --> Y increases
				double absStartY = Math.abs(segStartY);
				// Uses the same interpolation as ValueAxis.interpolateZero.
				double sumY = absStartY + Math.abs(segEndY);
				double resultX = segStartX + (segEndX - segStartX)
						* (absStartY / sumY);
				drawSegmentLine(canvas, paint, rect, segStartX, resultX,
						segStartY, 0.0);
				drawSegmentLine(canvas, paint, rect, resultX, segEndX, 0.0,
						segEndY);
				// A vertical marker in the axis colour drops from the crossing point on the zero
				// line to the plot bottom.
				paint.setColor(axisColor);
				int pixelX = left + primaryAxis.toPixel(resultX, width);
				int pixelY = bottom - secondaryAxis.toPixel(0.0, height);
				float pixelXf = Math.round(pixelX);
				canvas.drawLine(pixelXf, pixelY, pixelXf, bottom, paint);
			}
		}

		public void drawSegmentLine(Canvas canvas, Paint paint, Rect rect,
				double startX, double endX, double startY, double endY) {
			int width = rect.width();
			int xStartPixel = rect.left + primaryAxis.toPixel(startX, width);
			int xEndPixel = rect.left + primaryAxis.toPixel(endX, width);
			int height = rect.height();
			int bottom = rect.bottom;
			int yStartPixel = bottom - secondaryAxis.toPixel(startY, height);
			int yEndPixel = bottom - secondaryAxis.toPixel(endY, height);
			// The colour follows the average of the two y values, so a part ending at zero takes
			// the sign of its other end; an average of exactly zero counts as positive.
			int color = (startY + endY) / 2.0 < 0.0 ? negativeColor
					: positiveColor;
			paint.setColor(color);
			canvas.drawLine(xStartPixel, yStartPixel, xEndPixel, yEndPixel,
					paint);
		}
	}

	/**
	 * Chart that clears its background to transparent, outlines its bounds in black and writes an
	 * optional title in the top-left corner.
	 */
	public static class TitledChart extends PdfTextChart {
		public final String title;
		public final Paint titlePaint = new Paint();

		public TitledChart(String title, PdfTextChart.PdfChartElement... elements) {
			super(false, null, elements);
			titlePaint.setAntiAlias(true);
			// The CLEAR transfer mode makes drawBackground erase pixels to transparent, so the
			// colour set below does not show.
			titlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			titlePaint.setColor(0x80ff6464);
			titlePaint.setStyle(Paint.Style.FILL);

			this.title = title;
		}

		@Override
		public int getFontSizeId() {
			return R.dimen.pdf_perf_chart_font_size;
		}

		@Override
		public void drawContent(Canvas canvas, int width, int height) {
			// The title is drawn after the parent's content so it lies over the plot; blank titles
			// are skipped.
			super.drawContent(canvas, width, height);

			if (!CoreUtils.isNotBlank(title))
				return;

			paint.setTextSize(getFontSize());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(labelColor);

			int startY = bounds.top;
			int startX = bounds.left;
			int textY = (int) paint.getTextSize();
			// The title is inset 0.3 font sizes from the left, with its baseline one text height
			// below the top, so the line sits inside the bounds.
			canvas.drawText(title, 0.3F * getFontSize() + startX, startY
					+ textY, paint);
		}

		@Override
		public void drawBackground(Canvas canvas, int width, int height) {
			canvas.drawRect(0, 0, width, height, titlePaint);
		}

		@Override
		public void drawOverlay(Canvas canvas) {
			paint.setColor(PdfChartView.COLOR_BLACK);
			// Draws the bounds rectangle with whatever style the shared paint currently holds.
			canvas.drawRect(bounds, paint);
		}

		@Override
		public void drawElement(Canvas canvas, PdfTextChart.PdfChartElement element,
				Set allValues, int rectSize, int minFraction) {
			// Each element is drawn at the static font size, whatever earlier drawing left on the
			// shared paint.
			paint.setTextSize(fontSize);
			super.drawElement(canvas, element, allValues, rectSize, minFraction);
		}
	}

	/**
	 * One straight piece of the curve; the constructor order is startX, startY, endX, endY.
	 */
	public static class Segment {
		public double endX;
		public double endY;
		public double startX;
		public double startY;

		public Segment(double startVal, double startVal2, double endVal, double endVal2) {
			startX = startVal;
			startY = startVal2;
			endX = endVal;
			endY = endVal2;
		}

		public static double getStartX(Segment segment) {
			return segment.startX;
		}
		public static double getStartY(Segment segment) {
			return segment.startY;
		}
		public static double getEndX(Segment segment) {
			return segment.endX;
		}
		public static double getEndY(Segment segment) {
			return segment.endY;
		}
	}

	// Returns the first non-flat segment after which the curve changes direction.
	public static Segment findZeroCrossing(Segment[] segments) {
		int segmentCount = segments.length;
		// Flat segments are dropped first, so a plateau between a rise and a fall still counts as
		// one turn; y 0→2, 2→2, 2→1 returns the 0→2 segment. Fewer than two sloped segments, or no
		// change of direction, gives null.
		List<Segment> segments2 = new ArrayList<Segment>(segmentCount);

		for (int i = 0; i < segmentCount; i++) {
			Segment segment = segments[i];
			if (Segment.getStartY(segment) != Segment.getEndY(segment))
				segments2.add(segment);
		}

		segmentCount = segments2.size();

		for (int i = 0; i < segmentCount - 1; i++) {
			Segment segment = segments2.get(i);
			boolean upseg1 = Segment.getEndY(segment) > Segment.getStartY(segment);
			Segment nextSegment = segments2.get(i + 1);
			boolean upseg2 = Segment.getEndY(nextSegment) > Segment.getStartY(nextSegment);

			if (upseg1 != upseg2)
				return segment;
		}

		return null;
	}

	/**
	 * The title comes from the reply's scanner type label. Each point's Y string becomes a segment
	 * x, and its X string becomes a segment y.
	 */
	public static Bitmap renderChart(int width, int height, PdfPerformanceDetailsReply reply) {

		String title = reply.getScannerType().getLabel();
		List<PdfPerformanceDetailsReply.PerformancePoint> points = reply
				.getPoints();
		int pointCount = points.size();
		List<Double> persent = new ArrayList<Double>(pointCount);
		List<Double> strikes = new ArrayList<Double>(pointCount);
		double minY = Double.MAX_VALUE;
		double maxY = Double.MIN_VALUE;
		double minX = Double.MAX_VALUE;
		double maxX = -4.4942328371557893E307;
		// US locale parsing expects a dot as the decimal separator, whatever the device locale is.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

		for (int i = 0; i < pointCount; i++) {
			double value1;
			double value2;
			PdfPerformanceDetailsReply.PerformancePoint point = points.get(i);
			String strStrike = point.getY();
			String strPercent = point.getX();

			// Points with a blank string are skipped without logging.
			if (!(CoreUtils.isNotBlank(strStrike) && CoreUtils.isNotBlank(strPercent)))
				continue;

			try {
				Number parsedStrike = numberFormat.parse(strStrike);
				value1 = parsedStrike.doubleValue();
				Number parsedPercent = numberFormat.parse(strPercent);
				value2 = parsedPercent.doubleValue();
				// Values are stored only after both strings parse, so strikes and persent stay
				// aligned index by index; a point that fails either parse is logged and left out.
				strikes.add(value1);
				minY = Math.min(minY, value1);
				maxY = Math.max(maxY, value1);					
				persent.add(value2);	
				minX = Math.min(minX, value2);				
				maxX = Math.max(maxX, value2);				
			} catch (ParseException ex) {
				MessageUtils.logError("unable parse strike='" + strStrike + "' or perf='" + strPercent + "'");
			}
		}

		int validPointCount = strikes.size();
		// price spans the parsed strike values and drives x; perf spans the parsed percent values
		// and drives y.
		ValueAxis price = new ValueAxis(minY, maxY);
		LabelAxis perf = new LabelAxis(minX, maxX);
		// Consecutive valid points form segments, so n points make n - 1. With no valid points the
		// array is empty.
		Segment[] segments = new Segment[Math.max(validPointCount - 1, 0)];

		for (int i = 0; i < segments.length; i++)
			segments[i] = new Segment(strikes.get(i), persent.get(i),
					strikes.get(i + 1), persent.get(i + 1));
		SegmentPlot segmentPlot = new SegmentPlot(price, perf, segments);
		PdfChartBase pdfChart = new TitledChart(title, segmentPlot);
		// The ARGB config keeps the cleared background transparent.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		pdfChart.draw(canvas, width, height);
		return bitmap;
	}

	// Splits the text at a space near its middle until each part fits the width.
	public static void drawWrappedText(int width, String text, Canvas canvas,
			Paint paint, int y) {
		// Looks for the first space at or after the middle, then the last one at or before it;
		// with no space, the text is drawn centred even if too wide. Each half is drawn half a
		// font size above or below y, so "AAAA BBBB" splits at index 4 into "AAAA" and "BBBB".
		int textWidth = (int) paint.measureText(text);
		if (textWidth > width) {
			int spaceIndex = text.indexOf(' ', text.length() / 2);
			if (spaceIndex == -1)
				spaceIndex = text.lastIndexOf(' ', text.length() / 2);
			if (spaceIndex == -1) {
				canvas.drawText(text, (width - textWidth) / 2, y, paint);
			} else {
				drawWrappedText(width, text.substring(0, spaceIndex), canvas,
						paint, y - getFontSize() / 2);
				drawWrappedText(width, text.substring(spaceIndex + 1), canvas,
						paint, y + getFontSize() / 2);
			}
		} else {
			canvas.drawText(text, (width - textWidth) / 2, y, paint);
		}
	}

	public static Bitmap renderText(int width, int height, String text) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(PdfChartView.COLOR_WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getFontSize());
		// y is a baseline placed half a font size above the vertical centre.
		drawWrappedText(width, text, canvas, paint, (height - getFontSize()) / 2);
		return bitmap;
	}
}
