package cymerex;

import android.view.View;
import android.widget.TextView;

import app.partitioned.CymeRexRow;

import cymerex.ui.BaseSectionViewHolder;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;

/**
 * Section row holder of the partitioned portfolio whose subclass binds the whole row: the section
 * header of BaseSectionViewHolder plus the row's container, title and amount (market value) views.
 * The view bindRow returns is laid out; null skips the layout.
 */
public abstract class CymeRexHolder extends BaseSectionViewHolder {
    public final View containerView;
    public final TextView titleView;
    public final TextView amountView;

    public CymeRexHolder(View rowView) {
        super(rowView);
        containerView = rowView;
        titleView = (TextView) rowView.findViewById(R.id.title);
        amountView = (TextView) rowView.findViewById(R.id.mkt_val);
    }

    public abstract View bindRow(CymeRexRow row, CymeRexRowType rowType);

    @Override
    public View createRowView(CymeRexRow row, CymeRexRowType rowType) {
        return bindRow(row, rowType);
    }
}
