/*
 * Defines an option chain column for the time value percentage: its field id, weight, header and
 * full title come from MarketDataField and resources. formatValue reads the value from a Record,
 * and createViewHolder returns a row holder that, on each color pass, writes the side's text,
 * description and color, then colors the row.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import control.Record;

import control.OrderTicket;

import com.raltara.ContractStateHost;
import app.optionchain2.OptionChainHelper;

import sab.gt.app.R;
import sab.gt.shared.activity.combo.OptionChainRow;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import app.compat.AndroidResources;

import app.flags.MarketDataField;

public class TimeValueColumn extends BaseOptionColumn
{
	public static final int TIME_VALUE_COLUMN_WEIGHT 
		= AndroidResources.getInteger(R.integer.time_value_column_weight);


	public static Column create()
	{
		// Uses the plain text cell layout as its action id.
		Column column = new TimeValueColumn(TIME_VALUE_COLUMN_WEIGHT);
		column.setActionId(R.layout.option_chain_text_cell);
		return column;
	}
	
	
	public TimeValueColumn(int weight)
	{
		super
			("oc.time.val", weight, Gravity.END, 0,
			 AndroidResources.getString(R.string.TIME_VALUE_PCT_FULL));
	}

	
	@Override
	public String getHeaderText()
	{
		return AndroidResources.getString(R.string.TIME_VALUE_PCT);
	}


	@Override
	public Integer[] getFieldIds()
	{
		return new Integer[] {MarketDataField.TIME_VALUE_PCT};
	}


	/**
	 * Returns the time value percentage of the record.
	 */
	@Override
	public String formatValue(final OrderTicket order)
	{	
		// The cast throws when the ticket is not a Record.
		return ((Record)order).getTimeValuePct();
	}
	
	
	@Override
	public ColumnBase createViewHolder(final View view, final boolean rightSide, final ContractStateHost stateHost)
	{
		return new OptionChainRowViewHolder(view, rightSide, stateHost)
		{
			@Override
			public void applyRowColors(OptionChainRow row, int color, int background)
			{
				// Sanitized once and used for both the accessibility description and the visible
				// text.
				final String timeValueText = CoreUtils.sanitize(getTimeValueText(row, rightSide));
				BaseUIUtil.setDescriptionByMode(view, timeValueText, "OPTION_CHAIN_TIME_VALUE_COLUMN");
				primaryText.setText(timeValueText);
				primaryText.setTextColor(color);

				OptionChainHelper.colorRow(row, rightSide, view, stateHost);
			}
		};
	}


	public String getTimeValueText(OptionChainRow row, boolean rightSide)
	{
		return row.getLow(rightSide);
	}
}
