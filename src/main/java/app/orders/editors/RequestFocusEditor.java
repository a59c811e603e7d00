/*
 * Plain order row whose only change is that focusing the editor requests focus on its edit view,
 * with no key handling added.
 */
package app.orders.editors;

import app.shared.activity.orders.OrderViewBuilder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

public class RequestFocusEditor extends ImpactOrderRow {

    public RequestFocusEditor(Oe2EditorType editorType, BaseOrderEditor valueEditor, OrderViewBuilder viewHolder) {
        super(editorType, valueEditor, viewHolder);
    }

    @Override
    public void focusEditor() {
        getEditView().requestFocus();
    }

}
