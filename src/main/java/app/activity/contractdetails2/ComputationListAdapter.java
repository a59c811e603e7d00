/*
 * Lists the rows of a computation result in a RecyclerView, with one view per StyledRow. setItems
 * replaces the rows and redraws the whole list. Each row's style picks one of three layouts
 * (header, warning or default), and the matching holder fills a label and, for default rows, a
 * value. The view type ids 0, 1 and 2 link getItemViewType to onCreateViewHolder, so both must
 * change together.
 */
package app.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import app.contract2.PnlResult.StyledRow;
import text.CoreUtils;

public class ComputationListAdapter extends RecyclerView.Adapter<ComputationListAdapter.ComputationViewHolder> {

    /**
     * Wrappers around the rows last passed to setItems; every position the adapter handles indexes
     * into this list.
     */
    public final List<ComputationListItem> items = new ArrayList<>();
    public final LayoutInflater inflater;

    public ComputationListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }
    /**
     * Style checks run in order, so a row that is both bold and a warning gets 0, the header
     * layout. A row with none of the four flags gets -1, which onCreateViewHolder rejects with an
     * IllegalArgumentException.
     */
    @Override
    public int getItemViewType(int position) {
        ComputationListItem item = items.get(position);
        if (item.isHeader()) {
            return 0;
        } else if (item.isWarning()) {
            return 1;
        } else if (item.hasValue() || item.hasLabel()) {
            return 2;
        } else {
            return -1;
        }
    }
    @Override
    public void onBindViewHolder(ComputationViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public ComputationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ComputationViewHolder holder;
        switch (viewType) {
            case 0:
                holder = new HeaderViewHolder(inflater, parent);
                break;
            case 1:
                holder = new WarningViewHolder(inflater, parent);
                break;
            case 2:
                holder = new DefaultViewHolder(inflater, parent);
                break;
            default:
                throw new IllegalArgumentException("View type of " + viewType + " is not supported.");
        }
        return holder;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Drops the previous rows, wraps each new one and calls notifyDataSetChanged, so every visible
     * row is rebound rather than diffed.
     */
    public void setItems(List<StyledRow> items) {
        this.items.clear();

        for( StyledRow item : items )
            this.items.add( new ComputationListItem( item ) );

        notifyDataSetChanged();
    }
    public void bindItem(ComputationViewHolder holder, int position) {
        ComputationListItem item = items.get(position);
        holder.bindData(item.getItem());
    }
    /**
     * Answers layout questions about a row from its style flags: bold reads as a header, unstyled
     * as having a value, and list as having a label.
     */
    public static class ComputationListItem {
        public final StyledRow item;
        public ComputationListItem(StyledRow item) {
            this.item = item;
        }
        public StyledRow getItem() {
            return item;
        }
        public boolean hasValue() {
            return item.isUnstyled();
        }
        public boolean isHeader() {
            return item.isBold();
        }
        public boolean hasLabel() {
            return item.isList();
        }
        public boolean isWarning() {
            return item.isWarning();
        }
    }
    public static class HeaderViewHolder extends ComputationViewHolder {

        public HeaderViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.pnl_computation_list_header, container, false));
        }
        /**
         * Header and warning holders fill only the label; the row's value is not shown.
         */
        @Override
        public void bindData( StyledRow item )
        {
            labelView.setText( item.getName() );
        }
    }
    public static class WarningViewHolder extends ComputationViewHolder {
        public WarningViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.pnl_computation_list_warning, container, false));
        }
        @Override
        public void bindData( StyledRow item )
        {
            labelView.setText( item.getName() );
        }
    }
    public static class DefaultViewHolder extends ComputationViewHolder {
        public DefaultViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.pnl_computation_list_default, container, false));
        }
        @Override
        public void bindData( StyledRow item )
        {
            labelView.setText( item.getName() );
            final String value = item.getValue();
            // An empty value clears the view text, so a recycled holder does not show
            // an old value.
            if( CoreUtils.isNotEmpty( value ))
                valueView.setText( BaseUIUtil.toDisplayText( value ));
            else
                valueView.setText( "" );
        }
    }
    /**
     * Looks up the label and value views by the same ids in every layout, once per holder; each
     * subclass decides in bindData which of them to fill.
     */
    public abstract static class ComputationViewHolder extends RecyclerView.ViewHolder {
        public final TextView labelView;
        public final TextView valueView;

        public ComputationViewHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.label);
            valueView = view.findViewById(R.id.value);
        }
        public abstract void bindData( StyledRow item );
    }
}
