/*
 * Draws a status icon whose shape follows its colour. Through applyColor, red gives a stroked
 * cross, black a stroked check mark and any other colour a filled circle; a view never recoloured
 * that way shows a filled square. Shapes are static paths in a unit square that a matrix scales
 * into the per-view path. applyColor picks the shape and zeroes the cached size, and onDraw
 * rebuilds the path whenever the view size differs from the cached size.
 */
package sab.gt.shared.activity.jaltavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import colors.ColorPalette;

import app.shared.util.ThemeUtils;

public class StatusView extends View {
	public static final int RED_COLOR = Color.parseColor("#AA0000");
	public static final int BLACK_COLOR = Color.parseColor("#000000");

	public static Path CIRCLE_PATH = new Path();
	public static Path OCTAGON_PATH = new Path();
	public static Path CHECK_PATH = new Path();
	public static Path SQUARE_PATH = new Path();
	public static Path CHECK_STROKE_PATH = new Path();
	public static Path CROSS_PATH = new Path();
	
	static {
		CIRCLE_PATH.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
		CIRCLE_PATH.close();
		
		OCTAGON_PATH.moveTo(0.29f, 0.00f);
		OCTAGON_PATH.lineTo(0.71f, 0.00f);
		OCTAGON_PATH.lineTo(1.00f, 0.29f);
		OCTAGON_PATH.lineTo(1.00f, 0.71f);
		OCTAGON_PATH.lineTo(0.71f, 1.00f);
		OCTAGON_PATH.lineTo(0.29f, 1.00f);
		OCTAGON_PATH.lineTo(0.00f, 0.71f);
		OCTAGON_PATH.lineTo(0.00f, 0.29f);
		OCTAGON_PATH.close();

		CHECK_PATH.moveTo(0.1f, 0.4f);
		CHECK_PATH.lineTo(0.4f, 1f);
		CHECK_PATH.lineTo(0.9f, 0f);
		CHECK_PATH.lineTo(0.4f, 0.7f);
		CHECK_PATH.close();
		
		CHECK_STROKE_PATH.moveTo(0.15f, 0.6f);
		CHECK_STROKE_PATH.lineTo(0.4f, 0.9f);
		CHECK_STROKE_PATH.lineTo(0.9f, 0.45f);
		
		SQUARE_PATH.moveTo(0, 0);
		SQUARE_PATH.lineTo(0, 1);
		SQUARE_PATH.lineTo(1, 1);
		SQUARE_PATH.lineTo(1, 0);
		SQUARE_PATH.close();

		CROSS_PATH.moveTo(0.2f, 0.2f);
		CROSS_PATH.lineTo(0.8f, 0.75f);
		CROSS_PATH.moveTo(0.8f, 0.2f);
		CROSS_PATH.lineTo(0.2f, 0.75f);
	}
	
	public int height = 0;
	public int width = 0;
	public int color = 0;
	public int shape;
	
	public final Path path = new Path();
	public final Paint paint = new Paint();
	public final Matrix matrix = new Matrix();
	
	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		// This width is in unit-square terms; updatePath replaces it with a pixel value for the
		// stroked shapes.
		paint.setStrokeWidth(0.13f);
	}
	
	public final void updatePath(int width, int height) {
		if (width != this.width ||
			height != this.height
		) {
			this.width = width;
			this.height = height;
			
			matrix.reset();
			path.reset();
			
			if (shape == 2 ||
				shape == 3
			) { // Cross or check stroke path
				// Stroked shapes are kept square and centred: a 100x60 view gives size 60, offsets
				// 20 and 0, and a stroke of 7.8 px.
				int size = Math.min(this.width, this.height);
				matrix.postScale(size, size);
				matrix.postTranslate((this.width - size) / 2f, (this.height - size) / 2f);
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(size * 0.13f);
				
				Path p = (shape == 2) ? CROSS_PATH : CHECK_STROKE_PATH;
				path.addPath(p, matrix);
			} else { // square/circle path
				paint.setStyle(Paint.Style.FILL);
				// Filled shapes stretch to the full view, so a circle in a non-square view becomes
				// an ellipse.
				matrix.postScale(this.width, this.height);
				path.addPath((shape == 1) ? CIRCLE_PATH : SQUARE_PATH, matrix);
			}
		}
	}
	
	public void setColor(int color) {
		applyColor(color, false);
	}
	
	public void applyColor(int newColor, boolean forceUpdateIcon) {
		if (forceUpdateIcon &&
			this.color != newColor
		) {
			// Zeroing the cached size makes updatePath rebuild the path with the new shape on the
			// next draw.
			width = height = 0;
			color = newColor;
			shape = color == RED_COLOR ? 2 : (color == BLACK_COLOR ? 3 : 1);
		}
		
		// Only the check-mark shape is inverted in dark mode, and the stored colour stays
		// uninverted.
		if (shape == 3 &&
			ThemeUtils.isDarkMode(getContext())
		) {
			newColor = ColorPalette.invert(newColor);
		}
		
		paint.setColor(newColor);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		updatePath(getWidth(), getHeight());
		canvas.drawPath(path, paint);
	}
}
