/*
 * Edits an order price on a wheel that counts in units of the order size. buildInitIntent divides
 * the starting price by the size to seed a PriceLadder, and the result listener multiplies the
 * picked count back by the size and rounds it with the PriceRule before handing it to the editable
 * field. The constructor stores the order context, builds the wheel, applies the intent and
 * schedules show(). When the wheel has a record, the screen height loses three fixed rows plus an
 * optional cash row, which shrinks the count given to the ladder. Dismissal is forwarded to the
 * panel.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.compat.AndroidResources;
import control.Price;
import control.PriceRule;
import control.Record;

import res.DimenRes;
import res.LayoutIds;
import app.shared.activity.orders.OrderEditableField;
import app.shared.activity.orders.OrderSideProvider;
import app.shared.ui.component.PickerPanel;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.PriceWheelController2;
import app.shared.util.DismissCallback;

public class OrderWheelEditorDialog extends WheelEditorDialog implements DismissCallback {
    public final Record record;
    public final OrderEditableField orders;

    public final PriceRule priceLevel;
    public final Price sizeValue;

    public boolean cashShares;
    public final boolean allowEdit;
    public final OrderSideProvider orderHandler;
    public final boolean hasSplit;

    public OrderWheelEditorDialog(final Activity ownerActivity,
                                  final PriceRule priceRule,
                                  final Price price, final Price size,
                                  final Price offset, final OrderEditableField editableField,
                                  final Record record, final ViewGroup wheelContainer,
                                  final View anchorView,
                                  final boolean cntryAllowed,
                                  final OrderSideProvider orderHandler,
                                  final boolean hasSplit) {
        super(ownerActivity, buildInitIntent(price, size, offset),
                new ResultListener() {
                    @Override
                    public void onResult(DialogInterface dialog, Double value) {
                        dialog.dismiss();
                        // The wheel value is a count, and size.getValue() converts it back to a
                        // price. The dialog is dismissed before the field is updated.
                        editableField.applyValueAndNotify(toDisplayValue(value, size.getValue(), priceRule));
                    }
                }, wheelContainer, anchorView);

        this.record = record;
        this.orderHandler = orderHandler;
        this.orders = editableField;
        this.priceLevel = priceRule;
        this.sizeValue = size;
        this.allowEdit = cntryAllowed;
        // These fields are assigned before initContent and applyIntent, because populateContent
        // reads them and applyIntent's getScreenHeight reads cashShares through getExtraPadding.
        this.cashShares = cntryAllowed || editableField.hasPendingChange();
        this.hasSplit = hasSplit;

        initContent();
        final Intent intent = getIntent();
        applyIntent(intent);

        ownerActivity.getWindow().getDecorView()
                .postDelayed(OrderWheelEditorDialog.this::showDelayed, 110);
    }

    public static Double toDisplayValue(Double numShares, Double shareValue, PriceRule rule) {
        return computeValue(numShares, shareValue, rule);
    }

    public static Double computeValue(Double shareCount, Double shareValue, PriceRule rule) {
        // Double.MIN_VALUE and Double.MAX_VALUE are sentinels that map to the rule's minimum and
        // maximum prices. Otherwise, a count of 4 at size 50 gives 200, which toPriceOrNull then
        // rounds. A null rule, or a null from toPriceOrNull, gives null.
        if (shareCount == Double.MIN_VALUE) {
            return PriceRule.MIN_PRICE;
        }

        final Double baseValue = shareCount == Double.MAX_VALUE
                ? PriceRule.MAX_PRICE
                : Double.valueOf(shareCount * shareValue);
        final Price rounded = (rule != null) ? rule.toPriceOrNull(baseValue) : null;
        return rounded != null ? rounded.getValue() : null;
    }

    public static Intent buildInitIntent(Price baseValue, Price scale, Price maxPrice) {
        final double rawShares = baseValue.getValue();
        final double divisor = scale.getValue();
        // Example: price 150 at size 50 seeds the wheel at 3, while a maximum price becomes the
        // Double.MAX_VALUE sentinel. The maxPrice argument, divided the same way, caps the ladder.
        final double shareCount = PriceRule.isMaxPrice(rawShares) ? Double.MAX_VALUE : rawShares / divisor;

        final PriceLadder priceRule = new PriceLadder(shareCount, 1);
        if (maxPrice != null) {
            priceRule.setMaxValue(maxPrice.getValue() / divisor);
        }

        final Intent intent = new Intent();
        intent.putExtra("sab.gt.activity.wheeleditor.init_info", priceRule);
        return intent;
    }

    private void showDelayed() {
        show();
    }

    @Override
    public int getScreenHeight(Intent intent) {
        int baseHeight = super.getScreenHeight(intent);

        final PriceWheelController2 wheel = (PriceWheelController2) getPanel();
        // Without a record the wheel shows no extra rows, so the full height is used.
        if (!wheel.hasRecord()) {
            return baseHeight;
        }

        final int padding = getExtraPadding();
        return baseHeight - padding;
    }

    public final int getExtraPadding() {
        // Example: with 48 px rows and a 40 px cash row, the padding is 144 px, or 184 px when
        // cashShares is set.
        int padding = 3 * AndroidResources.getDimensionPixels(DimenRes.order_wheel_row_height);
        if (cashShares) {
            int extra = AndroidResources.getDimensionPixels(DimenRes.cash_shares_row_height);
            padding += extra;
        }
        return padding;
    }

    public PriceWheelController2 createWheelView(ViewGroup container, double shares,
                                                 PriceRule rule, Record orderRecord, boolean enabled,
                                                 OrderSideProvider handler,
                                                 OrderEditableField field, boolean flag) {
        return new PriceWheelController2(container, shares, rule, orderRecord, enabled,
                handler, field, flag);
    }

    @Override
    public void onDismiss() {
        final PickerPanel panel = getPanel();
        // Only a panel that implements DismissCallback is told.
        if (panel instanceof DismissCallback) {
            ((DismissCallback) panel).onDismiss();
        }
    }

    @Override
    public ViewGroup createContentView(Context context) {
        int imageViewId = LayoutIds.order_wheel_editor;
        return (ViewGroup) LayoutInflater.from(context).inflate(imageViewId, null);
    }

    @Override
    public void populateContent(ViewGroup contentRoot) {
        // With no price rule no wheel is created, and applyIntent returns early while the panel is
        // null.
        if (priceLevel != null) {
            setWheel(createWheelView(contentRoot, sizeValue.getValue(), priceLevel,
                    record, allowEdit, orderHandler, orders, hasSplit));
        }
    }

    @Override
    public int getPaddingResId() {
        return DimenRes.wheel_item_padding;
    }
}
