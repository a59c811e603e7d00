/*
 * Holds one row of the option exercise list. A row wraps either a Position, which is a non-section
 * row that builds its child rows at once, or a PositionData, which is marked as a section row.
 * getChildRows keeps child rows in a reused list. It rebuilds them only while extended rows are
 * enabled and the child count or any child object has changed, and otherwise it empties the list.
 * The section type comes from the holder's contract id, matched against the two section markers.
 */
package app.activity.exercise;

import app.portfolio.view.PortfolioRow;

import java.util.ArrayList;
import java.util.List;

import app.partitioned.QuoteRowBuilder;
import portfolio.Position;
import portfolio.PositionData;

public class OptionExerciseListRow extends PortfolioRow
{
	public final boolean section;
	/**
	 * The same list object is cleared and refilled in place, so a caller holding it sees later
	 * rebuilds.
	 */
	public List rows;

	/**
	 * Constructor for position.
	 *
	 * @param portfolioItem position
	 */
	public OptionExerciseListRow(Position portfolioItem)
	{
		super(portfolioItem);
		section = false;
		// builds the child rows up front
		getChildRows();
	}

	public OptionExerciseListRow(PositionData base)
	{
		super(base);
		// getChildRows builds child rows with this constructor, so children report isSection as
		// true and do not build children of their own.
		section = true;
	}

	@Override
	public boolean isSection()
	{
		return section;
	}

	@Override
	public boolean hasExpander()
	{
		// A position with children has an expander.
		return getPortfolioItem() != null && !getPortfolioItem().getChildren().isEmpty();
	}

	@Override
	public List getChildRows()
	{
		if (rows == null)
		{
			rows = new ArrayList<>();
		}
		final Position position = this.getHolder().getPosition();
		if (QuoteRowBuilder.isExtendedRowEnabled() && position != null)
		{
			// The children are rebuilt when the count differs or any child position has changed.
			if (rows.size() != position.getChildren().size() || childrenChanged(position))
			{
				rows.clear();
				for (Object o : position.getChildren().values())
				{
					PositionData positionData = new PositionData();
					positionData.setPosition((Position) o);
					rows.add(new OptionExerciseListRow(positionData));
				}
			}
		}
		else
		{
			rows.clear();
		}
		return rows;
	}

	private boolean childrenChanged(Position position)
	{
		int i = 0;
		for (Object o : position.getChildren().values())
		{
			if (((OptionExerciseListRow) rows.get(i++)).getHolder().getPosition() != o)
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasSectionType()
	{
		return (getSectionType() != null);
	}

	public OptionExerciseListSectionRowType getSectionType()
	{
		// Returns null when the holder has no contract descriptor or its id matches no section
		// marker.
		return OptionExerciseListSectionRowType.get(getHolder().getConidEx());
	}

	@Override
	public String toString()
	{
		return "OptionExerciseListRow[" + "position=" + getHolder() + ']';
	}
}
