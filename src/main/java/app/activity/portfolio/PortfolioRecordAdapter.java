/*
 * Backs a selectable RecyclerView list with the Record list held by a
 * RecurringInvestmentSubscription, and reads that list again for every count, lookup and bind. A
 * bind first applies the selection state through SelectionAdapter. Then the row's holder draws the
 * record's change as a colored up or down triangle and colored change text, sets the external
 * position holder status and calls the subclass's extras hook. updateFromRecord refreshes a single
 * row when a known record changes.
 */
package app.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;

import control.Record;

import sab.gt.activity.tradelaunchpad.RecordFormatter;
import sab.gt.app.R;
import app.shared.ui.SelectionAdapter;
import app.shared.ui.component.TriangleDrawable;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public abstract class PortfolioRecordAdapter extends SelectionAdapter {
    public final RecurringInvestmentSubscription records;
    public final LayoutInflater inflater;

    public PortfolioRecordAdapter(RecurringInvestmentSubscription recurringInvestmentSubscription, Context context) {
        // The inflater comes from the context's "layout_inflater" system service, the name under
        // which Android registers LayoutInflater.
        super(0, 0);
        this.records = recurringInvestmentSubscription;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getItemCount() {
        // The size and the items come from the subscription's list on each call, so the adapter
        // keeps no list of its own.
        return this.records.getRecordList().size();
    }

    @Override
    public Record getItemAt(int i) {
        return this.records.getRecordList().get(i);
    }

    @Override
    public int getItemPosition(Object item) {
        // Items are cast to Record; a record not in the list gives -1, as List.indexOf returns.
        return indexOfRecord((Record) item);
    }

    public int indexOfRecord(Record record) {
        return this.records.getRecordList().indexOf(record);
    }

    public void bindRow(PortfolioRecordViewHolder portfolioRecordViewHolder, int i) {
        // The selection state is bound before the record content.
        super.bindSelectedState(portfolioRecordViewHolder, i);
        portfolioRecordViewHolder.bindRecord(this.records.getRecordList().get(i));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindRow((PortfolioRecordViewHolder) viewHolder, i);
    }

    public void updateFromRecord(Record record) {
        // The lookup uses List.indexOf, so records are matched by equals. A record that is not in
        // the list sends no notify.
        int indexOfRecord = indexOfRecord(record);
        if (indexOfRecord != -1) {
            notifyItemChanged(indexOfRecord);
        }
    }

    /**
     * Shared row holder: it binds the change arrow, the change text and the external position
     * holder, then leaves the rest of the row to bindExtras.
     */
    public static abstract class PortfolioRecordViewHolder extends SelectionAdapter.SelectionViewHolder {
        public final View arrowView;
        public final TextView changeView;
        public final TextView extPosHolder;
        public final int negativeColor;
        public final int positiveColor;
        public final TriangleDrawable triangle = new TriangleDrawable();
        public final int transparentColor;
        public final TextView symbolView;

        public abstract void bindExtras(Record record);

        public PortfolioRecordViewHolder(View view, SelectionAdapter selectionAdapter) {
            super(view, selectionAdapter);
            this.arrowView = view.findViewById(R.id.arrow);
            // The arrow view is optional. When present it draws this holder's own triangle and
            // starts invisible until a record with a non-blank change is bound.
            View arrow = this.arrowView;
            if (arrow != null) {
                arrow.setBackground(this.triangle);
                this.arrowView.setVisibility(View.INVISIBLE);
            }
            this.symbolView = (TextView) view.findViewById(R.id.symbol);
            this.changeView = (TextView) view.findViewById(R.id.change);
            // Colors are resolved once per holder, from theme attributes for positive and negative
            // and from a color resource for transparent.
            this.positiveColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.positive);
            this.negativeColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.negative);
            this.transparentColor = AndroidResources.getColor(R.color.transparent_black);
            this.extPosHolder = (TextView) view.findViewById(R.id.ext_pos_holder);
        }

        public void bindRecord(Record record) {
            // Anything isNegative rejects counts as positive and gets a north triangle in the
            // positive color; a negative change gets a south triangle in the negative color.
            boolean positive = !BaseUIUtil.isNegative(record.getChange());
            View view = this.arrowView;
            if (view != null) {
                // The arrow is visible only for a non-blank change, and invisible otherwise so
                // that it still keeps its layout space.
                BaseUIUtil.setVisibleOrInvisible(view, CoreUtils.isNotBlank(record.getChange()));
                if (positive) {
                    this.triangle.setColor(this.positiveColor);
                    this.triangle.setDirection(TriangleDrawable.Direction.NORTH);
                } else {
                    this.triangle.setColor(this.negativeColor);
                    this.triangle.setDirection(TriangleDrawable.Direction.SOUTH);
                }
                // invalidateSelf makes the reused drawable redraw with its new color and
                // direction.
                this.triangle.invalidateSelf();
            }
            this.changeView.setText(formatLabel(record));
            TextView textView = this.changeView;
            // The text color depends on both the change percent and the change.
            textView.setTextColor(BaseUIUtil.getValueColorRes(record.getChangePercent(), record.getChange(), this.itemView.getContext()));
            BaseUIUtil.setStatusText(this.extPosHolder, record.getExtPosHolder());
            // The subclass hook runs last, after the shared views are bound.
            bindExtras(record);
        }

        /**
         * Overridable label; by default the text comes from RecordFormatter.formatChange.
         */
        public String formatLabel(Record record) {
            return RecordFormatter.formatChange(record);
        }
    }
}
