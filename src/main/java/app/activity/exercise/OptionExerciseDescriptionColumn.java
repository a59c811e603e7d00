/*
 * Defines a table column whose cells show the sanitized description of a portfolio row. createCell
 * wraps each cell view in DescriptionViewHolder, which looks up the description text view once. On
 * every updateValue, the holder skips rows that are not PortfolioItem instances or have no
 * position, and otherwise writes the item's description.
 */
package app.activity.exercise;

import android.view.View;
import android.widget.TextView;

import text.CoreUtils;

import app.tablemodel.ListItem;

import sab.gt.app.R;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

import portfolio.PortfolioItem;

import utils.MessageUtils;

public class OptionExerciseDescriptionColumn extends Column
{
	public OptionExerciseDescriptionColumn()
	{
		super("no", Integer.MAX_VALUE, 3, R.id.description, new String[0]);
	}

	@Override
	public ColumnBase createCell(View view)
	{
		return new DescriptionViewHolder(view);
	}

	public static class DescriptionViewHolder extends ColumnBase
	{
		public final TextView descriptionView;

		public DescriptionViewHolder(View itemView)
		{
			super(itemView);
			descriptionView = itemView.findViewById(R.id.description);
		}

		@Override
		public final void updateValue(ListItem rawItem)
		{
			if (!(rawItem instanceof PortfolioItem))
			{
				return;
			}
			final PortfolioItem item = (PortfolioItem) rawItem;
			// A row without a position is logged and returns early, so the text view keeps
			// whatever text it held before.
			if (item.getPosition() == null)
			{
				MessageUtils.logError("no position for row: " + rawItem);
				return;
			}

			final String description = item.getDescription();
			descriptionView.setText(CoreUtils.sanitize(description));
		}
	}
}
