package app.shared.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.activity.contractdetails2.ContractDetailsMarketField;
import control.Record;
import sab.gt.app.R;

/**
 * The market data rows of the scrolling price panel: one row per field of the underlying's market
 * data (the contract details screen's stock list: label and the record's value), refreshed from
 * each record update. A tap on a row is reported to the item click listener (the panel toggles).
 */
public class MarketDataAdapter extends SelectionAdapter<Integer> {

    public final LayoutInflater inflater;
    public final List<ContractDetailsMarketField> fields;
    public final String[] values;

    public MarketDataAdapter(Context context) {
        super(0, 1);
        this.inflater = LayoutInflater.from(context);
        this.fields = new ArrayList<>(ContractDetailsMarketField.STK_FLAGS);
        this.values = new String[fields.size()];
    }

    /** The market data field ids the rows show, for the panel's subscription. */
    public List<Integer> getFieldList() {
        return new ArrayList<>(ContractDetailsMarketField.createFlagsList(fields).getValues());
    }

    /** Reads every row's value from the record and redraws the rows whose value changed. */
    public void updateFromRecord(Record record) {
        if (record == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            String value = fields.get(i).recordValue(record);
            String text = value == null ? "" : value;
            if (!text.equals(values[i])) {
                values[i] = text;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemPosition(Integer item) {
        ContractDetailsMarketField[] all = ContractDetailsMarketField.values();
        return item == null || item < 0 || item >= all.length ? -1 : fields.indexOf(all[item]);
    }

    /** The row's item: the field's ordinal in ContractDetailsMarketField. */
    @Override
    public Integer getItemAt(int position) {
        return fields.get(position).ordinal();
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MarketDataHolder(inflater.inflate(R.layout.market_data_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MarketDataHolder row = (MarketDataHolder) holder;
        bindSelectedState(row, position);
        if (row.labelView != null) {
            row.labelView.setText(fields.get(position).labelResourceId());
        }
        if (row.valueView != null) {
            row.valueView.setText(values[position] == null ? "" : values[position]);
        }
    }

    public static class MarketDataHolder extends SelectionAdapter.SelectionViewHolder {
        public final TextView labelView;
        public final TextView valueView;

        public MarketDataHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
            labelView = itemView.findViewById(R.id.market_data_label);
            valueView = itemView.findViewById(R.id.market_data_value);
        }
    }
}
