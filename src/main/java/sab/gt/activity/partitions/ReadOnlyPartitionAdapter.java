/*
 * Adapts the partition table for a read-only partition screen. It supplies the table model, cell
 * holders and header holders that belong to the owning fragment, and reports a zero gap and
 * general-gap indicator and leading widths. onCreateViewHolder reroutes some view types. Item rows
 * of types 3 and 4 are wrapped in the fragment's ReadOnlyItemHolder. Types 9, 14 and 15 become
 * empty placeholder views. Type 10 inflates the fragment's subsection row layout. All other types
 * fall through to the base adapter.
 */
package sab.gt.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cymerex.ui.CymeRexTableModel;

import sab.gt.app.R;
import app.compat.AndroidResources;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.ColumnBase;

public class ReadOnlyPartitionAdapter extends BaseCymeRexFragment.BasePortfolioTableAdapter
{
	public final ReadOnlyPartitionFragment fragment;

	@Override
	public void updateExpandableRows()
	{

	}

	/** Redraws the row at the index (its positions were shown or hidden). */
	public void updateRowAt(int index)
	{
		notifyItemChanged(index);
	}

	@Override
	public int getGapSize()
	{
		return 0;
	}

	@Override
	public int getIndicatorWidth()
	{
		return AndroidResources.getDimensionPixels(R.dimen.general_gap);
	}

	@Override
	public int getLeadingWidth()
	{
		return AndroidResources.getDimensionPixels(R.dimen.general_gap);
	}

	public ReadOnlyPartitionAdapter(ReadOnlyPartitionFragment partitionFragment,
		BaseCymeRexFragment baseCymeRexFragment,
		CymeRexTableModel portfolioController)
	{
		// Qualified superclass call: the base adapter is an inner class of the fragment type, so
		// the fragment instance becomes its enclosing instance.
		partitionFragment.super(baseCymeRexFragment, portfolioController);

		fragment = partitionFragment;
	}

	@Override
	public CymeRexTableModel createPortfolioController(int flags, CymeRexAdapter parentAdapter)
	{
		// The table model is an inner class of the fragment, so the delegate it creates can be
		// stored in that fragment's m_logic field.
		return fragment.new ReadOnlyPartitionTableModel(parentAdapter, flags);
	}

	@Override
	public ColumnBase createCellHolder(View cellView)
	{
		return new ReadOnlyRowViewHolder(this, cellView);
	}

	@Override
	public CymeRexAdapter.ExpandableRowHolder createExpandableHolder(View headerView, BaseFixedColumnTableRowAdapter.SectionHolder section, BaseFixedColumnTableRowAdapter.HeaderHolder header)
	{
		return new ReadOnlyClickRowHolder(this, headerView, header, section);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;
		switch (viewType)
		{
			case 3, 4 ->
			{
				BaseFixedColumnTableRowAdapter.RowHolder originalHolder = (BaseFixedColumnTableRowAdapter.RowHolder) super.onCreateViewHolder(parent, viewType);

				// The wrapper's bind collapses the item row to zero height while the subscription
				// is expanded.
				viewHolder = fragment.new ReadOnlyItemHolder(this, originalHolder);
			}
			case 9 ->
			{
				viewHolder = new EmptyRowViewHolder(this, new View(parent.getContext()));
			}
			case 14, 15 ->
			{
				viewHolder = new EmptyRowViewHolder(this, new View(parent.getContext()));
			}
			case 10 ->
			{
				viewHolder = inflateExpandableHolder(parent, viewType, fragment.subsectionRowLayout());
			}
			default -> viewHolder = super.onCreateViewHolder(parent, viewType);
		}

		return viewHolder;
	}

	@Override
	public boolean hasFooter(int flags)
	{
		return false;
	}
}
