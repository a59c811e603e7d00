/*
 * List item built from one PdfStrategyRow. Keyed by the row id, it copies the strategy name,
 * maximum loss and return (with "inf" shown as "∞"), expected profit, Sharpe ratio and price as
 * strings. Expansion and chart image carry over from an old row only when the ids match.
 * getDisplayInfo lazily creates and caches the ResultHolder used as the row subscription's data.
 */
package pdf.chart;

import app.pdf.PdfColumnId;
import app.pdf.PdfScannerType;
import app.pdf.PdfStrategyRow;

import app.requests.ResultHolder;

import app.shared.ui.table.ImageItem;

import app.tablemodel.ListItem;

import text.CoreUtils;

public class StrategyTableRow extends ListItem {
	public final String key;
	public final String name;
	public final String pnlFrom;
	public final String pnlTo;
	public final String expectedProfit;
	public final String sharpeRatio;
	public final String price;
	public ResultHolder chartKey;

	public StrategyTableRow(PdfStrategyRow row, StrategyTableRow oldValue) {
		key = row.getId();
		name = row.getCellValue(PdfColumnId.strategy);
		// Cell values must be non-null, because replace is called on them; "-inf" becomes "-∞".
		pnlFrom = replaceInfinity(row.getCellValue(PdfColumnId.maximumLoss));
		pnlTo = replaceInfinity(row.getCellValue(PdfColumnId.maximumReturn));
		expectedProfit = row.getCellValue(PdfColumnId.expectedProfit);
		sharpeRatio = row.getCellValue(PdfColumnId.sharpeRatio);
		price = row.getCellValue(PdfColumnId.price);
		// State is copied only when the ids are equal; an old row at the same position with
		// another id gives a collapsed row with no image.
		if (oldValue != null && CoreUtils.stringsEqual(key, oldValue.getKey())) {
			boolean expanded = oldValue.isHighlighted();
			setHighlighted(expanded);
			setCellStyle((ImageItem) oldValue.getCellStyle());
		}
	}

	public static String replaceInfinity(String value) {
		return value.replace("inf", "∞");
	}

	@Override
	public Object getValue() {
		return key;
	}

	@Override
	public String getSortKey() {
		return key.toString();
	}

	@Override
	public ResultHolder getDisplayInfo() {
		// Created on first call and then reused, so later calls return the same holder.
		if (chartKey == null) {
			chartKey = new ResultHolder(key, PdfScannerType.scannerStock);
		}
		return chartKey;
	}

	public String getExpectedProfit() {
		return expectedProfit;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getPnlFrom() {
		return pnlFrom;
	}

	public String getPnlTo() {
		return pnlTo;
	}

	public String getPrice() {
		return price;
	}

	public String getSharpeRatio() {
		return sharpeRatio;
	}

	@Override
	public String toString() {
		return "PdfStrategiesTableRow[name=" + name + ", key="
				+ key + "; expanded=" + isHighlighted() + "]";
	}
}
