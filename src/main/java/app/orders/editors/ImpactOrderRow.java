package app.orders.editors;

import android.view.View;

import app.shared.activity.orders.BaseFieldController;
import app.shared.activity.orders.OrderViewBuilder;
import editors.CommandSink;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

/**
 * Row binder of an impact order editor: the CommandSink row under the names the editors use.
 */
public class ImpactOrderRow extends CommandSink {

    public ImpactOrderRow(Oe2EditorType editorType, BaseOrderEditor valueEditor, OrderViewBuilder viewHolder) {
        super(editorType, valueEditor, viewHolder);
    }

    public View getRootView() {
        return refresh();
    }

    public View getInputView() {
        return getEditView();
    }

    public View getFocusableView() {
        return getFocusView();
    }

    public BaseOrderEditor getValueEditor() {
        return getHostView();
    }

    /** Writes the value into the editor without parsing it back as user input. */
    public void setEditorValue(Object value) {
        commitValue(value);
    }

    public BaseFieldController createFieldController() {
        return super.getValue();
    }

    @Override
    public BaseFieldController getValue() {
        return createFieldController();
    }

    public void bindListeners() {
        super.getHost();
    }

    @Override
    public void getHost() {
        bindListeners();
    }

    public void setHiddenState(boolean hidden, boolean other) {
        super.updateVisibility(hidden, other);
    }

    @Override
    public void updateVisibility(boolean open, boolean b) {
        setHiddenState(open, b);
    }

    public void focusEditor() {
        requestFocusOnView();
    }

    /** Whether the row shows the value with decimals; plain rows show it as formatted. */
    public boolean showDecimals() {
        return false;
    }
}
