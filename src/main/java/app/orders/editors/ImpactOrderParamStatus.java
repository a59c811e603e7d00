/*
 * Order-status display: for an order adapter it refreshes the binder's view to find the status
 * icon and title, then fills them. In impact-only mode the adapter's reference is mapped by
 * OrderStatus.Companion.fromCode to an icon resource and display name. Otherwise the adapter's
 * note becomes the title text and the icon is hidden. Visibility simply follows the data source.
 */
package app.orders.editors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import control.AllowedFeatures;

import sab.gt.app.R;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.orders.OrderStatus;
import app.shared.util.BaseUIUtil;

import orders.OrderDisplayModel;

import dialog2.OrderEditorState;

/**
 * Shows a text description of the order status.
 */
public final class ImpactOrderParamStatus extends BaseOrderEditor {

    public ImpactOrderParamStatus(OrderEditorState dataSource, OrderViewBuilder binders) {
        super(dataSource,binders);
    }

    @Override
    public void applyOrderValue(final OrderDisplayModel orderModel) {
        if (orderModel instanceof OrderDisplayModel.OrderDisplayAdapter) {
            //resetting the status title text and icon based on the status.
            OrderEntryView binder = getBinder();
            // A missing binder or view leaves the target null, and that part of the update is
            // skipped.
            View view = binder != null ? binder.refresh() : null;
            ImageView iconView = view != null ? (ImageView) view.findViewById(R.id.order_status_icon) : null;
            OrderEntryView binder2 = getBinder();
            view = binder2 != null ? binder2.refresh() : null;
            TextView titleText = view != null ? (TextView) view.findViewById(R.id.order_status_title) : null;
            if (AllowedFeatures.isImpactOnly()) {
                Object ref = ((OrderDisplayModel.OrderDisplayAdapter) orderModel).getReference();
                // A null reference leaves the icon and title unchanged.
                if (ref != null) {

                    OrderStatus status = OrderStatus.Companion.fromCode(ref.toString());
                    if (iconView != null) {
                        iconView.setImageResource(status.getHsbcIconResId());
                    }
                    if (titleText != null) {
                        titleText.setText(status.getDisplayName());
                    }
                }

            } else {
                Object note = ((OrderDisplayModel.OrderDisplayAdapter) orderModel).getNote();
                // Without a note, the title and icon keep their previous state.
                if (note != null) {
                    if (titleText != null) titleText.setText(note.toString());
                    BaseUIUtil.setVisibleOrGone(iconView, false);
                }
            }
        }
    }

    @Override
    public void reset() {
        setVisible(getDataSource().isVisible());
    }
}
