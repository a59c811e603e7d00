/*
 * A size entry field that keeps its value as a Double. Null, zero and Double.MAX_VALUE are shown
 * as special labels placed in the editor's hint, with empty text. Text read from the editor falls
 * back to that hint, and parseValue maps the labels back to null and 0, so a value survives format
 * and parse unchanged. Values are rounded down to the increment taken from the order rules, and a
 * value above the data holder's max size is replaced by the current one before it is applied.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.compat.AndroidResources;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import orders.OrderType;

import res.ColorIds;
import res.StringIds2;
import res.ViewIds;

import app.shared.ui.component.PriceLadder;
import app.shared.util.BaseUIUtil;

import fix.tag.FieldTags;

import text.CoreUtils;

import app.wheel.BuySellDialog;
import app.wheel.DecimalEntryDialog;
import app.wheel.PickerDialogBase;
import app.wheel.WheelDialog;

public class NumericOrderEntryField extends DecimalEntryDialog {
  
  /**
   * Labels are resolved once, when the class loads.
   */
  public static final String NULL_LABEL = AndroidResources.getString(StringIds2.size_not_set);
  public static final String ZERO_LABEL = AndroidResources.getString(StringIds2.size_zero);

  public NumericOrderEntryField(OrderEntryDataHolder data, Activity parent, ArrayList listeners, View view, int id, OrderEntryBase.ValueChangeListener changeListener) {
    super(data.getOrderContext() != null ? data.getOrderContext().contentView() : null, data, parent, listeners, view, Integer.MAX_VALUE, id, ViewIds.numeric_entry_container, ViewIds.numeric_entry_label, ViewIds.numeric_entry_editor,ViewIds.numeric_entry_button, changeListener);
    this.getInputView().setHintTextColor(BaseUIUtil.getThemeColor(parent, ColorIds.entry_hint));
    // Zero minimum fraction digits make whole sizes show without a decimal part.
    getFormatter().setMinimumFractionDigits(0);
  }

  /** Label shown instead of a number for null, zero and Double.MAX_VALUE; null for other values. */
  public static String getSpecialLabel(Double val) {
    if (val == null){
      return NULL_LABEL;
    }
    if (val == 0) {
      return ZERO_LABEL;
    }
    // Double.MAX_VALUE is shown as a single space.
    if (val == Double.MAX_VALUE) {
      return " ";
    }
    return null;
  }
/********** Override of (mostly) Base Class methods here **********/

  @Override
  public int getFieldViewId() {
    return ViewIds.numeric_entry_value;
  }

  @Override
  public boolean isValueAllowed(Object value) {
    return isValidValue((Double) value);
  }

  @Override
  public String formatValue(Object value) {
    return formatValue2((Double)value);
  }

  /** The text the field shows (typed text, or the hint label of an empty editor). */
  public String getDisplayText() {
    return readInputText();
  }

  @Override
  public String readInputText() {
    final EditText editor = this.getInputView();
    final String editorString = editor.getText().toString();

    CharSequence hint = editor.getHint();

    // An editor that is empty after normalization but has a hint returns the hint, so the special
    // labels parse back to null or zero.
    if (CoreUtils.isEmpty(OrderEntryBase.normalizeText(editorString)) && hint != null && !CoreUtils.isEmpty(hint.toString())) {
      return hint.toString();
    }
    return super.readInputText();
  }

  @Override
  public boolean hasValue(Object value) {
    return isNullOrAcceptable((Double) value);
  }

  @Override
  public void applyValue(Object value) {
    Object size = ((OrderDisplayModel) value).getSize();
    // The model size may be a Double or a String; an empty or unparseable string becomes null.
    if (size instanceof Double) {
      setNumericValue((Double) size);
    } else {
      try {
        setNumericValue(CoreUtils.isNotEmpty((String) size) ? Double.valueOf(Double.parseDouble((String) size)) : null);
      } catch (NumberFormatException e) {
        setNumericValue(null);
      }
    }
  }

  @Override
  public void applyValueAndNotify(Object value){
    applyCheckedValue((Double)value);
  }

  public void applyCheckedValue(Double value){
    Double maxSize = getDataHolder().getMaxSize();
    Double newValue = value;
    // With max 500, a new 600 keeps the current value and a new 400 passes. Null and
    // Double.MAX_VALUE are never capped.
    if (  maxSize!=null && newValue !=null && newValue.doubleValue()!=Double.MAX_VALUE && !(maxSize.doubleValue()>=newValue.doubleValue())){  //keep the current value when the new one exceeds the maximum
      newValue = (Double) getCurrentValue();
    }
    super.applyValueAndNotify(newValue);
  }

  @Override
  public void configureInput(EditText input) {
    // Number-only input, so the keyboard offers no decimal point or sign.
    if (input != null) input.setInputType(InputType.TYPE_CLASS_NUMBER);
  }

  @Override
  public boolean isGrouped() {
    return true;
  }

  @Override
  public void refreshText() {
    refresh();
  }

  @Override
  public PickerDialogBase createDialog(Activity parent, Intent data, WheelDialog.ResultListener callBack, ViewGroup rootView, View focusRoot) {
    return new BuySellDialog(parent, data, callBack, rootView, this, focusRoot);
  }

  @Override
  public boolean clearValue() {
    setValue(null);
    // Returns false after clearing.
    return false;
  }

  /**
   * Special labels win; otherwise the integer part is shown, e.g. 150.7 gives "150". formatValue
   * reaches this Double overload, while formatValue2(Object) uses the formatter.
   */
  public String formatValue2(Double value) {
     String label = getSpecialLabel(value);

    if (label == null) {
      if (value != null) {
        label =  "" + value.intValue();
      } else {
        label = null;
      }
    }
    return label;
  }

  @Override
  public CodeLabel getDefaultEntryData() {
    return BaseOrderEntryDataHolder.SIZE_FIELD;
  }

  @Override
  public String formatValue2(Object value) {
    return formatDecimal((Double) value);
  }

  @Override
  public String formatDecimal(Double value) {
    String result = getSpecialLabel(value);
    if (result == null) {
      result = super.formatDecimal(value);
    }    
    return result;
    
  }
  
  @Override
  public Double getSelectedValue() {
    Double currentValue = (Double) getCurrentValue();
    // Goes through format and then parse, so the special values come back as themselves: 0 becomes
    // ZERO_LABEL and then 0 again.
    return parseValue(this.formatDecimal(currentValue));
  }
  
  @Override
  public int getMaxCount() {
    return FieldTags.SIZE.getId();
  }

  @Override
  public String getFormattedValue() {
    final Double bd = getSelectedValue();
    // Null or Double.MAX_VALUE shows NULL_LABEL.
    return bd != null && bd.doubleValue() != Double.MAX_VALUE ? super.getFormattedValue() : formatDecimal(null);
  }

  public boolean isNullOrAcceptable(Double value) {
    return value == null || isValidValue(value);
  }

  public void setNumericValue(Double value){

    // Fractional sizes are cut down to a multiple of the increment: increment 100 and value 250.5
    // give (int)2.505 = 2, which is 200.
    if(PriceLadder.isFractional(value)){
      Double valueStep = getIncrementValue();
      value = valueStep * (int)(value / valueStep);
    }

    super.setValue(value);
  }

  @Override
  public void setEditing(boolean editing) {
    // Leaving edit mode on zero commits NULL_LABEL, which parses to null. Entering edit mode on
    // null commits ZERO_LABEL, which is 0. A null value that is not being edited is left
    // untouched.
    Double currentValue = (Double) getCurrentValue();
    if (currentValue!=null) {
      if(currentValue.doubleValue()==0 && !editing) {
        onTextCommitted(NULL_LABEL);
      } else {
        super.setEditing(editing);
      }
    } else {
      if(editing)
        onTextCommitted(ZERO_LABEL);
    }
  }

  @Override
  public void onTextCommitted(String value){
    Double oldValue = (Double)getCurrentValue();
    if(CoreUtils.isEmpty(value)){
      // Empty committed text falls back to the hint, so a field showing only a label keeps that
      // label's value.
      CharSequence hint = getInputView().getHint();
      if(hint != null && !CoreUtils.isEmpty(hint.toString()))
        value = hint.toString();
    }
    Double newValue = parseValue(value);

    // Invalid input reverts to the old value, which still goes through the max-size check.
    if(!isValidValue(newValue))
      newValue = oldValue;

    applyCheckedValue(newValue);
  }

  @Override
  public void setValue(Object value) {
    setNumericValue((Double)value);
  }

  @Override
  public void reset() {
    OrderEntryDataHolder fieldData = getDataHolder();
    OrderType type = fieldData!=null?fieldData.getOrderType():null;
    // The field becomes read-only for a discretionary order type without bypass verification in
    // basic drop-down mode.
    boolean visible = type != null && type.isDiscretionary() && !(fieldData.allowsBypassVerification()) && fieldData.getDropDownMode().basic();
    setReadOnly(visible);
  }

  @Override
  public Double parseValue(String value) {
    String filteredValue = OrderEntryBase.normalizeText(value);
    // The raw value is tested for emptiness and the normalized text is compared with the trimmed
    // labels.
    if (CoreUtils.isEmpty(value) || CoreUtils.stringsEqual(filteredValue, NULL_LABEL.trim())){
      return null;
    }else if (CoreUtils.stringsEqual(filteredValue, ZERO_LABEL.trim())){
      return new Double(0);
    }else {
      return super.parseValue(filteredValue);
    }
  }

  @Override
  public boolean isValidValue(Double value){
    return value == null || super.isValidValue(value);
  }

  @Override
  public PriceLadder buildNumberModel(Double value) {
    Double sizeIncrement = getIncrementValue();
    // The step is the increment rounded, but at least 1, so an increment of 0.4 gives a step of 1.
    // The position is value divided by increment, so 300 with an increment of 100 is 3.
    double step = Math.max(Math.round(sizeIncrement), 1);
    
    double count = value != null && isValidValue(value) ? Math.round(value / sizeIncrement) : 0;
    Double maxSize = getDataHolder().getMaxSize();
    return getNumberModel().setLastPrice(count).setStep(step).setMinValue(step).setMaxValue(Math.round(maxSize != null ? maxSize : Double.MAX_VALUE));
  }

  @Override
  public void setRules(OrderRulesResponse response){
    super.setRules(response);
    Integer sizeIncrement = response != null ? response.getSizeIncrement() : null;
    Double sizeIncrementValue = sizeIncrement != null ? sizeIncrement.doubleValue() : null;
    // Without rules or a size increment, the increment defaults to 100.
    setIncrementValue(sizeIncrementValue != null ? sizeIncrementValue : 100);
  }

  @Override
  public void setDisplayText(String value){
    // Special labels go into the hint with empty text, matching how readInputText and
    // onTextCommitted read them back.
    if(CoreUtils.stringsEqual(value, NULL_LABEL) || CoreUtils.stringsEqual(value, ZERO_LABEL)  || CoreUtils.stringsEqual(value, " ")){
      TextView field = getInputView();
      field.setText(null);
      field.setHint(value);
      refresh();
    }else{
      super.setDisplayText(value);
    }
  }
}
