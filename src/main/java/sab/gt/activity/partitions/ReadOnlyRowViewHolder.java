/*
 * Partition row holder built by ReadOnlyPartitionAdapter; after toggling positions it redraws its
 * own row at the index recorded in updateCell.
 */
package sab.gt.activity.partitions;

import android.view.View;

public class ReadOnlyRowViewHolder extends ReadOnlyPartitionFragment.PartitionRowHolder
{
	protected final ReadOnlyPartitionAdapter adapter;

	public ReadOnlyRowViewHolder(ReadOnlyPartitionAdapter adapter, View root)
	{
		adapter.fragment.super(root);

		this.adapter = adapter;
	}

	@Override
	public void togglePositions()
	{
		super.togglePositions();

		adapter.updateRowAt(this.rowIndex);
	}
}
