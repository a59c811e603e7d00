/*
 * Binds an option exercise table model to a RecyclerView. Each row's kind comes from getViewType.
 * The constructor picks row and header layouts by AllowedFeatures.isInternalBuild(). It then hands
 * one subscription to the table model's config, to this adapter and to the model, so all three
 * share one feed. View type 16 is handled on both sides: onCreateViewHolder inflates the section
 * layout and buildRowCells gives it a single SectionViewHolder, while every other type goes to the
 * base class. The inner RowExpander filters the model after each expansion and turns row updates
 * into onRowClick calls.
 */
package app.activity.exercise;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import control.AllowedFeatures;

import app.compat.AndroidResources;

import app.tablemodel.ListItem;

import app.activity.portfolio.BasePortfolioSubscription;
import app.activity.portfolio.PortfolioTableAdapter;
import app.activity.portfolio.PortfolioTableBase;
import app.activity.portfolio.BaseRegularPortfolioFragment;
import sab.gt.app.R;
import app.shared.activity.base.SubscriptionCallbacks;
import app.activity.portfolio.PortfolioTableContext;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.Column;
import app.shared.ui.table.FixedColumnRowLayout;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.RecordViewHolder;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableCell;
import app.shared.util.BaseUIUtil;

import zalbevio.PortfolioSortOption;
import zalbevio.ZalbeVioType;

/**
 * Portfolio table for option exercise; rows are either section headers (view type 16) or records
 * (3, or 4 with an expander).
 */
public class OptionExerciseAdapter extends PortfolioTableBase {

	
	/**
	 * Header cell for type 16 rows. Both labels are static finals, so they are read from resources
	 * once, when the class is first initialized.
	 */
	public static class SectionViewHolder extends ColumnBase {
		public final TextView sectionName;
		public static final String LONG_POSITIONS_LABEL = AndroidResources.getString(R.string.LONG_POSITIONS);
		public static final String SHORT_POSITIONS_LABEL = AndroidResources.getString(R.string.SHORT_POSITIONS);
		
		/**
		 * Base constructor
		 *
		 * @param row list row.
		 */
		public SectionViewHolder(View row) {
			super(row);
			sectionName = row.findViewById(R.id.option_exercise_section_name);
			FixedColumnRowLayout layout = row.findViewById(R.id.option_exercise_section_row);
			// Scrolling is turned off on the section row's fixed-column layout, unlike record
			// rows.
			layout.setScrollable(false);
		}
		
		@Override
		public void updateValue(ListItem transaction) {
			// Items that are not OptionExerciseListRow leave the previous text in place.
			if (transaction instanceof OptionExerciseListRow) {
				OptionExerciseListSectionRowType type = ((OptionExerciseListRow)transaction).getSectionType();
				// LONG_POSITIONS_SECTION and SHORT_POSITIONS_SECTION map to their labels; any
				// other section type, null included, shows empty text.
				sectionName.setText(type == OptionExerciseListSectionRowType.LONG_POSITIONS_SECTION ? LONG_POSITIONS_LABEL : type == OptionExerciseListSectionRowType.SHORT_POSITIONS_SECTION ? SHORT_POSITIONS_LABEL : "");
			}
		}
	}
	
	public OptionExerciseAdapter(PortfolioTableContext host,
			BasePortfolioSubscription sub, OptionExerciseListTableModel client) {
		// Internal builds get the impact row and header layouts; all other builds get the option
		// exercise row and the standard header row.
		super(host, ZalbeVioType.OPTION_EXERCISE, client
				, AllowedFeatures.isInternalBuild() ? R.layout.impact_portfolio_row :  R.layout.option_exercise_list_row
						, -1, AllowedFeatures.isInternalBuild() ? R.layout.impact_table_header_row : R.layout.table_header_row, OptionExerciseListTableModel.defaultColumnLayout());
		sub.setPortfolioConfig(getPortfolioModel());
		setSubscription(sub);
		getPortfolioModel().setSubscription(sub);
		//enable stable id by default
		setHasStableIds(true);
	}

	/**
	 * Returns a one-element raw list holding the prepared cell, because a section row has exactly
	 * one cell.
	 */
	private List wrapInList(View row, int viewType, ColumnBase cb) {
		initCell(row, viewType, cb);
		List wrapper = new ArrayList();
		wrapper.add(cb);
		return wrapper;
	}

	/** The set-up the base gives each bound (non-action) cell in buildRowCells: its width for the view type, the row the screen's width. */
	private void initCell(View row, int viewType, ColumnBase cell) {
		applyCellWidth(row, viewType, cell);
		BaseUIUtil.setWidthOfChild(row, getScreenWidth());
	}
	
	@Override
	public int getIndicatorWidth() {
		// Internal builds use the general_gap dimension; other builds keep the base width.
		return (AllowedFeatures.isInternalBuild() ?  AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getIndicatorWidth());
	}

	@Override
	public int getRowViewType(ListItem pt) {
		// The cast assumes every row here is an OptionExerciseListRow; any other ListItem throws
		// ClassCastException.
		return getViewType((OptionExerciseListRow)pt);
	}
	
	/**
	 * Reached only for view type 16, from onCreateViewHolder.
	 */
	public final RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
		 return createViewHolder(parent, viewType, R.layout.option_exercise_list_section_row);
	}
	
	@Override
	public RecordTableModel createController(RecyclerTableAdapter adapter) {
		// Internal builds sort by daysToLtdSort and pass false; other builds sort by symbolSort
		// and pass true. The host must be a BaseRegularPortfolioFragment, or the cast throws.
		return new OptionExerciseListTableModel((OptionExerciseAdapter) adapter
				, ZalbeVioType.OPTION_EXERCISE, 
				AllowedFeatures.isInternalBuild() ? PortfolioSortOption.daysToLtdSort :  PortfolioSortOption.symbolSort, !AllowedFeatures.isInternalBuild() ,
				((BaseRegularPortfolioFragment)getHostView()).getViewportRowsCount(), 0, null, null);
	}

	@Override
	public int getLeadingWidth() {
		return (AllowedFeatures.isInternalBuild() ?  AndroidResources.getDimensionPixels(R.dimen.general_gap) : super.getLeadingWidth());
	}
	
	/**
	 * Example: a record with an expander gets 4, a plain record gets 3, and any row with a section
	 * type gets 16.
	 */
	public int getViewType(OptionExerciseListRow pt) {
		// A section type wins over an expander; a section row never gets type 4.
		return (pt.hasSectionType() ? 16 : (pt.hasExpander() ? 4 : 3));
	}
	
	@Override
    public RecyclerView.ViewHolder newFooterViewHolder(View footView){
    	// Footer rows use the portfolio footer holder, created with false.
    	return new PortfolioTableAdapter.FooterViewHolder(footView, false);
    }
	

	@Override
	public RowExpander createExpandLogic () {
		return new OptionExerciseRowFactory();
	}
	
	@Override
	public List buildRowCells(boolean leaf, View row, ColumnLayout rowLayout, int rowType) {
		// Type 16 gets one SectionViewHolder; every other type gets the cells the base builds from
		// rowLayout.
		switch(rowType) {
		case 16: 
			return wrapInList(row, rowType, new SectionViewHolder(row));
		default:
			return super.buildRowCells(leaf, row, rowLayout, rowType);
		}
	}
	
	@Override
	public void reload() {
		super.reload();
		// The snapshot is re-enabled after every base reload.
		getPortfolioModel().enableSnapshot();
	}
	
	public OptionExerciseListTableModel getPortfolioModel() {
		return (OptionExerciseListTableModel)getRoot();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The 16 here must match getViewType, so that section rows get the section layout.
		return (viewType == 16 ? createSectionViewHolder(parent, viewType) : super.onCreateViewHolder(parent, viewType));
	}
	
	/**
	 *  Custom item selection.
	 */
	@Override
	public boolean onItemAction(Column col, Boolean selectOnly, boolean forceLayoutRefresh, boolean notifyOutside) {
	 	// Every action only triggers notifyChange and reports the action as handled; the column
	 	// and flags are ignored.
	 	notifyChange();
	 	return true;
	}
	
	public class OptionExerciseRowFactory extends RowExpander {
		public ColumnBase createSectionRow(View row, OptionExerciseListRow rec) {
			return new RecordViewHolder(row, true);
		}
		
		public void onItemSelected(OptionExerciseListRow record) {
			// indexOf gives -1 when the record is not among the current rows, and that -1 is
			// passed on to onRowClick.
			OptionExerciseAdapter.this.onRowClick(OptionExerciseAdapter.this.getRows().indexOf(record));
		}
		
		@Override
		public ColumnBase createHolder(View row, int viewType) {
			// The legs label is looked up in the row's parent, so the row must already have a
			// ViewGroup parent when its holder is created.
			final View legsLabel = ((ViewGroup)row.getParent()).findViewById(R.id.legs_label);
			return new RecordViewHolder(row, true) {
				@Override
				public void updateValue(ListItem record) {
					super.updateValue(record);
					TableCell cell = (TableCell)record.getCellStyle();
					// The label shows only when the cell style is a TableCell whose record is a
					// combo; with no style it is hidden.
					boolean visible = cell != null &&  cell.getRecord().isCombo();
					BaseUIUtil.setVisibleOrGone(legsLabel, visible);
				}
				
			};
		}
		
		@Override
		public ColumnBase createExpanderHolder(View row, ListItem flatRow) {
			// Expander rows reuse the section row holder.
			return createSectionRow(row, (OptionExerciseListRow)flatRow);
		}
		
		@Override
		public boolean expandAt(int index, List addition) {
			// After the base expansion, the model is filtered by the expanded id; the base's
			// result is returned unchanged.
			boolean visible = super.expandAt(index, addition);
			OptionExerciseAdapter.this.getPortfolioModel().filterBy(getExpandedId());
			return visible;
		}
		
		@Override
		public SubscriptionCallbacks getSubscription() {
			return OptionExerciseAdapter.this.getSubscription().getTableState();
		}
		
		@Override
		public void refresh() {
			OptionExerciseAdapter.this.notifyChange();
		}
		
		
		@Override
		public void onRowUpdated(ListItem flatRow) {
			// Every row update is handled as a selection of that row.
			onItemSelected((OptionExerciseListRow)flatRow);
		}
		
	}
	

}
