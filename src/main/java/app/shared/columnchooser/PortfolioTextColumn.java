/*
 * Column holder that, for portfolio items, formats the cell text with the position's superscript
 * text before the standard binding.
 */
package app.shared.columnchooser;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import app.tablemodel.ListItem;

import portfolio.PortfolioItem;
import portfolio.Position;

import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class PortfolioTextColumn extends ColumnViewHolder {

	public PortfolioTextColumn(WebAppColumn col, View view,
			int width, int row,
			boolean twoRowCombine) {
		super(col, view, width, row, twoRowCombine);
	}

	@Override
	public void bindText(ListItem item, int row, TextView tv,
			CharSequence text, String val, boolean compare) {
		// Non-portfolio items bind the text unchanged, except that null becomes empty, wrapped as
		// a SpannableString.
		CharSequence txt = new SpannableString(MessageUtils.nullToEmpty(text));
		if (item instanceof PortfolioItem) {
			Position pos = ((PortfolioItem) item).getPosition();
			txt = BaseUIUtil.formatSuperscriptText(
					MessageUtils.nullToEmpty(text).toString(),
					pos.getSuperscriptText());
		}
		super.bindText(item, row, tv, txt, val, compare);
	}

}
