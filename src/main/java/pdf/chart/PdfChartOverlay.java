/*
 * Draws two callouts for the chart's hovered key on a view laid over the chart. One is a bubble
 * above the chart's top edge, centred on the key and pointing down, that shows the key's symbol.
 * The other is a bubble left of the plot area, pointing right at the key's top, that shows its
 * label. drawContent maps chart coordinates into this view through window locations, and the two
 * arrow builders pass their paths to drawShape, which shares one Paint. Drawing goes into a bitmap
 * that refreshBitmap installs as the background, so the callouts change only when refreshBitmap
 * runs after setChart and optionally setAnchor.
 */
package pdf.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import sab.gt.activity.pdf.PdfChartView;
import sab.gt.app.R;

/**
 * Overlay above the PDF chart that draws the symbol and label callouts
 * of the hovered chart key.
 */

public class PdfChartOverlay extends View {
    private static final int COLOR_ERROR = PdfChartView.rgbColor(0xa6, 0, 0);
    private static final int COLOR_WARN = PdfChartView.rgbColor(0xee, 0, 0);
    private static final int COLOR_HIGHLIGHT = PdfChartView.rgbColor(0xff, 0xf2, 0);
    private PdfChartView chart;
    private final Paint paint = new Paint();
    private float cornerRadius = 8;
    private float padding = 7;
    /**
     * Reused buffers for getLocationInWindow, so positions are read without allocating arrays on
     * each draw.
     */
    private int[] chartLocation = new int[2];
    private int[] overlayLocation = new int[2];
	private View anchor;
	/**
	 * Refreshed at the start of drawContent, and only when an anchor is set.
	 */
	private int[] anchorLocation = new int[2];


	/**
	 * Replaced by a fresh bitmap on every refreshBitmap call; the background drawable wraps it.
	 */
	private Bitmap cache;
	private int backgroundColor;

    public PdfChartOverlay(Context context) {
		super(context);
		init();
	}
    
    public void setChart(PdfChartView chartView) {
    	this.chart = chartView;
    }
    
    public void setAnchor(View buttonBar) {
    	this.anchor = buttonBar;
    }
    
    /**
     * Builds a rounded box to the left of the tip (x, y), with a triangle of half-height
     * triangleWidth pointing right at the tip. r is the diameter of each corner oval, so each
     * corner is rounded with radius cornerRadius.
     */
    public void drawLeftArrow(final Canvas canvas,
            final float x, final float y,
            final float triangleWidth,
            final float cornerRadius, final float lineLength,
            final float lineWidth) {
    	final float right = x - triangleWidth;
    	final float left = right - lineLength;
    	final float top = y - lineWidth / 2;
    	final float bottom = y + lineWidth / 2;
    	final float r = cornerRadius * 2;
    	final Path path = new Path();
    	final RectF rectF = new RectF();
    	path.moveTo(x, y);
    	// Draw line top
    	path.lineTo(right, y - triangleWidth);
    	    	
    	// Draw arc at top|right
    	path.lineTo(right, top + cornerRadius);
    	rectF.set(right - r, top, right, top + r);
    	// Negative sweeps trace each quarter arc in the same direction the path travels around the
    	// box.
    	path.arcTo(rectF, 0, -90);
    	
    	// Draw arc at top|left
    	path.lineTo(left + cornerRadius, top);
    	rectF.set(left, top, left + r, top + r);
    	path.arcTo(rectF, -90, -90);
    	
    	// Draw arc at bottom|left
    	path.lineTo(left, bottom - cornerRadius);
    	rectF.set(left, bottom - r, left + r, bottom);
    	path.arcTo(rectF, -180, -90);
    	
    	// Draw arc at bottom|right
    	path.lineTo(right - cornerRadius, bottom);
    	rectF.set(right - r, bottom - r, right, bottom);
    	path.arcTo(rectF, -270, -90);
    	
    	// Draw line bottom
    	path.lineTo(right, y + triangleWidth);
    	
    	// Draw right point
    	path.lineTo(x, y);
		drawShape(canvas, path, false);
    }
    
    /**
     * Clears to the background colour, then draws only when the chart has a renderer and a hovered
     * key. Chart positions are shifted by the window-location difference; for example, a chart at
     * window x 100 and the overlay at 40 give deltaX 60.
     */
    public final void drawContent(final Canvas canvas) {
    	paint.setColor(backgroundColor);
    	paint.setStyle(Paint.Style.FILL);
    	canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if(chart != null && chart.hasRenderer()) {
        	if(anchor != null) {
        		anchor.getLocationInWindow(anchorLocation);
        	}
        	// Calculate location offset between this view and chart rectangle.
        	chart.getLocationInWindow(chartLocation);
        	this.getLocationInWindow(overlayLocation);
        	final int deltaX = chartLocation[0] - overlayLocation[0];
        	final int deltaY = chartLocation[1] - overlayLocation[1];
        	final ChartKeyInfo info = chart.getHoverInfo();
        	if(info != null) {
        		final Rect rect = info.getBounds();
            	int keyX = (rect.right + rect.left) / 2; 
            	int keyY = rect.top;
            	// Checked before the deltas are added, so a key whose centre or top is negative in
            	// chart coordinates draws nothing.
            	if(keyX >= 0 && keyY >= 0) { // make sure within boundaries
                	final int px = chart.getChartLeft() + deltaX;
                	final int py = chart.getChartTop() + deltaY;
                	keyX = keyX + deltaX;
                	keyY = keyY + deltaY;
                	// Bubble height is one text line plus padding.
                	final float lineWidth = paint.getTextSize() + padding;
                	final String symbol = info.getSymbol();
                	final float symbolX = paint.measureText(symbol);
                	float y1 = py - 1;
                	final float width1 = symbolX + 3 * padding;
                	boolean overlap = false;
                	if(anchor != null) {
                		final int left = anchorLocation[0];
                		final int right = left + anchor.getWidth();
                		// keyLeft holds the bubble's right edge and keyRight its left edge;
                		// overlap is true when that span crosses the anchor's horizontal span, and
                		// this switches the stroke to the highlight colour.
                		int keyLeft = (int)(keyX + width1 / 2); 
                		int keyRight  = (int)(keyX - width1 / 2);
                		overlap = keyLeft > left && keyRight < right;
                	}
                	// cornerRadius is passed as the triangle size and padding as the corner
                	// radius; the drawLeftArrow call below uses the same order.
                	drawRightArrow(canvas, keyX, y1, 
                			cornerRadius, padding, width1, lineWidth, overlap);
                	float x1 = keyX - symbolX / 2;
                	y1 = y1 - cornerRadius - padding;
                	// The text takes the paint colour that drawShape leaves behind, which is the
                	// stroke colour.
                	canvas.drawText(symbol, x1, y1, paint);
                	
                	final String label = info.getLabel();
                	
                	final float valueX = paint.measureText(label);
                	final float width2 = valueX + 3 * padding;
                	float x2 = px - 1;
                	// Keeps the label bubble inside the view: if its left edge would fall below 1,
                	// the tip moves so that edge sits at 2. For example, width2 50, cornerRadius 4
                	// and px 30 give x2 56.
                	if(x2 - cornerRadius - width2 < 1) {
                		x2 = 1 + width2 
                				+ cornerRadius + 1; 
                	}
                	drawLeftArrow(canvas, x2, keyY, 
                			cornerRadius, padding, width2, lineWidth);
                	final float yLabel = keyY + lineWidth / 2 - padding;
                	// Right-aligns the label so it ends 5 pixels inside the box's right side,
                	// which lies at x2 - cornerRadius.
                	x2 = x2 - cornerRadius - valueX - 5;
                	canvas.drawText(label, x2, yLabel, paint);
            	}
        	}
        }
    }
    
    /**
     * Fills the path in the error colour and then strokes it in the highlight or warning colour.
     * The style is reset to FILL so later text is filled, but the colour stays at the stroke
     * colour.
     */
    public void drawShape(final Canvas canvas, Path path, boolean highlight) {
    	paint.setColor(COLOR_ERROR);
    	paint.setStyle(Paint.Style.FILL);
    	canvas.drawPath(path, paint);
    	paint.setColor(highlight ? COLOR_HIGHLIGHT : COLOR_WARN);
    	paint.setStyle(Paint.Style.STROKE);
    	canvas.drawPath(path, paint);
    	paint.setStyle(Paint.Style.FILL);
   }

    /**
     * Builds a box above the tip (x, y), centred on x, lineLength wide and lineWidth tall, with a
     * triangle pointing down to the tip. Because y grows downward, top is the box's lower edge and
     * bottom its upper edge.
     */
    public void drawRightArrow(final Canvas canvas,
            final float x, final float y,
            final float triangleWidth,
            final float cornerRadius, final float lineLength,
            final float lineWidth, boolean highlighted) {
    	final float right = x + lineLength / 2;
    	final float left = x - lineLength / 2;
    	final float top = y - triangleWidth;
    	final float bottom = top - lineWidth;
    	final float r = cornerRadius * 2;
    	final Path path = new Path();
    	final RectF rectF = new RectF();

    	// Draw for right triangle part
    	path.moveTo(x, y);
    	path.lineTo(x + triangleWidth, top);
    	
    	// Draw arc at top|right
    	rectF.set(right - r, top - r, right, top);
    	path.arcTo(rectF, -270, -90);
    	// right line
    	path.lineTo(right, bottom + cornerRadius);
    	
    	// Draw arc at bottom|right
    	rectF.set(right - r, bottom, right, bottom + r);
    	path.arcTo(rectF, 0, -90);
    	
    	// Bottom line
    	path.lineTo(left + cornerRadius, bottom);
    	
    	
    	// Draw arc at bottom|left
    	rectF.set(left, bottom, left + r, bottom + r);
    	path.arcTo(rectF, -90, -90);

    	// Left line
    	path.lineTo(left, top - cornerRadius);
    	
    	// Draw arc at top|left
    	rectF.set(left, top - r, left + r, top);
    	path.arcTo(rectF, -180, -90);
    	
    	path.lineTo(x - triangleWidth, top);
    	
    	// draw the right corner
    	path.lineTo(x, y);
		drawShape(canvas, path, highlighted);
    }

	public final void init() {
		final Resources resources = getResources();
		// A transparent background leaves the chart visible everywhere except under the callouts.
		backgroundColor = getResources().getColor(android.R.color.transparent);
		paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);

        int textSize = resources.getDimensionPixelSize(R.dimen.pdf_btn_font_reduced_size);
        paint.setTextSize(textSize);
        // Both sizes follow the text size, overwriting the field defaults; a 24-pixel text gives
        // cornerRadius 8 and padding 6.
        cornerRadius = textSize / 3f;
        padding = textSize / 4f;
		setFocusable(false);
		setId(R.id.pdf_chart_overlay);
	}
	
	/**
	 * Renders the callouts into a new bitmap the size of the view and shows it as the background.
	 * With zero width or height, as before the first layout, the background is removed instead.
	 */
	public void refreshBitmap() {
		final int width = getWidth();
		final int height = getHeight();
		if(width > 0 && height > 0) {
	        cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas c = new Canvas(cache);
			drawContent(c);
			final Drawable d = new BitmapDrawable(getResources(), cache);
			setBackgroundDrawable(d);
		} else {
			setBackgroundDrawable(null);
		}
	}
}
