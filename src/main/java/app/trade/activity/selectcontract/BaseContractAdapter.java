/*
 * An abstract RecyclerView adapter that reserves adapter position 0 for a spacer view and hands
 * every other position to subclasses shifted down by one. onCreateViewHolder builds the spacer for
 * view type 1 and delegates all other types to onCreateItemViewHolder. onBindViewHolder ignores
 * position 0 and calls onBindItem with position minus one. Subclasses must therefore report view
 * type 1 for position 0 and count the spacer in getItemCount.
 */
package app.trade.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import java.util.List;

import sab.gt.app.R;

public abstract class BaseContractAdapter extends RecyclerView.Adapter
{
    public final LayoutInflater inflater;
    public final QueryContractActivity activity;

    /**
     * Replaced only through setItems, which subclasses may override to derive their own display
     * state.
     */
    public List items;

    public BaseContractAdapter(QueryContractActivity activity)
    {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public QueryContractActivity getActivity()
    {
        return activity;
    }

    public List getItems()
    {
        return items;
    }

    public void setItems(List items)
    {
        this.items = items;
    }

    public LayoutInflater getInflater()
    {
        return inflater;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, so an id belongs to a row slot rather than to a particular item.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == 1)
        {
            View v = new View(parent.getContext());
            // The spacer spans the full width and is as tall as the card_margin dimension.
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) AndroidResources.getDimension(R.dimen.card_margin)));
            return new HeaderViewHolder(v);
        }
        else
        {
            return onCreateItemViewHolder(parent, viewType);
        }
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Skip the spacer view (see onCreateViewHolder)
        if (position == 0)
        {
            return;
        }

        // Subclasses receive item indexes, not adapter positions: adapter position 3 arrives as 2.
        onBindItem(holder, position - 1);
    }

    public abstract void onBindItem(RecyclerView.ViewHolder holder, int position);

    public class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

}
