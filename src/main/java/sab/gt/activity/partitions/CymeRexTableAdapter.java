/*
 * Table adapter for CymeRexFragment that links sort state to the fragment's pull-down adapter and
 * creates CymeRexViewHolder rows. Its inner-class constructor is bound to the fragment, which it
 * also keeps in a field for the view holders.
 */
package sab.gt.activity.partitions;

import android.view.View;

import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.ColumnLayout;

import cymerex.ui.CymeRexTableModel;

public class CymeRexTableAdapter extends BaseCymeRexFragment.BasePortfolioTableAdapter {
  public final CymeRexFragment fragment;

  public CymeRexTableAdapter(CymeRexFragment fragment, BaseCymeRexFragment  fillable, CymeRexTableModel spec) {
    fragment.super(fillable, spec);
    this.fragment = fragment;
  }

  /**
   * Only an unsorted state tells the pull-down adapter the sort is complete, so it must already
   * exist.
   */
  @Override public void onSortStateChanged(boolean sorted) {
    super.onSortStateChanged(sorted);
    if (!sorted) CymeRexFragment.pullDownAdapterOf(fragment).onSortComplete();
  }

  @Override public BaseFixedColumnTableRowAdapter.SectionHolder createCellHolderWrapper(ColumnLayout columnLayout, View cellView, int heightInPixels) {
    return new CymeRexViewHolder(this, cellView, columnLayout, heightInPixels);
  }

}
