/*
 * Table model for the option exercise list. It installs OptionExerciseQuery as its logic with the
 * given view type, sort, range and focus values, creates an OptionExerciseListRow for each
 * position, and uses the option expiration layout by default. filterBy forwards a symbol to the
 * installed logic.
 */
package app.activity.exercise;

import app.activity.portfolio.PortfolioTableModelBase;
import app.portfolio.view.PortfolioRow;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;

import portfolio.Position;

import zalbevio.ZalbeVioType;
import zalbevio.PortfolioSortOption;

public class OptionExerciseListTableModel extends PortfolioTableModelBase
{
	public OptionExerciseListTableModel(OptionExerciseAdapter adapter, ZalbeVioType viewType,
										PortfolioSortOption sort, boolean asc, int min, int max,
										Integer visibleItems, Integer itemsToFocus)
	{
		super(adapter);
		setLogic(new OptionExerciseQuery(this, viewType, sort, asc, min, max, visibleItems, itemsToFocus));
	}

	public static ColumnLayout defaultColumnLayout()
	{
		return BaseLayoutManager.getOptionExpirationLayout();
	}

	@Override
	public String getModelName()
	{
		return "OptionExerciseListTableModel";
	}

	@Override
	public PortfolioRow createRowView(Position item)
	{
		return new OptionExerciseListRow(item);
	}

	@Override
	public boolean applyPortfolioState(PortfolioSortOption sort, boolean asc, boolean addToHistory, boolean subscribe)
	{
		// Always returns false and ignores its arguments, so sort and history changes are not
		// applied here.
		return false;
	}

	public void filterBy(String symbol)
	{
		getLogic().selectSymbol(symbol);
	}
}
