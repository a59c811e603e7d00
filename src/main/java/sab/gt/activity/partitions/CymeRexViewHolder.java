/*
 * Collapsible section holder whose title, expanded state, toggle and per-row binding all come from
 * the fragment's pull-down adapter, reached through the table adapter's fragment field. That
 * adapter is looked up on every call, so it must be created before any binding or toggle happens.
 */
package sab.gt.activity.partitions;

import android.view.View;

import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.ColumnLayout;

public class CymeRexViewHolder extends BaseFixedColumnTableRowAdapter.CollapsibleSectionHolder {
  public final CymeRexTableAdapter tableAdapter;

  public CymeRexViewHolder(CymeRexTableAdapter adapter, View cellView, ColumnLayout columnLayout, int heightInPixels) {
    adapter.super(cellView, columnLayout, heightInPixels);
    tableAdapter = adapter;
  }

  @Override public String getTitle() { return CymeRexFragment.pullDownAdapterOf(tableAdapter.fragment).getStatusText(); }

  @Override public void bindExtra(int rowNum) {
    CymeRexFragment.pullDownAdapterOf(tableAdapter.fragment).setPosition(rowNum);
  }

  @Override public void toggleSection() { CymeRexFragment.pullDownAdapterOf(tableAdapter.fragment).resetSortPreference(); }

  @Override public boolean isExpanded() { return CymeRexFragment.pullDownAdapterOf(tableAdapter.fragment).shouldShowSortedBanner(); }

}
