/*
 * Supplies the table column whose cell is the "see all" row under a contract's orders. createCell
 * wraps the row view in SeeAllViewHolder, and updateValue binds the button so that a tap opens the
 * orders page for that row's contract.
 */
package app.contractdetails.orders;

import android.content.Intent;
import android.view.View;

import app.tablemodel.ListItem;

import sab.gt.app.R;
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;

public class OrdersTradesRowType extends Column {
    @Override
    public ColumnBase createCell(View view) {
        // A new holder is made per cell view; it looks up the button once here, and updateValue
        // then reuses it for each row bound.
        return new SeeAllViewHolder(view);
    }

    public static class SeeAllViewHolder extends ColumnBase {
        public final View seeAllButton;

        public SeeAllViewHolder(View itemView) {
            super(itemView);
            seeAllButton = itemView.findViewById(R.id.see_all_btn);
        }

        @Override
        public void updateValue(ListItem listItem) {
            // Returns early when the row is not an OrderSeeAllRow, so only such rows reach the
            // cast below.
            if (!(listItem instanceof OrderSeeAllRow)) return;

            OrderSeeAllRow item = (OrderSeeAllRow) listItem;
            // The lambda captures this row's item; when the holder is bound again,
            // setOnClickListener replaces the listener, so a tap always uses the latest bound row.
            seeAllButton.setOnClickListener((View e) -> onSeeAllClick(item, e));
        }

        public final void onSeeAllClick(OrderSeeAllRow item, View e) {
            // Builds an ORDERS page intent from the contract's exchange, symbol and launch
            // arguments, not opened at the root and marked transparent, then starts it from the
            // button's own context.
            Intent intent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                    .setConidExchange(item.getCdData().getContractInfo().getExchange())
                    .setSymbol(item.getCdData().getContractInfo().getDescriptor().getSymbol())
                    .setContractData(item.getCdData().getLaunchArgs())
                    .setOpenInRoot(false)
                    .setTransparent(true)
                    .buildIntent(seeAllButton.getContext());
            seeAllButton.getContext().startActivity(intent);
        }
    }
}
