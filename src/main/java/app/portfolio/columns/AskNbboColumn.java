/*
 * Shows the NBBO ask in the portfolio table, read by portfolioText from a Position and by
 * recordText from a Record. The cell holder extends PortfolioTextColumn instead of the plain
 * CellHolder. Its formatValue returns this column's cellText, and its textFor passes the base text
 * to setDescriptionByMode under ASK_NBBO_COLUMN. getFieldIds requests both the ask-NBBO field and
 * the NBBO field.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.ui.table.PortfolioTextColumn;
import app.shared.util.BaseUIUtil;

public class AskNbboColumn extends TextColumn {

	/**
	 * Shares its label keys with BidNbboColumn, so the ask and bid NBBO columns carry equal tags.
	 */
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_NBBO_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_NBBO_ID);

	public AskNbboColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.ASK_NBBO_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new AskNbboColumn("p.ask.nbbo.ec", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new AskNbboColumn("pp.ask.nbbo.ec", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		// The header uses the label string, which differs from the title string passed to the
		// constructor.
		return AndroidResources.getString(StringIds2.ASK_NBBO_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new PortfolioTextColumn(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				// The text comes from the PortfolioTextColumn base and is then set as the row
				// description.
				String result = super.textFor(data);
				BaseUIUtil.setDescriptionByMode(root, result, "ASK_NBBO_COLUMN");
				return result;
			}

			@Override
			public String formatValue(Position pos) {
				return AskNbboColumn.this.cellText(pos);
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getAskNbbo();
	}

	@Override
	public Integer[] getFieldIds() {
		// Two fields are subscribed, so a change to either the ask-NBBO data or the NBBO data can
		// reach this column.
		return new Integer[]{MarketDataField.ASK_NBBO, MarketDataField.NBBO};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getAskNbbo();
	}
}
