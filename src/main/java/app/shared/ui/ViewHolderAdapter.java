/*
 * Binds rows through BindableViewHolder, applying the selected state before passing the row's item
 * to bind.
 */
package app.shared.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolderAdapter extends SelectionAdapter<Object>
{
  /**
   * Uses SelectionAdapter's default bounds of at least one and at most one selected item.
   */
  public ViewHolderAdapter() {
  }

  public ViewHolderAdapter(int activeCountMin, int activeCountMax) {
    super(activeCountMin, activeCountMax);
  }

  public ViewHolderAdapter(int activeCountMin, int activeCountMax, boolean allowMultiSelect) {
    super(activeCountMin, activeCountMax, allowMultiSelect);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every holder a subclass creates must be a BindableViewHolder, or this cast fails.
    this.bindItem((ViewHolderAdapter.BindableViewHolder)holder, position);
  }

  public void bindItem(BindableViewHolder holder, int position) {
    super.bindSelectedState(holder, position);
    holder.bind(this.getItemAt(position));
  }

  public abstract static class BindableViewHolder extends SelectionViewHolder {
    public BindableViewHolder(View itemView, SelectionAdapter adapter) {
      super(itemView, adapter);
    }

    public BindableViewHolder(View itemView, View transitionView, SelectionAdapter adapter) {
      super(itemView, transitionView, adapter);
    }

    public abstract void bind(Object item);
  }
}
