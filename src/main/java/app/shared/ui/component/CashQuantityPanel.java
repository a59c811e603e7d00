/*
 * Controls a quantity wheel panel that can offer a cash choice beside the quantity. bindCashOption
 * stores the callback and amount text and decides which of the cash row, title and hint row show.
 * The two buttons then call updateCashState, which sets the shared cashMode flag and either the
 * button selection or the title. setValue and createWheel keep the last value and edit flag and
 * pass them through QuantityEditor to ValueDisplay, a Handler that posts a runnable to show or
 * hide the position display. Tapping that display reports its parsed number through
 * QuantityCallback.onValueEntered.
 */
package app.shared.ui.component;

import app.config.AppServices;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import res.StringIds2;
import res.ViewIds;

import app.shared.activity.orders.OrderUtils;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import app.compat.AndroidResources;

import utils.StringHelper;
import utils.MessageUtils;

/**
 * Quantity wheel panel with an optional cash option and a tappable position display.
 */
public class CashQuantityPanel extends PriceWheelController {
    public final View panelRoot;
    public ValueDisplay display;
    public final TextView title;
    public final View cashRow;
    public TextView cashButton;
    public TextView confirmButton;
    /**
     * Set true only when updateCashState runs with isCash set and the cash row hidden; while it is
     * true, the posted display update hides the position display whatever its text.
     */
    public boolean cashMode = false;
    public final View qtyRow;
    /**
     * Shown on the amount button and formatted into the cash title by updateCashState, so it holds
     * whatever the latest bindCashOption call passed.
     */
    public String amountText;
    public QuantityCallback quantityListener;
    /**
     * value and editable are cached so that a wheel created later by createWheel shows the last
     * value given to setValue.
     */
    public String value;
    public boolean editable;
    public QuantityEditor editor;

    /**
     * All four optional areas start hidden until bindCashOption or a posted display update reveals
     * them. ValueDisplay is built here, so its posts run on the Looper of the thread that
     * constructs the panel.
     */
    public CashQuantityPanel(final ViewGroup rootView) {
        super(rootView);

        panelRoot = rootView.findViewById(ViewIds.valuePanel);
        panelRoot.setVisibility(View.GONE);
        display = new ValueDisplay(panelRoot);
        title = rootView.findViewById(ViewIds.quantityTitle);
        title.setVisibility(View.GONE);
        cashRow = rootView.findViewById(ViewIds.cashRow);
        cashRow.setVisibility(View.GONE);
        qtyRow = rootView.findViewById(ViewIds.quantityRow);
        qtyRow.setVisibility(View.GONE);
        cashButton = rootView.findViewById(ViewIds.cashButton);
        confirmButton = rootView.findViewById(ViewIds.confirmButton);
    }

    @Override
    public WheelView createWheel(View.OnClickListener clickListener, String identifier) {
        // Refreshing right after creation pushes any value that setValue stored before the wheel
        // existed.
        editor = new QuantityEditor(getWheelContainer(), clickListener, identifier);
        editor.refreshDisplay(value, editable);
        return editor;
    }

    /**
     * With the cash row shown, only the button selection changes and cashMode is forced false:
     * (true, true) selects confirmButton and leaves cashMode false. With the row hidden, (true,
     * false) sets cashMode true, titles the panel with amountText and reposts the display so it
     * hides.
     */
    public void updateCashState(final boolean isCash, final boolean cashVisible) {
        cashMode = !cashVisible && isCash;
        if (cashVisible) {
            // Mark which of the two options is selected.
            cashButton.setSelected(!isCash);
            confirmButton.setSelected(isCash);
        } else {
            title.setText(isCash ? AndroidResources.getFormattedString(StringIds2.cashQuantityTitle, amountText) : AndroidResources.getString(StringIds2.quantityTitle));
            // Reapplying the same value reposts the update runnable, which rereads cashMode, so
            // the display appears or disappears to match the new mode.
            ValueDisplay.setValueOf(display, value, editable);
        }
    }

    /**
     * Stores the listener that the buttons and the display read. There are three layouts: cash
     * allowed with an option shows the cash row and hides the title; cash allowed without one
     * shows the title; cash not allowed only hides the cash row and leaves the title and hint row
     * as they were.
     */
    public void bindCashOption(final QuantityCallback callback, final String amountText, final boolean hasCashOption, final boolean allowCashOut) {
        this.amountText = amountText;
        quantityListener = callback;
        ValueDisplay.setCallbackOf(display, callback);
        if (allowCashOut) {
            if (hasCashOption) {
                cashRow.setVisibility(View.VISIBLE);
                cashButton.setText(AndroidResources.getString(StringIds2.cash));
                confirmButton.setText(amountText);
                cashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // hasCashOption is always true in this branch, so both handlers take the
                        // selection path of updateCashState and cashMode stays false.
                        updateCashState(false, hasCashOption);
                        getListener(CashQuantityPanel.this).onCashCancelled();
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        updateCashState(true, hasCashOption);
                        // Marking the hint as shown lets later bindCashOption calls decide the
                        // hint row from shouldShow; here the row is also hidden at once.
                        AppServices.getInstance().getHints().markShown("CASH_QTY");
                        getQtyRow(CashQuantityPanel.this).setVisibility(View.GONE);
                        getListener(CashQuantityPanel.this).onCashConfirmed();
                    }
                });
                title.setVisibility(View.GONE);
                // The hint row stays visible until the cash amount has been picked once.
                BaseUIUtil.setVisibleOrGone(qtyRow, AppServices.getInstance().getHints().shouldShow("CASH_QTY"));
            } else {
                title.setVisibility(View.VISIBLE);
                cashRow.setVisibility(View.GONE);
            }
        } else {
            cashRow.setVisibility(View.GONE);
        }
    }

    public void setValue(final String value, final boolean editOperationAllowed) {
        this.value = value;
        this.editable = editOperationAllowed;
        if (editor != null) {
            editor.refreshDisplay(value, editOperationAllowed);
        }
    }

    /**
     * Wheel view that only adds a way to forward a value and edit flag to the enclosing panel's
     * display, skipped while that display is null.
     */
    public final class QuantityEditor extends SelectionWheelView {
        public QuantityEditor(final ViewGroup rootView, final View.OnClickListener clickListener, final String identifier) {
            super(rootView, clickListener, identifier);
        }

        /**
         * needsDot becomes the display's label-format flag, so true shows the value through the
         * positionValue format string.
         */
        public void refreshDisplay(final String displayValue, final boolean needsDot) {
            if (getDisplayOf(CashQuantityPanel.this) != null) {
                ValueDisplay.setValueOf(getDisplayOf(CashQuantityPanel.this), displayValue, needsDot);
            }
        }
    }

    public static ValueDisplay getDisplayOf(final CashQuantityPanel cashQuantityPanel) {
        return cashQuantityPanel.display;
    }

    public static View getQtyRow(final CashQuantityPanel cashQuantityPanel) {
        return cashQuantityPanel.qtyRow;
    }

    public static QuantityCallback getListener(final CashQuantityPanel cashQuantityPanel) {
        return cashQuantityPanel.quantityListener;
    }

    public static boolean isCashMode(final CashQuantityPanel cashQuantityPanel) {
        return cashQuantityPanel.cashMode;
    }

    /**
     * onValueEntered gets the absolute value parsed from a tapped display; onCashCancelled fires
     * from cashButton and onCashConfirmed from confirmButton, each after updateCashState has run.
     */
    public interface QuantityCallback {
        void onValueEntered(double value);

        void onCashCancelled();

        void onCashConfirmed();
    }

    /**
     * Extends Handler so changes are applied later on its Looper rather than at once. Each
     * applyValue posts the same runnable, which reads the fields only when it runs, so several
     * quick calls all end up showing the last value.
     */
    public class ValueDisplay extends Handler {
        public final View rootView;
        public final TextView valueView;
        public QuantityCallback callback;
        public String displayText;
        public boolean useLabelFormat;
        public final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // The display shows only outside cash mode and with numeric text, and is hidden
                // otherwise; the visibility checks skip calls that would change nothing.
                if (!isCashMode(CashQuantityPanel.this) && OrderUtils.isNumericString(getDisplayText(ValueDisplay.this))) {
                    getValueView(ValueDisplay.this).setText(isLabelFormat(ValueDisplay.this) ? AndroidResources.getFormattedString(StringIds2.positionValue, getDisplayText(ValueDisplay.this)) : getDisplayText(ValueDisplay.this));
                    if (getRoot(ValueDisplay.this).getVisibility() != View.VISIBLE) {
                        getRoot(ValueDisplay.this).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (getRoot(ValueDisplay.this).getVisibility() != View.GONE) {
                        getRoot(ValueDisplay.this).setVisibility(View.GONE);
                    }
                }
            }
        };

        ValueDisplay(final View root) {
            valueView = root.findViewById(ViewIds.valueText);
            rootView = root;
            valueView.setText("");
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final String text = getDisplayText(ValueDisplay.this);
                    // The click handler parses only when isNotBlank reports true, and any parse
                    // failure is logged rather than thrown. Math.abs turns a parsed "-5" into 5.0.
                    if (CoreUtils.isNotBlank(text)) {
                        try {
                            final double doubleValue = Math.abs(Double.valueOf(StringHelper.keepNumeric(text)).doubleValue());
                            getCallback(ValueDisplay.this).onValueEntered(doubleValue);
                        } catch (Exception e) {
                            MessageUtils.logErrorWithCause(String.format("Unexpected position=%s format", text), e);
                        }
                    }
                }
            });
        }

        public final void assignCallback(final QuantityCallback quantityCallback) {
            callback = quantityCallback;
        }

        public final void applyValue(final String value, final boolean needsFormatting) {
            displayText = value;
            useLabelFormat = needsFormatting;
            post(updateRunnable);
        }

        public static View getRoot(final ValueDisplay valueDisplay) {
            return valueDisplay.rootView;
        }

        public static QuantityCallback getCallback(final ValueDisplay valueDisplay) {
            return valueDisplay.callback;
        }

        public static String getDisplayText(final ValueDisplay valueDisplay) {
            return valueDisplay.displayText;
        }

        public static TextView getValueView(final ValueDisplay valueDisplay) {
            return valueDisplay.valueView;
        }

        public static void setValueOf(final ValueDisplay valueDisplay, final String displayText, final boolean useLabelFormat) {
            valueDisplay.applyValue(displayText, useLabelFormat);
        }

        public static boolean isLabelFormat(final ValueDisplay valueDisplay) {
            return valueDisplay.useLabelFormat;
        }

        public static void setCallbackOf(final ValueDisplay valueDisplay, final QuantityCallback callback) {
            valueDisplay.assignCallback(callback);
        }
    }
}
