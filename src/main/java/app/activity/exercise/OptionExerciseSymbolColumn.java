/*
 * Defines the instrument column for the option exercise table. Its id is oe.sy, with a width read
 * once from an integer resource when the class loads, a shared header cell layout and an option
 * exercise contract cell layout. Its cells are rendered by InstrumentCellRenderer.
 */
package app.activity.exercise;

import android.view.View;

import sab.gt.app.R;
import app.shared.ui.table.ColumnBase;
import app.compat.AndroidResources;
import app.activity.portfolio.PortfolioInstrumentColumn;

public class OptionExerciseSymbolColumn extends PortfolioInstrumentColumn
{
	public static final int SYMBOL_WIDTH = AndroidResources.getInteger(R.integer.option_exercise_symbol_width_port);

	public OptionExerciseSymbolColumn()
	{
		this("oe.sy", SYMBOL_WIDTH, R.layout.table_header_cell,
				R.layout.option_exercise_contract);
	}

	public OptionExerciseSymbolColumn(String columnId, int width, int headerId, int cellId)
	{
		super(columnId, width, headerId, cellId);
	}

	@Override
	public ColumnBase createCell(View view)
	{
		return new InstrumentCellRenderer(view);
	}
}
