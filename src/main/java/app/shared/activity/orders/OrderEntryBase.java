/*
 * Base of an order ticket field, holding its value state, mode flags, rules and the OrderEntryView
 * that draws it. The builder constructor creates the binder through the overridable
 * createViewBinder and then calls attachBinder. attachBinder initialises views, applies padding,
 * runs onInit and calls populate, all before any subclass constructor body runs. setValue stores
 * currentValue, then updates the display text and calls applyToView; pendingValue is a separate
 * default read by getValue. Validity combines the subclass's isValueAllowed with the invalid
 * fields listed in the price increment rules.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.compat.AndroidResources;

import orders.CodeLabel;
import orders.OrderRules;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

import res.DimenRes;

import text.CoreUtils;

import utils.BaseLogger;

public abstract class OrderEntryBase {

  public OrderRulesResponse rules;
  /**
   * Only visibleFlag and editable start true; the other flags start false.
   */
  public boolean editMode, locked, readOnly, selected, secondary, active,
      forced, visibleFlag = true, editable = true;
  public final Record record;
  public final BaseLogger ruleLookup;
  public String text;
  public final Activity activity2;
  public final List items = new ArrayList<>();
  public ValueChangeListener listener;
  /**
   * pendingValue is the default from setDefault and what getValue returns. currentValue is the
   * last value given to setValue or setCurrentValue.
   */
  public Object pendingValue, currentValue;
  public OrderViewHost host4;
  public OrderEntryView viewBinder;

  public OrderEntryBase(OrderViewBuilder builder) {
    // Chains to the three-argument constructor first, so activity, host, listener and record are
    // set before the binder is made.
    this(builder.getActivity(), builder.getListener(), builder.getViewHost());
    OrderEntryView view = createViewBinder(builder);
    // If createViewBinder returns null, viewBinder stays null and isReady returns false.
    if(view != null) {
      attachBinder(view, builder.getItems());
    }
  }

  public OrderEntryBase(Activity activity, ValueChangeListener listener,
      OrderViewHost host) {
    activity2 = activity;
    host4 = host;
    // Hosts that do not implement OrderEntryCallbacks get Record.EMPTY.
    record = host instanceof OrderEntryCallbacks
        ? ((OrderEntryCallbacks)host).getRecord()
        : Record.EMPTY;
    this.listener = listener;
    // getDefaultEntryData is an overridable method called from the constructor. An override runs before
    // the subclass fields are initialised.
    ruleLookup = new BaseLogger(getDefaultEntryData().getLabel());
  }

  /**
   * Trims the text, keeps a single space as is and turns an empty value into "".
   */
  public static String trimValue(String text) {
    if(CoreUtils.isNotEmpty(text)) {
      if(!CoreUtils.stringsEqual(" ", text)) {
        text = text.trim();
      }
    } else {
      text = "";
    }
    return text;
  }

  /** The entered text as the fields compare it (see trimValue). */
  public static String normalizeText(String text) {
    return trimValue(text);
  }

  public final void attachBinder(OrderEntryView view, List items2) {
    // Runs inside the builder constructor, so overrides of onInit and populate see subclass fields
    // not yet initialised.
    viewBinder = view;
    view.initViews();
    viewBinder.applyPadding();
    onInit();
    populate(activity2, items2);
  }

  public OrderEntryView createViewBinder(OrderViewBuilder builder) {
    return new OrderEntryView(this, builder);
  }

  public boolean shouldBeReadOnly() {
    return isReadOnly();
  }

  public CodeLabel getDefaultEntryData() {
    return BaseOrderEntryDataHolder.DEFAULT_CODE_LABEL;
  }

  public int getEmptyLabel() {
    return AndroidResources.getDimensionPixels(DimenRes.empty_label_width);
  }

  public void onInit() {
    //noop
  }

  public int getHintText() {
    return AndroidResources.getDimensionPixels(DimenRes.hint_text_width);
  }

  public void refreshView() {
    // Here visibility follows only editMode and forced; DropDownOrderEntry adds its own tests on
    // top.
    viewBinder.updateVisibility(editMode, forced);
  }

  /** The holder's visibility check (BaseOrderEntryDataHolder.checkVisibility): the view follows the field's modes. */
  public void checkVisibility() {
    refreshView();
  }

  public Record getHostRecord() {
    return record;
  }

  public String getTextOverride() {
    return null;
  }

  public void populate(Activity activity, List items) {
    viewBinder.populate(activity, items);
  }

  public void onRefresh() {
    //noop
  }

  public boolean isVisibleFlag() {
    return visibleFlag;
  }

  public View getButtonView() {
    return viewBinder.getMainView();
  }

  public void setEditMode(boolean inEditMode) {
    // Each mode change redraws through refreshView.
    editMode = inEditMode;
    refreshView();
  }

  public boolean isEditMode() {
    return editMode;
  }

  /** Whether the user may change the value; stored without redrawing (subclasses apply it to their own rows). */
  public void setEditable(boolean editable2) {
    editable = editable2;
  }

  public boolean isEditable() {
    return editable;
  }

  public View getContentView() {
    return viewBinder.getEditView();
  }

  public Dialog getDialog() {
    return getDialogController().currentDialog();
  }

  public void showDialog(Dialog d) {
    getDialogController().trackDialog(d);
  }

  public View getSecondaryView() {
    return viewBinder.getFocusView();
  }

  public boolean isTypeAllowed(OrderRulesType ruleType) {
    return false;
  }

  public BaseFieldController getDialogController() {
    return viewBinder.getPopup();
  }

  public boolean isValueValid() {
    // Uses the subclass's selected value, so the result depends on its isValueAllowed, which is
    // always true in this base.
    return isValueAllowed(getSelectedValue());
  }

  public abstract Object getSelectedValue();

  public Object getValue() {
    return pendingValue;
  }

  public Object getCurrentValue() {
    return currentValue;
  }

  /** The value last set on the field (setValue), before any change being reported now. */
  public Object getLastValue() {
    return currentValue;
  }

  public abstract Object parseValue(String maybeTypedValue);

  public abstract void applyToView(Object parsedEntryValue);

  public abstract String formatValue(Object currentValue);

  public String getFormattedValue() {
    Object currentValue2 = getSelectedValue();
    // Null when nothing is selected, not an empty string.
    return currentValue2 != null
        ? formatValue(currentValue2)
        : null;
  }

  /** The value as text, as the alert order panel sends it: the formatted selected value. */
  public String getValueString() {
    return getFormattedValue();
  }

  public void markSelected(boolean isSelected) {
    selected = isSelected;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setVisibleFlag(boolean visibleFlag2) {
    visibleFlag = visibleFlag2;
    // The binder's edit state follows the same flag.
    viewBinder.setEditEnabled(visibleFlag2);
  }

  public boolean isValueAllowed(Object value) {
    return true;
  }

  public abstract void applyValue(Object member);

  public void setDefault(Object value) {
    pendingValue = value;
  }

  public void setCurrentValue(Object value) {
    currentValue = value;
  }

  public ValueChangeListener getListener() {
    return listener;
  }

  public void reset() {
    //noop
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public String getSubtitle() {
    return null;
  }

  public void setForced(boolean isForced) {
    forced = isForced;
  }

  public int getMaxCount() {
    return Integer.MAX_VALUE;
  }

  public TextView getValueText() {
    return viewBinder.getListener();
  }

  public boolean checkRulesAllow(boolean baseValid) {
    // Example: field code 5, rules listing invalid fields {5, 7}. With baseValid true the result
    // is false at once; with baseValid false it is true. With no rules or increment rules, or with
    // 5 not listed, it is false.
    if(baseValid) return false;
    OrderRulesResponse response = getRules();
    OrderRules rules2 = response != null
        ? response.getPriceIncrementRules()
        : null;
    Set<Integer> badSet = rules2 != null
        ? rules2.getInvalidFields()
        : null;
    return badSet != null && badSet.contains(getDefaultEntryData().getCode());
  }

  public void setListener(ValueChangeListener listener2) {
    listener = listener2;
  }

  public void setActive(boolean isActive) {
    active = isActive;
  }

  public boolean isActive() {
    return active;
  }

  public void setSecondary(boolean isSecondary) {
    secondary = isSecondary;
  }

  public boolean isSecondary() {
    return secondary;
  }

  public int getMinCount() {
    return Integer.MAX_VALUE;
  }

  public boolean isEnabled() {
    return true;
  }

  public boolean isActiveSelected() {
    return isActive() && isSelected();
  }

  public boolean isValidSelection() {
    // True only when the selected value is not allowed and the rules list this field's code as
    // invalid.
    return checkRulesAllow(isValueAllowed(getSelectedValue()));
  }

  public void setLocked(boolean isLocked) {
    locked = isLocked;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isActiveFor(OrderRulesType ruleType) {
    return active;
  }

  public void refresh() {
    viewBinder.refresh();
  }

  public OrderRulesResponse getRules() {
    return rules;
  }

  public void setRules(OrderRulesResponse rules2) {
    rules = rules2;
  }

  public void setName(String name) {
    text = name;
  }

  public String getKey() {
    return text;
  }

  public void notifyUserEdit() {
    viewBinder.requestFocusOnView();
  }

  public OrderEntryView.LabelWrapper getDropDownSetup() {
    return viewBinder.getButtonView();
  }

  public void setReadOnly(boolean readOnly2) {
    readOnly = readOnly2;
    // The binder's root visibility gets the same flag that readOnly stores.
    viewBinder.setRootVisible(readOnly2);
  }

  public OrderViewHost host() {
    return host4;
  }

  public void updateVisibility() {
    setViewEnabled(isValueAllowed(getSelectedValue()));
  }

  public void updateDisplayText(Object value) {
    // Null is shown as an empty string.
    setDisplayString(value != null
        ? formatValue(value)
        : "");
  }

  public void setViewEnabled(boolean visible) {
    viewBinder.updateLabelStyle(visible);
  }

  /** A disabled field shows its label in the not-allowed style (subclasses also disable their buttons). */
  public void setDisabled(boolean disabled) {
    setViewEnabled(!disabled);
  }

  public void setDisplayString(String string) {
    viewBinder.setTitle(string);
  }

  public void updateAllViews(Object value) {
    // Text is set first, then the subclass's applyToView runs.
    updateDisplayText(value);
    applyToView(value);
  }

  public void setValue(Object parsedEntryValue) {
    // currentValue is stored before the views update, so applyToView and getCurrentValue already
    // see the new value.
    currentValue = parsedEntryValue;
    updateAllViews(parsedEntryValue);
  }

  public OrderEntryView getViewBinder() {
    return viewBinder;
  }

  /** The view binder under the name the editors use. */
  public OrderEntryView getBinder() {
    return viewBinder;
  }

  /**
   * Id of the field's row layout; the binder looks it up among the row's ancestors as the view
   * that takes focus. Integer.MAX_VALUE means none.
   */
  public int getLayoutResId() {
    return Integer.MAX_VALUE;
  }

  /** A field is ready once its view binder is attached. */
  public boolean isReady() {
    return viewBinder != null;
  }

  public interface ValueChangeListener {

    void onValueChange(Object e, Object newValue);

    /**
     * Ignores every change.
     */
    ValueChangeListener NONE = new ValueChangeListener() {
      @Override
      public void onValueChange(Object e, Object newValue) {
        //noop
      }
    };

    /** NONE under the names the date fields' callers use. */
    ValueChangeListener DEFAULT = NONE;
    ValueChangeListener EMPTY = NONE;
  }

  public interface ExtendedValueChangeListener extends ValueChangeListener {

    void onValueChangeDetailed(Object e, Object newValue, Object oldValue);
  }

  public static abstract class ToggleValueListener implements ValueChangeListener {

    /**
     * Only stores the flag; onValueChange implementations must check isEnabled themselves, since
     * nothing here skips calls.
     */
    public boolean enabled = true;

    public boolean isEnabled() {
      return enabled;
    }

    public void enable() {
      enabled = true;
    }

    public void disable() {
      enabled = false;
    }
  }
}
