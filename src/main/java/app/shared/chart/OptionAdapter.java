package app.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.shared.ui.SelectionAdapter;

import res.LayoutIds;
import res.ViewIds;

import utils.StringVector;

/**
 * Single-choice list of chart setting options (bar sizes, periods): one row per key with the
 * option's title and description. The selected item is the option's tag (its key); none may be
 * selected.
 */
public abstract class OptionAdapter extends SelectionAdapter<String> {

    /** One choice of the list. */
    public interface Option {
        String getTitle();

        String getDescription();

        /** The key the option is selected and stored by. */
        String tag();
    }

    public final LayoutInflater inflater;
    public final Option[] options;

    public OptionAdapter(StringVector keys, Context context) {
        super(0, 1);
        this.inflater = LayoutInflater.from(context);
        this.options = createOptions(keys);
    }

    /** The options shown for the keys, in the same order. */
    public abstract Option[] createOptions(StringVector keys);

    @Override
    public int getItemPosition(String item) {
        for (int i = 0; i < options.length; i++) {
            if (options[i].tag().equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getItemAt(int position) {
        return options[position].tag();
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(inflater.inflate(LayoutIds.optionItem, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OptionViewHolder optionHolder = (OptionViewHolder) holder;
        bindSelectedState(optionHolder, position);
        optionHolder.titleView.setText(options[position].getTitle());
        optionHolder.descriptionView.setText(options[position].getDescription());
    }

    public static class OptionViewHolder extends SelectionAdapter.SelectionViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;

        public OptionViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
            titleView = itemView.findViewById(ViewIds.optionTitle);
            descriptionView = itemView.findViewById(ViewIds.optionSubtitle);
        }
    }
}
