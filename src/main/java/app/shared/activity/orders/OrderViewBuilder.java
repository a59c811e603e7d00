/*
 * Mutable fluent holder for the activity, root view, listener, items and view ids used to build an
 * order-parameter row; every setter returns this so calls can be chained. Ids default to
 * Integer.MAX_VALUE, the "unset" marker that OrderParamEditor checks before calling findViewById.
 * Short alias methods write the same fields, and several aliases share one field, so the last call
 * wins.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class OrderViewBuilder {
    public Activity activity;
    public OrderEntryBase.ValueChangeListener listener;
    public View view;
    public List items;
    public boolean collapsed;
    public boolean labelShown;
    /**
     * Integer.MAX_VALUE marks an unset id; OrderParamEditor reads labelId, titleId and infoId and
     * skips the lookup for this value.
     */
    public int labelId = Integer.MAX_VALUE;
    public int titleId = Integer.MAX_VALUE;
    public int infoId = Integer.MAX_VALUE;
    /**
     * OrderParamEditor reads none of editId, focusId or rootId; its focus view comes from the
     * host's layout id instead.
     */
    public int editId = Integer.MAX_VALUE;
    public int focusId = Integer.MAX_VALUE;
    public int rootId = Integer.MAX_VALUE;
    public OrderViewHost viewHost;

    public Activity getActivity() {
        return activity;
    }

    public OrderViewBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public OrderEntryBase.ValueChangeListener getListener() {
        return listener;
    }

    public OrderViewBuilder setListener(OrderEntryBase.ValueChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public View getView() {
        return view;
    }

    public OrderViewBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public List getItems() {
        return items;
    }

    public OrderViewBuilder setItems(List items) {
        this.items = items;
        return this;
    }

    public OrderViewBuilder setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        return this;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** The row's label (ViewIds.order_param_label) is made visible even where the layout hides it. */
    public OrderViewBuilder showLabel(boolean show) {
        this.labelShown = show;
        return this;
    }

    public boolean isLabelShown() {
        return labelShown;
    }

    public int getEditId() {
        return editId;
    }

    public OrderViewBuilder setEditId(int editId) {
        this.editId = editId;
        return this;
    }

    public int getInfoId() {
        return infoId;
    }

    public OrderViewBuilder setInfoId(int infoId) {
        this.infoId = infoId;
        return this;
    }

    public int getLabelId() {
        return labelId;
    }

    public OrderViewBuilder setLabelId(int labelId) {
        this.labelId = labelId;
        return this;
    }

    public int getTitleId() {
        return titleId;
    }

    public OrderViewBuilder setTitleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public int getRootId() {
        return rootId;
    }

    public OrderViewBuilder setRootId(int rootId) {
        this.rootId = rootId;
        return this;
    }

    public int getFocusId() {
        return focusId;
    }

    public OrderViewBuilder setFocusId(int focusId) {
        this.focusId = focusId;
        return this;
    }

    public OrderViewHost getViewHost() {
        return viewHost;
    }

    // Short forms used by the impact editors: the spinner or editor is the edit view (labelId),
    // the value text the title, the row label the info view, + and - the focus and root ids
    // (see CommandSink).

    public OrderViewBuilder container(View view) {
        return setView(view);
    }

    public OrderViewBuilder activity(Activity activity) {
        return setActivity(activity);
    }

    public OrderViewBuilder listener(OrderEntryBase.ValueChangeListener listener) {
        return setListener(listener);
    }

    /**
     * spinnerId, editorId and valueViewId all write labelId, so spinnerId(5).valueViewId(7) leaves
     * labelId at 7.
     */
    public OrderViewBuilder spinnerId(int id) {
        return setLabelId(id);
    }

    public OrderViewBuilder editorId(int id) {
        return setLabelId(id);
    }

    /**
     * valueTextId and titleViewId both write titleId.
     */
    public OrderViewBuilder valueTextId(int id) {
        return setTitleId(id);
    }

    /**
     * This alias writes infoId, not labelId; setLabelId is the method that sets labelId.
     */
    public OrderViewBuilder labelId(int id) {
        return setInfoId(id);
    }

    /**
     * plusId writes focusId and minusId writes rootId.
     */
    public OrderViewBuilder plusId(int id) {
        return setFocusId(id);
    }

    public OrderViewBuilder minusId(int id) {
        return setRootId(id);
    }

    public OrderViewBuilder items(List items) {
        return setItems(items);
    }

    /**
     * rootView and container both write the same view field.
     */
    public OrderViewBuilder rootView(View view) {
        return setView(view);
    }

    public OrderViewBuilder titleViewId(int id) {
        return setTitleId(id);
    }

    public OrderViewBuilder valueViewId(int id) {
        return setLabelId(id);
    }

    public OrderViewBuilder setViewHost(OrderViewHost viewHost) {
        this.viewHost = viewHost;
        return this;
    }
}
