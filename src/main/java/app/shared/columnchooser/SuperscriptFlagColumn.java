/*
 * Column holder that marks qualifying trade records by appending a small superscript asterisk to
 * the cell text, and binds items through updateCell without using the row position.
 */
package app.shared.columnchooser;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import app.tablemodel.ListItem;

import rentenex.TradeRecord;
import rentenex.TradeView;

import utils.MessageUtils;

public class SuperscriptFlagColumn extends ColumnViewHolder {

	public SuperscriptFlagColumn(WebAppColumn col, View view,
			int width, int row, boolean twoRowCombine) {
		super(col, view, width, row, twoRowCombine);
	}

	@Override
	public void bindText(ListItem item, int row, TextView tv,
			CharSequence text, String val, boolean hasRows) {
		boolean isTv = item instanceof TradeView;
		SpannableString str = null;
		if (isTv) {
			TradeRecord trecord = ((TradeView)item).getTradeRecord();
			// Only trade views whose record exists, is zero-valued and has time in force 'S' are
			// flagged; every other item binds its text unchanged.
			if (trecord != null &&
					trecord.isZeroValued() &&
					trecord.getTimeInForce() == 'S') {
				// Append a smaller superscript asterisk to flag the record
				str = new SpannableString(MessageUtils.nullToEmpty(text) + "*");
				// The spans cover just the appended character: for the text "ABC" they run from 3
				// to 4, shrinking the asterisk to 75% size and raising it.
				str.setSpan(new RelativeSizeSpan(0.75f), MessageUtils.nullToEmpty(text).length(), str.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(new SuperscriptSpan(), MessageUtils.nullToEmpty(text).length(), str.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		super.bindText(item, row, tv, str != null ? str : text, val, hasRows);
	}

	@Override
	public void bindItem(int position, ListItem item) {
		updateCell(item, cellValueFor(item));
	}
}
