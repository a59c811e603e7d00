/*
 * Static helpers that decorate table cells. applyPips turns a value and a column's precision into
 * an extra-decimals count for PipsView cells. setDiamond and setTick forward offsets and states to
 * FixedColumnTextView cells. drawArrow and drawDot paint shapes onto a canvas with the cell's own
 * paint. Each setter does nothing when the view is not of the expected type, and the drawing
 * helpers mirror their geometry for right-to-left layouts. The pixel metrics are read once from
 * resources when the class loads.
 */
package app.shared.ui.table;

import static res.DimenRes.DEFAULT_OFFSET_DIMEN;
import static res.DimenRes.DOWN_DIMEN;
import static res.DimenRes.UP_DIMEN;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import contract.Tick;

import text.CoreUtils;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;

/**
 * Helpers for cell decorations: pips, diamonds, ticks, arrows and dots.
 */
public abstract class CellDecorations {
	// Metrics for cell decoration
	public static final int upColor = AndroidResources.getDimensionPixels(UP_DIMEN);
	public static final int downColor = AndroidResources.getDimensionPixels(DOWN_DIMEN);
	/**
	 * This offset is used by setDiamond and setTick when the caller gives none.
	 */
	public static final int defaultOffset = AndroidResources.getDimensionPixels(DEFAULT_OFFSET_DIMEN);

	public static void applyPips(final PrecisionProvider column, final TextView cellView, final String value) {
		// Cells that cannot show pips are left untouched.
		if (!(cellView instanceof PipsView)) {
			return;
		}
		final int pips = decimalPlacesOf(column, value);
		final PipsView pipsView = (PipsView)cellView;
		pipsView.pips(pips);
	}

	public static int decimalPlacesOf(final PrecisionProvider column, final String value) {
		// Without a precision provider there is nothing to subtract from, so no pips are shown.
		if (column != null) {
			final int preference = column.getPrecision();
			return decimalPlaces(value, preference);
		}
		return 0;
	}

	/**
	 * Counts the characters from the decimal point to the end of the value beyond the given precision;
	 * never negative.
	 *
	 * @param value      value to represent
	 * @param preference number of decimal places to subtract
	 */
	public static int decimalPlaces(final CharSequence value, final int preference) {
		// Blank text, or a preference accepted by CoreUtils.isZeroOrMaxInt, gives 0 pips.
		if (!CoreUtils.isNotBlank(value) || CoreUtils.isZeroOrMaxInt(preference)) {
			return 0;
		}
		final String asStr = value.toString();
		int decimals = 0;
		final int index = asStr.indexOf('.');
		if (index > 0) {
			// Example: "1.2345" with preference 2 has index 1 and length 6, so decimals is 5 (the
			// point counts), then 3 after subtraction. A leading point (index 0) or no point
			// leaves decimals at 0.
			decimals = value.length() - index;
			decimals -= preference;
		}
		return decimals < 0 ? 0 : decimals;
	}

	public static void setDiamond(final TextView cellView, final int diamondColor) {
		setDiamondWithOffset(cellView, diamondColor, defaultOffset);
	}

	public static void setDiamondWithOffset(final TextView cellView, final int diamondColor, final int offset) {
		if (cellView instanceof FixedColumnTextView) {
			final FixedColumnTextView textView = (FixedColumnTextView)cellView;
			final CharSequence textValue = cellView.getText();
			textView.diamondDecorationOffset(offset);
			// The frozen decoration is on only when diamondColor is 6 and
			// BaseUIUtil.isSymbolFlagged accepts the cell text; null text is checked as the empty
			// string.
			textView.frozenDecoration(diamondColor == 6 && BaseUIUtil.isSymbolFlagged(textValue != null ? textValue.toString() : ""));
		}
	}

	public static void setTick(final TextView cellView, final int changeTick) {
		setTickWithOffset(cellView, changeTick, defaultOffset);
	}

	public static void setTickWithOffset(final TextView cellView, final int changeTick, final int offset) {
		if (cellView instanceof FixedColumnTextView) {
			final FixedColumnTextView textView = (FixedColumnTextView)cellView;
			textView.tickDecorationOffset(offset);
			textView.tick(Tick.tickByDirection(changeTick));
		}
	}

	public static void drawArrow(final TextView cellView, final Canvas canvas, final int rowHeight, final int offset) {
		final TextPaint paint = cellView.getPaint();
		final Rect rect = new Rect();
		cellView.getDrawingRect(rect);

		// The path is a four-point diamond, rowHeight wide and tall, centered vertically and
		// starting offset pixels in from the leading edge. Example: left 0, offset 4, rowHeight 10
		// gives x values 4, 9, 14, 9 at y center, center-5, center, center+5. In right-to-left
		// layouts the same shape grows leftwards from right minus offset.
		final Path path = new Path();
		if (BaseUIUtil.isRtlLayout()) {
			final int startPos = rect.right - offset;
			path.moveTo(startPos, rect.centerY());
			path.lineTo(startPos - rowHeight / 2, rect.centerY() - rowHeight / 2);
			path.lineTo(startPos - rowHeight, rect.centerY());
			path.lineTo(startPos - rowHeight / 2, rect.centerY() + rowHeight / 2);
		} else {
			final int startPos = rect.left + offset;
			path.moveTo(startPos, rect.centerY());
			path.lineTo(startPos + rowHeight / 2, rect.centerY() - rowHeight / 2);
			path.lineTo(startPos + rowHeight, rect.centerY());
			path.lineTo(startPos + rowHeight / 2, rect.centerY() + rowHeight / 2);
		}
		path.close();
		// The arrow is drawn with the text paint, so it takes the text's current color and style.
		canvas.drawPath(path, paint);
	}

	public static void drawDot(final TextView cellView, final Canvas canvas, final int rowHeight, final int color, final int offset) {
		final Paint paint = cellView.getPaint();
		// The paint belongs to the TextView, so its color is saved here and restored after drawing
		// to leave the text color unchanged.
		final int textColor = paint.getColor();
		paint.setColor(color);

		final Rect rect = new Rect();
		cellView.getDrawingRect(rect);

		if (BaseUIUtil.isRtlLayout()) {
			// The radius is rowHeight and the center sits rowHeight past the offset, so the
			// circle's near edge lands exactly offset pixels in from the leading edge.
			final int startPos = rect.right - offset - rowHeight;
			canvas.drawCircle(startPos, rect.centerY(), rowHeight, paint);
		} else {
			final int startPos = rect.left + offset + rowHeight;
			canvas.drawCircle(startPos, rect.centerY(), rowHeight, paint);
		}
		paint.setColor(textColor);
	}
}
