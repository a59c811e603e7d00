/*
 * Header holder for expandable sections in the read-only partition table; it binds through the
 * adapter's inner superclass and overrides onClick to do nothing, so a header tap triggers no
 * action here.
 */
package sab.gt.activity.partitions;

import android.view.View;

import app.shared.ui.table.BaseFixedColumnTableRowAdapter;

public class ReadOnlyClickRowHolder extends CymeRexAdapter.ExpandableRowHolder
{
	protected final ReadOnlyPartitionAdapter adapter;

	public ReadOnlyClickRowHolder(ReadOnlyPartitionAdapter adapter, View rootView, BaseFixedColumnTableRowAdapter.HeaderHolder header, BaseFixedColumnTableRowAdapter.SectionHolder section)
	{
		adapter.super(rootView, header, section);

		this.adapter = adapter;
	}

	@Override
	public void onClick(View view)
	{
	}
}
