/*
 * An outer RecyclerView adapter for a pager in which each page is a RecyclerView that shows one
 * inner adapter. setPages replaces the page adapters and titles from an insertion-ordered map,
 * stores the pattern and refreshes every page. onCreateViewHolder inflates one list view per page,
 * and onBindViewHolder attaches that page's adapter to it through ContractPageHolder.
 */
package app.trade.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import sab.gt.app.R;

public class ContractPagerAdapter extends RecyclerView.Adapter {

    public final List<RecyclerView.Adapter> pages = new ArrayList<>();

    @Nullable
    public String[] pageTitles;

    @Nullable
    public Pattern pattern;

    @Nullable
    public RecyclerView.Adapter getPage(int position)
    {
        // Throws IndexOutOfBoundsException for positions outside 0 to getItemCount() - 1.
        return pages.get(position);
    }

    public void bindPage(ContractPageHolder holder, int position)
    {
        holder.bindAdapter(pages.get(position), position, pattern);
    }

    @NonNull
    @Override
    public ContractPageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contract_search_list, parent, false);

        return new ContractPageHolder(itemView);
    }

    public void setPages(LinkedHashMap<String, RecyclerView.Adapter> pages, Pattern pattern)
    {
        // Old adapters are dropped before the new ones are added, so page i always comes from the
        // i-th map entry.
        this.pages.clear();
        this.pages.addAll(pages.values());
        // A LinkedHashMap's keySet and values iterate in the same insertion order, so
        // pageTitles[i] names pages.get(i).
        this.pageTitles = pages.keySet().toArray(new String[0]);
        this.pattern = pattern;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return pages.size();
    }

    public CharSequence getPageTitle(int position)
    {
        // pageTitles stays null until setPages runs, so this may only be called after it.
        return pageTitles[position];
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        bindPage((ContractPageHolder) holder, position);
    }

    public class ContractPageHolder extends RecyclerView.ViewHolder
    {
        public final RecyclerView recycleView;

        public ContractPageHolder(View itemView)
        {
            super(itemView);

            // The root of the contract_search_list layout must itself be a RecyclerView for this
            // cast to succeed.
            recycleView = (RecyclerView) itemView;
        }

        public void bindAdapter(RecyclerView.Adapter adapter, int position, @Nullable Pattern pattern)
        {
            // A recycled page holder simply switches to the new page's adapter.
            recycleView.setAdapter(adapter);
        }
    }
}
