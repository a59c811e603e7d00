/*
 * Supplies the expanded-row state handler for a subscription. Its column binder fills the
 * requested column set lazily. The first getConnection call on an empty set adds the option
 * expiration layout's pinned ids plus two market data fields, and every later call returns that
 * same set.
 */
package app.activity.exercise;

import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;

import utils.MessageUtils;

import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.shared.ui.table.BaseLayoutManager;

public class OptionExerciseExpandedRow extends ExpandedRowSubscription
{
	public OptionExerciseExpandedRow(BaseSubscription subscription)
	{
		super(subscription);
	}

	@Override
	public String getLogName()
	{
		return "OptionExerciseExpandedRowSubscription";
	}

	@Override
	public ColumnBinder createColumnBinder()
	{
		return new OptionExerciseExpandedRowState();
	}

	public class OptionExerciseExpandedRowState extends ColumnBinder
	{
		@Override
		public IntFlags getConnection()
		{
			// The emptiness check stops repeated calls from adding the ids again, so layout
			// changes made after the first fill are not picked up here.
			if (MessageUtils.isEmptyCollection(columns.getValues()))
			{
				columns.addAll(BaseLayoutManager.getOptionExpirationLayout().getPinnedIds());
				columns.add(MarketDataField.FieldId58);
				columns.add(MarketDataField.FieldId14);
			}
			return columns;
		}
	}
}
