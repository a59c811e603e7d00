/*
 * Order row that mirrors its display text into an optional TextView and commits its value on
 * Enter, on item selection and on taps. The text view exists only when the view builder's edit id
 * is neither zero nor max int, and collapsed rows with a privacy text view start in normal privacy
 * mode. A tap commits first and then asks the data source to switch to this row's editor type, so
 * the sheet opens with the committed value. Hiding the row hides the mirror view and detaches the
 * popup click listener; showing it reattaches both.
 */
package app.orders.editors;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.shared.activity.orders.BaseFieldController;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

/**
 * Editor row with an optional text view that mirrors the display text.
 */
public class TextFieldEditor extends ImpactOrderRow {

    public final TextView textView;

    public TextFieldEditor(Oe2EditorType editorType, BaseOrderEditor valueEditor, OrderViewBuilder viewHolder) {
        super(editorType, valueEditor, viewHolder);
        textView = !CoreUtils.isZeroOrMaxInt(viewHolder.getEditId())
                ? (TextView) getRootView().findViewById(viewHolder.getEditId())
                : null;
        if (viewHolder.isCollapsed() && textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        // Only Enter's up event commits; unlike EnterKeyEditor, this listener sits on the focus
        // view and only when one exists.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            getValueEditor().onEnterPressed();
            return true;
        }
        return false;
    }

    @Override
    public void setDisplayText(String text) {
        super.setDisplayText(text);
        if (textView != null)
            textView.setText(text);
    }

    public final void commitValue() {
        getValueEditor().commit(getEditorType());
    }

    @Override
    public BaseFieldController createFieldController() {
        OrderEntryView.ViewCallbacks callbacks = new OrderEntryView.ViewCallbacks(this);
        return new BaseFieldController(callbacks) {

            @Override
            public void onItemSelected(int actionId) {
                // The action id is ignored; any selection commits the current value.
                TextFieldEditor.this.commitValue();
            }

            /** A tap on the field commits what it shows and opens the editor sheet at this field's page. */
            @Override
            public void showPicker(Activity activity, View view) {
                TextFieldEditor.this.commitValue();
                getValueEditor().getDataSource().switchEditorType(getEditorType());
            }

        };
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // The popup click listener is attached at bind time and later cleared or reattached by
        // setHiddenState.
        getPopup().attachClickListener(getRootView());
        View editorView = getFocusView();
        if (editorView != null) {
            editorView.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));
        }
    }

    @Override
    public void setHiddenState(boolean hidden, boolean other) {
        super.setHiddenState(hidden, other);
        if (textView != null) {
            BaseUIUtil.setVisibleOrGone(textView, !hidden);
        }
        if (hidden) {
            // A hidden row drops its click listener, so taps on it no longer commit or switch
            // editors.
            getPopup().clearClick(getRootView());
        } else {
            getPopup().attachClickListener(getRootView());
        }
    }

}
