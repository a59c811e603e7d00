/*
 * Single-column table model with two view holders. StrategyRowHolder fills the collapsed row: the
 * name, the loss and return bounds, and whether the details view is visible. ChartRowHolder fills
 * the expanded part with profit, Sharpe ratio, price and the chart bitmap. It takes the bitmap
 * from the ImageItem stored as the row's cell style.
 */
package pdf.chart;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;

import sab.gt.app.R;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ImageItem;

import app.tablemodel.ListItem;

public class StrategiesTableModel extends Column {

	public StrategiesTableModel() {
		super(100, 16, R.id.column_0, new String[] { "*STRATEGY*" });
	}

	@Override
	public ColumnBase createCell(View view) {
		return new StrategyRowHolder(view);
	}

	public static class ChartRowHolder extends ColumnBase {
		public final TextView expectedProfitView;
		public final TextView sharpeRatioView;
		public final TextView priceView;
		public final ImageView chartView;

		public ChartRowHolder(View view) {
			super(view);
			expectedProfitView = (TextView) view
					.findViewById(R.id.expected_profit);
			sharpeRatioView = (TextView) view.findViewById(R.id.sharpe_ratio);
			priceView = (TextView) view.findViewById(R.id.price);
			chartView = (ImageView) view.findViewById(R.id.chart);
		}

		/**
		 * Fills the expanded views from the row's string fields and its stored chart image.
		 */
		public void bindRow(StrategyTableRow row) {
			expectedProfitView.setText(row.getExpectedProfit());
			sharpeRatioView.setText(row.getSharpeRatio());
			priceView.setText(row.getPrice());
			ImageItem imageItem = (ImageItem) row.getCellStyle();
			Bitmap bitmap = imageItem == null ? null : imageItem.getBitmap();
			// A missing ImageItem or bitmap clears the background, so a reused view does not keep
			// another row's chart.
			if (bitmap != null) {
				chartView.setBackgroundDrawable(new BitmapDrawable(chartView
						.getContext().getResources(), bitmap));
			} else {
				chartView.setBackgroundDrawable(null);
			}
		}

		@Override
		public void updateValue(ListItem row) {
			bindRow((StrategyTableRow) row);
		}
	}

	public static class StrategyRowHolder extends ColumnBase {
		public final TextView nameView;
		public TextView pnlFromView;
		public TextView pnlToView;
		public final View detailsView;

		public StrategyRowHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.name);
			pnlFromView = (TextView) view.findViewById(R.id.pnl_from);
			pnlToView = (TextView) view.findViewById(R.id.pnl_to);
			detailsView = view.findViewById(R.id.details);
		}

		@Override
		public void updateValue(ListItem value) {
			// Values that are not StrategyTableRow leave the views unchanged.
			if (value instanceof StrategyTableRow) {
				StrategyTableRow row = (StrategyTableRow) value;
				nameView.setText(row.getName());

				pnlFromView.setText(row.getPnlFrom());
				// A value ending in "∞", such as "-∞", gets the infinity font size; a null or any
				// other value gets the normal size.
				pnlFromView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(row.getPnlFrom() != null && row.getPnlFrom().endsWith("∞"))
								? AndroidResources
										.getDimensionWithSystemFallback(R.dimen.pdf_strategy_row_inf_font_size)
								: AndroidResources
										.getDimensionWithSystemFallback(R.dimen.pdf_strategy_row_font_size));

				pnlToView.setText(row.getPnlTo());
				pnlToView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(row.getPnlTo() != null && row.getPnlTo().endsWith("∞"))
								? AndroidResources
										.getDimensionWithSystemFallback(R.dimen.pdf_strategy_row_inf_font_size)
								: AndroidResources
										.getDimensionWithSystemFallback(R.dimen.pdf_strategy_row_font_size));

				// The details view shows only for a highlighted (expanded) row.
				final boolean expanded = value.isHighlighted();
				detailsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
			}
		}
	}
}
