/*
 * Shows a single-wheel picker for a numeric order entry, plus two label buttons for a zero choice
 * and a null choice. The base constructor calls createContentView and populateContent before this
 * constructor body runs. populateContent installs a ScaledAxisFormatter whose createWheelView
 * override stores the wheel in numberPanel. The constructor body then sets the wheel's scale from
 * the entry field's increment and preselects the field's current text on that wheel. It also wires
 * both label buttons to report their parsed label through the listener, and highlights whichever
 * button matches the current text.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.Drawables;
import res.LayoutIds;
import res.ViewIds;

import app.shared.activity.orders.NumericOrderEntryField;
import app.shared.ui.component.PickerPanel;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.ScaledAxisFormatter;
import app.shared.ui.component.SelectionWheelView;
import app.shared.ui.component.WheelAdapter;
import app.shared.ui.component.WheelView;
import text.CoreUtils;

public class BuySellDialog extends PickerDialogBase {

    /**
     * Has no initializer, so the wheel stored here during the super constructor call is not
     * cleared when this class's field initialization runs afterwards.
     */
    public SelectionWheelView numberPanel;

    private void setNumberPanel(SelectionWheelView selectionWheelView) {
        numberPanel = selectionWheelView;
    }

    @Override
    public int getScreenHeight(Intent intent) {
        int height = super.getScreenHeight(intent);
        // Shrinks the base height by two item widths; for example, 800 with an item width of 40
        // gives 720.
        return height - 2 * getItemWidth();
    }


    public BuySellDialog(final Activity c, Intent info, ResultListener listener, ViewGroup parent, final NumericOrderEntryField entryField, View source) {
        super(c, info, listener, parent, source);

        PickerPanel panel = getPanel();
        ((ScaledAxisFormatter) panel).setScale(entryField.getIncrementValue());
        String entryText = CoreUtils.sanitize(entryField.getDisplayText()).trim();
        // numberPanel is set only if createWheelView ran while the base constructor was building
        // the content.
        if (numberPanel != null) {
            numberPanel.setSelectedValue(entryText);
        }
        this.orderEntry = entryField;
        // Shared by both label buttons: the entry field parses the tapped button's own text, and
        // the parsed value, possibly null, goes to the listener, so the label strings decide the
        // reported value.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = ((TextView) view).getText().toString();
                Double result = entryField.parseValue(text);
                ResultListener _l = listener;
                if (result == null) {
                    result = null;
                }
                _l.onResult(BuySellDialog.this, result);
            }
        };

        PickerPanel panel1 = getPanel();
        View zeroButton = panel1.findChild(ViewIds.zero_value_button);
        zeroButton.setOnClickListener(clickListener);

        View nullButton = panel1.findChild(ViewIds.null_value_button);
        nullButton.setOnClickListener(clickListener);

        // Highlights the button whose label equals the trimmed field text; if neither label
        // matches, neither button is highlighted.
        if (CoreUtils.stringsEqual(entryText, NumericOrderEntryField.ZERO_LABEL)) {
            zeroButton.setBackgroundDrawable(AndroidResources.getDrawable(Drawables.selected_button_background));
        } else if (CoreUtils.stringsEqual(entryText, NumericOrderEntryField.NULL_LABEL)) {
            nullButton.setBackgroundDrawable(AndroidResources.getDrawable(Drawables.selected_button_background));
        }
    }

    public final NumericOrderEntryField orderEntry;

    private NumericOrderEntryField getOrderEntry() {
        return orderEntry;
    }


    @Override
    public void populateContent(ViewGroup content) {
        // The scale of 1 is replaced by the entry's increment when the constructor calls setScale.
        ScaledAxisFormatter wheels = new ScaledAxisFormatter(content, 1) {
            @Override
            public double parseOrDefault(CharSequence text, double dEfault) {
                Double value = null;
                String str = text.toString();
                if (CoreUtils.isNotBlank(str)) {
                    value = getOrderEntry().parseValue(str).doubleValue();
                } else {
                    value = dEfault;
                }
                double result = Double.MAX_VALUE;
                if (value != null) {
                    result = value.intValue();
                }
                return result;
            }

            @Override
            public WheelView createWheelView() {
                WheelView wheelView = super.createWheelView();
                // Keeps the created view so the constructor can preselect the current value on it.
                BuySellDialog.this.setNumberPanel((SelectionWheelView) wheelView);
                return wheelView;
            }

            @Override
            public WheelAdapter[] createWheels(PriceLadder priceModel) {
                // Builds one wheel whose size is raised to fit the trimmed null and zero labels; a
                // base size of 3 and a 5-character label give 5.
                WheelAdapter[] wheels= new WheelAdapter[] {
                        new WheelAdapter(priceModel) {
                            @Override
                            public int getSize() {
                                int size = super.getSize();
                                size = Math.max(size, NumericOrderEntryField.NULL_LABEL.trim().length());
                                return Math.max(size, NumericOrderEntryField.ZERO_LABEL.trim().length());
                            }
                        }
                };
                int decimals = priceModel.getDecimalPlaces();
                clampIndexes(decimals, wheels);
                return wheels;
            }

            @Override
            public void bindModel(PriceLadder priceModel) {
                // Adjusts the model before the base binding reads it: two fewer decimal places (4
                // becomes 2) and the step as the minimum value.
                priceModel.setDecimalPlaces(priceModel.getDecimalPlaces() - 2);
                priceModel.setMinValue(priceModel.getStep());
                super.bindModel(priceModel);
            }
        };
        setWheel(wheels);
    }

    @Override
    public ViewGroup createContentView(Context c) {
        // Inflated without a parent; the base constructor then passes it to setView.
        return (ViewGroup) LayoutInflater.from(c).inflate(LayoutIds.buy_sell_wheel_dialog, null);
    }
}
