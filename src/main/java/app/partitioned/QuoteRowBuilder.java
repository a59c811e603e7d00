/*
 * Builds and fills the rows of a position list inside a container view, using a record's portfolio
 * data. bindRecord reads the open positions and works out how many rows they need. Only when the
 * container's child count differs does it tear the rows down and inflate new ones through addRow,
 * each wrapped in a RowHolder styled by its row type. It then fills the header, the summary row
 * and the position rows through rowHolders, whose indexes match the container's child order. The
 * static helpers write text, color and typeface into the cells.
 */
package app.partitioned;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppServices;
import app.compat.AndroidResources;

import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.table.AdjustableTextView;
import app.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import portfolio.PortfolioPosition;
import portfolio.PositionBook;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

public class QuoteRowBuilder {
	public LayoutInflater inflater;
	/**
	 * Start margin in pixels, applied by applyMargin to the value cell of the header and summary
	 * rows.
	 */
	public int marginWidth;
	public View rootView;
	/**
	 * Looked up lazily in rootView by bindRecord the first time rows must be rebuilt, and null
	 * until then.
	 */
	public LinearLayout container;
	/**
	 * One RowHolder per container child, in the same order: 0 is the header, 1 the summary when
	 * there are several positions, then the positions. It is cleared and refilled together with
	 * the container's children.
	 */
	public ArrayList rowHolders;

	public QuoteRowBuilder(LayoutInflater inflater, View rootView) {
		this.inflater = inflater;
		this.rootView = rootView;
		// The margin is 13sp in pixels and scales with
		// the user's font size.
		this.marginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13.0F, rootView.getContext().getResources().getDisplayMetrics());
		this.rowHolders = new ArrayList();
	}

	/**
	 * True only when both the cache manager and the privacy feature are enabled, and both are read
	 * afresh on each call.
	 */
	public static boolean isExtendedRowEnabled() {
		return Control.getInstance().getCacheManager().isEnabled() && AppServices.getFeatures().isPrivacyEnabled();
	}

	/**
	 * Rows are rebuilt only when their count changes, so a refresh with the same number of
	 * positions reuses the existing views and only overwrites their contents.
	 */
	public void bindRecord(Record record) {
		PositionBook positionBook = null;
		List positions;
		// Positions are read only for a non-null record with the portfolio enabled; otherwise the
		// count is zero. So record is non-null wherever positionCount > 0 below.
		if (record != null && Control.getInstance().getCacheManager().isPortfolioEnabled()) {
			positionBook = record.getPortfolioInfo();
		}

		if (positionBook != null) {
			positions = positionBook.getOpenPositions();
		} else {
			positions = null;
		}

		int index = 0;
		int positionCount;
		if (positions == null) {
			positionCount = 0;
		} else {
			positionCount = positions.size();
		}

		// Header row, a summary row when there is more than one position, then one row per position.
		int rowCount;
		// For example, 1 position gives 2 rows (header, position) and 3 positions give 5 (header,
		// summary, three positions). Zero gives no rows, so a container that still holds rows is
		// emptied below.
		if (positionCount == 0) {
			rowCount = 0;
		} else if (positionCount == 1) {
			rowCount = 2;
		} else {
			rowCount = positionCount + 2;
		}

		int childCount;
		if (this.container == null) {
			childCount = 0;
		} else {
			childCount = this.container.getChildCount();
		}

		// A null container with zero positions matches and does nothing, while any mismatch
		// rebuilds every row from scratch.
		if (childCount != rowCount) {
			if (this.container == null) {
				this.container = (LinearLayout) this.rootView.findViewById(ViewIds.positionsContainer);
			}

			if (this.container != null) {
				this.container.removeAllViews();
			}

			// Holders are cleared along with the views so the indexes used by the bind methods
			// stay in step with the children.
			this.rowHolders.clear();
			if (positionCount > 0) {
				// Row type 0 is the header, 1 the summary and 2 a position; the order of these
				// calls fixes the indexes that bindHeader, bindSummaryRow and bindPositions read.
				this.addRow(0);
				if (positionCount > 1) {
					this.addRow(1);
				}

				while (index < positionCount) {
					this.addRow(2);
					++index;
				}
			}
		}

		// Binding runs on every call, even when no rebuild happened; the italic flag comes from
		// record.isH1Set().
		if (positionCount > 0) {
			this.bindHeader(record);
			if (positionCount > 1) {
				this.bindSummaryRow(positionBook, record.isH1Set());
			}

			this.bindPositions(positions, record.isH1Set());
		}

	}

	/**
	 * The row is inflated before the view is added, so the container must already be non-null
	 * here.
	 */
	public final void addRow(int rowType) {
		QuoteRowBuilder.RowHolder rowHolder = this.new RowHolder(rowType);
		this.container.addView(rowHolder.getRootView());
		this.rowHolders.add(rowHolder);
	}

	/**
	 * Formats the header string resource with the record's display exchange and puts it in row 0's
	 * label; with no rows it does nothing.
	 */
	public final void bindHeader(Record record) {
		if (this.rowHolders.size() > 0) {
			QuoteRowBuilder.RowHolder rowHolder = (QuoteRowBuilder.RowHolder) this.rowHolders.get(0);
			Object[] formatArgs = new Object[]{record.getDisplayExchange()};
			String header = AndroidResources.getFormattedString(StringIds2.positionsHeader, formatArgs);
			applyText(rowHolder.getLabelView(), header);
		}

	}

	/**
	 * Position i goes to row i + firstRow. With one position there is no summary row, so it lands
	 * in row 1; three positions land in rows 2, 3 and 4. Rows past the holder count are skipped
	 * rather than failing.
	 */
	public final void bindPositions(List positions, boolean italic) {
		int positionCount = positions.size();
		int holderCount = this.rowHolders.size();
		int firstRow;
		if (positionCount > 1) {
			firstRow = 2;
		} else {
			firstRow = 1;
		}

		for (int i = 0; i < positionCount; ++i) {
			int rowIndex = i + firstRow;
			if (holderCount > rowIndex) {
				QuoteRowBuilder.RowHolder rowHolder = (QuoteRowBuilder.RowHolder) this.rowHolders.get(rowIndex);
				PortfolioPosition position = (PortfolioPosition) positions.get(i);
				// Each row's divider takes the position's own background color.
				int backgroundColor = position.getBackgroundColor();
				rowHolder.getDivider().setBackgroundColor(backgroundColor);
				applyRowStyle(rowHolder, italic);
				applyText(rowHolder.getLabelView(), position.getLabel());
				setColoredText(rowHolder.getValueView(), getDisplayPrice(position), this.rootView.getContext());
				applyDisplayText(rowHolder.getDetailView(), position.getDetailText());
				applyTextValue(rowHolder.getExtraView(), position.getUnrealizedPnl());
			}
		}

	}

	public final void bindSummaryRow(PositionBook positionBook, boolean italic) {
		// Only the pending position is shown here; when there is none, the row keeps what it
		// showed before, and its label stays the one set when it was built.
		PortfolioPosition pending = positionBook.findPending();
		if (pending != null) {
			if (this.rowHolders.size() <= 1) {
				return;
			}

			QuoteRowBuilder.RowHolder rowHolder = (QuoteRowBuilder.RowHolder) this.rowHolders.get(1);
			applyRowStyle(rowHolder, italic);
			setColoredText(rowHolder.getValueView(), getDisplayPrice(pending), this.rootView.getContext());
			applyDisplayText(rowHolder.getDetailView(), pending.getDetailText());
			applyTextValue(rowHolder.getExtraView(), pending.getUnrealizedPnl());
		}

	}

	/**
	 * Only the value and extra cells change. Because setBoldStyle replaces the typeface, this also
	 * overrides the bold typeface the summary row got when it was built.
	 */
	public static void applyRowStyle(QuoteRowBuilder.RowHolder rowHolder, boolean italic) {
		setBoldStyle(rowHolder.getExtraView(), italic);
		setBoldStyle(rowHolder.getValueView(), italic);
	}

	public static void setBoldStyle(TextView textView, boolean italic) {
		int style;
		if (italic) {
			// Despite the method name this
			// applies italic, not bold.
			style = Typeface.ITALIC;
		} else {
			style = Typeface.NORMAL;
		}
		// A null typeface with a style picks the default family in that style.
		textView.setTypeface(null, style);
	}

	public static void applyText(AdjustableTextView textView, String text) {
		textView.setText(text);
	}

	/**
	 * Compact mode shows the position's last price, otherwise its market price.
	 */
	public final String getDisplayPrice(PortfolioPosition position) {
		String price;
		if (AppServices.getFeatures().isCompact()) {
			price = position.getLastPrice();
		} else {
			price = position.getMarketPrice();
		}

		return price;
	}

	public static void applyTextValue(AdjustableTextView valueTextView, String t) {
		valueTextView.setText(t);
	}

	/**
	 * The color is chosen from the sanitized string, so the shown text and the text the color rule
	 * sees are the same.
	 */
	public static void setColoredText(AdjustableTextView adjustableTextView, String text, Context context) {
		String sanitized = CoreUtils.sanitize(text);
		applyTextAdjustable(adjustableTextView, sanitized);
		adjustableTextView.setTextColor(BaseUIUtil.getValueTextColorRes(sanitized, context));
	}

	public static void applyTextAdjustable(AdjustableTextView adjustableTextView, String text) {
		adjustableTextView.setText(text);
	}

	public static void applyDisplayText(AdjustableTextView adjustableTextView, String text) {
		adjustableTextView.setText(text);
	}

	/**
	 * rowType 0 styles the row as the header, 1 as the summary and 2 as a plain position row; any
	 * other value keeps the inflated styling.
	 */
	public class RowHolder {
		public View rootView;
		public AdjustableTextView labelView;
		public AdjustableTextView valueView;
		public AdjustableTextView detailView;
		public AdjustableTextView extraView;
		public View divider;

		public RowHolder(int rowType) {
			// With attachToRoot false, the container only supplies the layout params, and addRow
			// adds the view itself.
			this.rootView = QuoteRowBuilder.this.inflater.inflate(LayoutIds.positionRow, QuoteRowBuilder.this.container, false);
			this.labelView = (AdjustableTextView) this.rootView.findViewById(ViewIds.positionLabel);
			this.valueView = (AdjustableTextView) this.rootView.findViewById(ViewIds.positionValue);
			this.detailView = (AdjustableTextView) this.rootView.findViewById(ViewIds.positionDetail);
			this.extraView = (AdjustableTextView) this.rootView.findViewById(ViewIds.positionExtra);
			this.divider = this.rootView.findViewById(ViewIds.positionDivider);
			switch (rowType) {
				case 0 -> {
					this.initStyledCells();
					this.applyNormalTypeface();
				}

				case 1 -> this.applyBoldStyle();

				case 2 -> this.applyNormalTypeface();
			}

		}

		public AdjustableTextView getLabelView() {
			return this.labelView;
		}

		public AdjustableTextView getExtraView() {
			return this.extraView;
		}

		public View getDivider() {
			return this.divider;
		}

		public View getRootView() {
			return this.rootView;
		}

		public AdjustableTextView getValueView() {
			return this.valueView;
		}

		public AdjustableTextView getDetailView() {
			return this.detailView;
		}

		/**
		 * Summary styling: a fixed label from resources, a hidden divider, a start margin on the
		 * value cell, and bold in all four cells.
		 */
		public final void applyBoldStyle() {
			String label = AndroidResources.getString(StringIds2.summaryRowLabel);
			this.divider.setVisibility(View.GONE);
			this.applyMargin();
			QuoteRowBuilder.applyText(this.labelView, label);
			this.labelView.setTypeface(Typeface.DEFAULT_BOLD);
			this.valueView.setTypeface(Typeface.DEFAULT_BOLD);
			this.detailView.setTypeface(Typeface.DEFAULT_BOLD);
			this.extraView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		/**
		 * Header styling: a hidden divider, the value margin, fixed column titles, and NORMAL
		 * privacy display mode on the three data cells. The constructor then resets all four cells
		 * to the default typeface.
		 */
		public final void initStyledCells() {
			this.divider.setVisibility(View.GONE);
			this.applyMargin();
			QuoteRowBuilder.applyTextAdjustable(this.valueView, CymeRexLogic.getPortfolioLabel(false));
			QuoteRowBuilder.applyDisplayText(this.detailView, AndroidResources.getString(StringIds2.detailColumnHeader));
			QuoteRowBuilder.applyTextValue(this.extraView, AndroidResources.getString(StringIds2.extraColumnHeader));
			this.valueView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
			this.detailView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
			this.extraView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
		}

		public final void applyNormalTypeface() {
			this.labelView.setTypeface(Typeface.DEFAULT);
			this.valueView.setTypeface(Typeface.DEFAULT);
			this.detailView.setTypeface(Typeface.DEFAULT);
			this.extraView.setTypeface(Typeface.DEFAULT);
		}

		public final void applyMargin() {
			// The cast holds because the row was inflated with the LinearLayout container as
			// parent, whose layout params extend MarginLayoutParams; setLayoutParams reapplies
			// them so the view is laid out again.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.valueView.getLayoutParams();
			layoutParams.setMarginStart(QuoteRowBuilder.this.marginWidth);
			this.valueView.setLayoutParams(layoutParams);
		}
	}
}
