/*
 * Feeds the settings tabs to ViewPager2, using each page's position as its view type so that
 * onCreateViewHolder builds that exact page's view once. Binding does nothing, and titles come
 * from each tab's string resource.
 */
package dalbedex;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

class DalbeDexPagerAdapter extends RecyclerView.Adapter {
  private DalbeDexTab[] pages;

  public DalbeDexPagerAdapter(DalbeDexTab[] pages) {
    this.pages = pages;
  }

  @Override
  public int getItemViewType(int position) {
    // A distinct view type per page means a holder is never reused for a different page.
    return position;
  }

  @Override
  public int getItemCount() {
    return pages.length;
  }

  public CharSequence getPageTitle(int position) {
    return AndroidResources.getString(pages[position].getTabId());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new PageViewHolder(pages[viewType].createView(parent));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
  }

  class PageViewHolder extends RecyclerView.ViewHolder {
    public PageViewHolder(View itemView) {
      super(itemView);
    }
  }
}
