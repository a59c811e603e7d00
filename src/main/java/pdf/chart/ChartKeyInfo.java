/*
 * Holds a symbol, a label and a rectangle, each set once by the constructor in a final field and
 * returned by a getter.
 */
package pdf.chart;

import android.graphics.Rect;

public class ChartKeyInfo {
	public final String symbol;
	public final String label;
	public final Rect bounds;

	public ChartKeyInfo(final String symbol, final String label,
			final Rect bounds) {
		this.symbol = symbol;
		this.label = label;
		this.bounds = bounds;
	}

	public String getLabel() {
		return label;
	}

	public Rect getBounds() {
		return bounds;
	}

	public String getSymbol() {
		return symbol;
	}
}
