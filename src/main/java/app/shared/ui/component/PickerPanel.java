/*
 * Abstract controller for a picker layout, found by id under root, with an optional text field, a
 * container of wheels and cancel and confirm buttons. setup labels the buttons, clears the
 * container and adds one wheel per data source, each reporting scroll changes to onWheelChanged.
 * Typed text reaches onSubmit on Enter, on the keyboard's Done action and before either button
 * callback, so onConfirm and onCancel run after the latest input has been submitted.
 */
package app.shared.ui.component;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.shared.util.BaseUIUtil;

import res.ViewIds;

public abstract class PickerPanel {
    public final StringBuffer inputBuffer = new StringBuffer();
    public final ViewGroup root;

    public EditText inputField;

    public ViewGroup wheelContainer;
    /**
     * submitInput runs first for every click; a view with any other id only submits.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitInput();

            if (v.getId() == ViewIds.confirmButton) {
                onConfirm();
            } else if (v.getId() == ViewIds.cancelButton) {
                onCancel();
            }
        }
    };

    // Wheel change listener.
    public final ItemPositionListener wheelChangeListener = new ItemPositionListener() {
        @Override
        public void onItemPositionChanged(WheelView wheel, int oldPos, int newPos) {
            // Neither the wheel nor the positions are passed on; onWheelChanged takes no
            // arguments.
            onWheelChanged();
        }
    };

    public PickerPanel(ViewGroup root) {
        this.root = root;
        // Either lookup can return null; the input field is optional throughout, but the layout
        // must contain the wheel container, because setup and the wheel loops use it without a
        // check.
        inputField = (EditText) root.findViewById(ViewIds.inputField);
        wheelContainer = (ViewGroup) root.findViewById(ViewIds.wheelContainer);

        // Enter or Done hides the keyboard and submits the input.
        if (inputField != null) {
            inputField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is handled, so one press submits once, and
                    // returning true consumes the event.
                    if (v.getId() == ViewIds.inputField && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        BaseUIUtil.hideKeyboardFromBinder(root.getContext(), inputField.getWindowToken());
                        submitInput();
                        return true;
                    }

                    return false;
                }
            });
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Other editor actions return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        BaseUIUtil.hideKeyboardFromBinder(root.getContext(), inputField.getWindowToken());
                        submitInput();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    public abstract WheelView createWheel();

    public abstract void onWheelChanged();

    public abstract void onConfirm();

    public abstract void onSubmit(CharSequence input);

    public abstract void onInputBound(EditText input);

    public abstract void onCancel();

    public abstract Object getValue();

    /**
     * Does nothing when the layout has no input field.
     */
    public void submitInput() {
        if (inputField != null) {
            onSubmit(inputField.getText());
        }
    }

    public void refreshWheels() {
        // Each child is cast to WheelView, so the container must hold only wheels.
        for (int i = 0; i < wheelContainer.getChildCount(); i++) {
            WheelView wheel = (WheelView) wheelContainer.getChildAt(i);
            wheel.stopScrolling();
        }
    }

    public ViewGroup getRoot() {
        return root;
    }

    /**
     * The input field is bound first, then the buttons are labelled, then old wheels are removed
     * before new ones are added, so repeated calls do not stack wheels; with no data sources, the
     * container is left empty.
     */
    public void setup(PickerConfig config, IndexedDataSource... dataSources) {
        if (inputField != null) {
            onInputBound(inputField);
        }

        // Set the left button.
        bindButton(config.getLeftLabel(), ViewIds.cancelButton);

        // Set the right button.
        bindButton(config.getRightLabel(), ViewIds.confirmButton);

        // Clean any wheels previously initialized.
        wheelContainer.removeAllViews();

        // Initialize a wheel for each data source.
        for (IndexedDataSource dataSource : dataSources) {
            WheelView wheel = createWheel();
            wheel.setAdapter(dataSource);
            wheel.setVisibleItems(config.getVisibleCount());
            wheel.addScrollListener(wheelChangeListener);
            wheelContainer.addView(wheel);
        }
    }

    public void setInputText(CharSequence input) {
        if (inputField != null) {
            inputField.setText(input);
        }
    }

    public void setWheelsVisible(boolean visible) {
        // Goes through getWheelContainer, so an override of that method changes which view is
        // shown or hidden.
        BaseUIUtil.setVisibleOrGone(getWheelContainer(), visible);
    }

    public final void bindButton(String label, int resId) {
        // Missing buttons are skipped, so a layout may leave out either one.
        Button button = (Button) root.findViewById(resId);

        if (button != null) {
            button.setText(label);
            button.setOnClickListener(buttonClickListener);
        }
    }

    public ViewGroup getWheelContainer() {
        return wheelContainer;
    }

    public StringBuffer getBuffer() {
        return inputBuffer;
    }

    public View findChild(int id) {
        return root.findViewById(id);
    }

    public void updateWheels() {
        for (int i = 0; i < wheelContainer.getChildCount(); i++) {
            WheelView wheel = (WheelView) wheelContainer.getChildAt(i);
            wheel.stopScrolling();
        }
    }

    /**
     * Settings for setup: the left label goes to the cancel button, the right label to the confirm
     * button, and visibleCount to every wheel.
     */
    public static class PickerConfig {
        public final String leftLabel;
        public final String rightLabel;
        public final int visibleCount;

        public PickerConfig(String leftLabel, String rightLabel, int visibleCount) {
            this.leftLabel = leftLabel;
            this.rightLabel = rightLabel;
            this.visibleCount = visibleCount;
        }

        public String getLeftLabel() {
            return leftLabel;
        }

        public String getRightLabel() {
            return rightLabel;
        }

        public int getVisibleCount() {
            return visibleCount;
        }
    }
}
