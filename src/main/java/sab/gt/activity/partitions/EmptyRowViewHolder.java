/*
 * Wraps a blank placeholder view for row types the read-only adapter renders as nothing,
 * remembering that adapter.
 */
package sab.gt.activity.partitions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRowViewHolder extends RecyclerView.ViewHolder
{
	protected final ReadOnlyPartitionAdapter adapter;

	public EmptyRowViewHolder(ReadOnlyPartitionAdapter adapter, View cellView)
	{
		super(cellView);

		this.adapter = adapter;
	}
}
