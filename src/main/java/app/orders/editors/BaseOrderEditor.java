/*
 * Holds the shared state and value flow of the order-entry row editors: the OrderEditorState data
 * source, the root view from the view builder, the current value, the option list and the rules.
 * The row binder is an ImpactOrderRow made in createViewBinder, and the constructor hands it the
 * data source as controller. Values arrive through applyValue, which subclasses implement as
 * applyOrderValue, and through applyToView or setValueAndRefresh, which store currentValue2 and
 * recompute enablement in updateVisibility. Typed text goes back through commit, which parses it
 * with the subclass's parseValue and reports the changed field to the data source.
 */
package app.orders.editors;

import android.view.View;
import android.widget.TextView;

import dialog2.OrderEditorState;

import java.util.Collections;
import java.util.List;

import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;

import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderUtils;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.util.DismissCallback;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Base class for all impact order row editors.
 */
public abstract class BaseOrderEditor extends OrderEntryBase implements DismissCallback {

    public final OrderEditorState dataSource;
    public final View rootView2;
    /**
     * Null until setRules runs; getRules then falls back to OrderRulesResponse.createDefault()
     * instead of returning this field.
     */
    public OrderRulesResponse rulesResponse;
    /**
     * Written here by applyToView and setValueAndRefresh; getSelectedValue, hasValue and
     * updateVisibility read it.
     */
    public Object currentValue2;
    public List dataList;

    public BaseOrderEditor(OrderEditorState dataSource, OrderViewBuilder viewHolder) {
        super(viewHolder);
        this.dataSource = dataSource;
        this.rootView2 = viewHolder.getView();
        ImpactOrderRow row = getBinder();
        // The instanceof test is false for a null binder, so the controller is set only when a row
        // exists.
        if (row instanceof ImpactOrderRow) {
            row.setController(dataSource);
        }
    }

    public abstract void applyOrderValue(OrderDisplayModel displayResult);

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewHolder) {
        return new ImpactOrderRow(null, this, viewHolder);
    }

    @Override
    public String getTextOverride() {
        OrderRules priceIncrementRules = getRules().getPriceIncrementRules();
        // A non-blank error from the price increment rules replaces the row's text; a missing rule
        // or a blank error falls back to the superclass text.
        String result = priceIncrementRules != null ? priceIncrementRules.getError() : null;
        return CoreUtils.isNotBlank(result) ? result : super.getTextOverride();
    }

    @Override
    public ImpactOrderRow getBinder() {
        return (ImpactOrderRow) super.getBinder();
    }

    /** The row binder under the name the value editors use. */
    public ImpactOrderRow getRow() {
        return getBinder();
    }

    public View getView() {
        return rootView2;
    }

    public View getInputView() {
        return getBinder().getInputView();
    }

    /** The value holder the editor currently shows. */
    public Object getCurrentHolder() {
        return getSelectedValue();
    }

    public OrderRulesResponse getRulesResponse() {
        return getRules();
    }

    public boolean isEditable() {
        return dataSource.isEditable();
    }

    /** The value holder of the editor (an OrderParamValueHolder for the value editors). */
    public Object getValueHolder() {
        return getSelectedValue();
    }

    public boolean hasValue() {
        Object value = getSelectedValue();
        // Holders count as present only when OrderParamValueHolder.isNullOrEmpty rejects them; any
        // other value counts when it is non-null.
        return value instanceof OrderParamValueHolder
                ? !OrderParamValueHolder.isNullOrEmpty((OrderParamValueHolder) value)
                : value != null;
    }

    /** The value as the order parcel stores it: the formatted value, null without one. */
    public String getParcelValue() {
        // formatValue returns null in this class, so a subclass must override it to get a non-null
        // parcel value.
        return hasValue() ? formatValue(getSelectedValue()) : null;
    }

    /** The editor's row is shown. */
    public boolean isVisibleEditor() {
        return rootView2.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        rootView2.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEditable(boolean editable) {
        getBinder().setEditEnabled(editable);
    }

    public OrderRulesResponse getQuantityRules() {
        return getRules();
    }

    /**
     * Applies the typed text of the row (editors that parse no text, parseValue null, keep their
     * value) and tells the data source which editor changed.
     */
    public void commit(Oe2EditorType editorType) {
        View edit = getBinder().getEditView();
        // An edit view that is not a TextView, or a parseValue that returns null (the default
        // here), leaves the stored value untouched.
        Object typed = edit instanceof TextView ? parseValue(((TextView) edit).getText().toString()) : null;
        if (typed != null) {
            setValueAndRefresh(typed);
        }
        // The data source is told which field changed even when nothing was parsed.
        dataSource.onValueChangedByField(editorType);
    }

    /** Enter commits the typed value and moves on to the next editor. */
    public void onEnterPressed() {
        // The typed value is committed before requestNextEditor, so the data source already holds
        // it when focus moves on.
        commit(getBinder().getEditorType());
        dataSource.requestNextEditor();
    }

    @Override
    public void applyValue(Object modelNative) {
        // The cast is unchecked; a model that is not an OrderDisplayModel throws
        // ClassCastException.
        applyOrderValue((OrderDisplayModel) modelNative);
    }

    public List getOptionList() {
        return Collections.emptyList();
    }

    /** At the holder's visibility check (an order type change, new rules) each row follows its own rule (reset). */
    @Override
    public void checkVisibility() {
        super.checkVisibility();
        // reset runs after the superclass check, so each subclass's own rule has the last word on
        // the row.
        reset();
    }

    public void applyIncrement(boolean increase) {
        // Default for editors without stepping; BaseValueEditor overrides it with price rounding.
        MessageUtils.logWarning(getClass().getName() + " doesn't support applyIncrement");
    }


    public void setValueIfChanged(Object value) {
        // Compared with objectsEqual, so an equal value updates no view and calls no listener.
        if (!CoreUtils.objectsEqual(value, getSelectedValue())) {
            applyToView(value);
            setActive(true);
            notifyValueChanged(value);
        }
    }

    public final void setValueAndRefresh(Object value) {
        // Unlike setValueIfChanged, this always notifies and stores the value directly instead of
        // going through applyToView, so a subclass's display-text update in applyToView does not
        // run here.
        this.currentValue2 = value;
        setActive(true);
        notifyValueChanged(value);
        updateVisibility();
    }

    public final void notifyValueChanged(Object value) {
        OrderEntryBase.ValueChangeListener listener = getListener();
        // With no listener registered the change is only stored, not reported.
        if (listener != null)
            listener.onValueChange(this, value);
    }

    public List getDataList() {
        return dataList;
    }

    public OrderEditorState getDataSource() {
        return dataSource;
    }

    @Override
    public Object parseValue(String text) {
        return null;
    }

    public Double parsePriceText(String text, OrderRulesResponse rules) {
        // Empty or whitespace-only text after sanitizing yields 0.0 rather than null; other text
        // is parsed with the given rules.
        if (CoreUtils.isEmpty(CoreUtils.sanitize(text).trim())) {
            return 0.0;
        }
        return OrderUtils.parsePriceValue(CoreUtils.sanitize(text), rules);
    }

    @Override
    public String formatValue(Object value) {
        return null;
    }

    public void setDataList(List dataList) {
        this.dataList = dataList;
    }

    public void pushValueToEditor(Object value) {
        getBinder().setEditorValue(value);
    }

    @Override
    public Object getSelectedValue() {
        return currentValue2;
    }

    @Override
    public void setEditMode(boolean enabled) {
        // Edit mode also stays on when the option list has exactly one entry and isValueValid
        // holds; with the empty default list here, only the enabled flag counts.
        super.setEditMode(enabled || (getOptionList().size() == 1 && isValueValid()));
    }

    @Override
    public boolean isReadOnly() {
        return rootView2.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDismiss() {
        OrderEntryView view = getBinder();
        // A null binder is skipped, so dismissing before a row exists does nothing.
        if (view != null)
            view.reset();
    }

    @Override
    public OrderRulesResponse getRules() {
        return rulesResponse != null ? rulesResponse : OrderRulesResponse.createDefault();
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        this.rulesResponse = rules;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        rootView2.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyToView(Object model) {
        this.currentValue2 = model;
        updateVisibility();
    }

    @Override
    public void updateVisibility() {
        // The row stays enabled while the data source is editable; otherwise only when the
        // subclass's isValueAllowed accepts the current value.
        setViewEnabled(dataSource.isEditable() || isValueAllowed(getSelectedValue()));
    }
}
