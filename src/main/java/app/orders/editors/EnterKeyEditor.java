/*
 * Row base whose edit text commits on Enter: bindListeners installs a key listener that calls the
 * value editor's onEnterPressed on the Enter key's up event and consumes it. Decimals show when
 * the quantity rules have many decimals, and focusing goes to the edit view.
 */
package app.orders.editors;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.shared.activity.orders.OrderQuantityParamItem;
import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

/**
 * Base class for editor with enter key behavior.
 */
public abstract class EnterKeyEditor extends ImpactOrderRow {
    public EnterKeyEditor(Oe2EditorType editorType, BaseOrderEditor valueEditor, OrderViewBuilder viewHolder) {
        super(editorType, valueEditor, viewHolder);
    }

    @Override
    public boolean showDecimals() {
        return OrderQuantityParamItem.hasManyDecimals(getValueEditor().getQuantityRules());
    }

    @Override
    public void focusEditor() {
        getEditView().requestFocus();
    }

    public final boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one press commits once; other keys return false and keep their
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            getValueEditor().onEnterPressed();
            return true;
        }
        return false;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        ((EditText) getEditView()).setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));
    }

}
