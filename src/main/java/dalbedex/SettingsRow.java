/*
 * Represents one selectable row of a settings section on top of LabeledValueItem's name, value and
 * flag. There are three kinds: a radio row with a fixed value, a flagged radio row whose value is
 * typed into an EditText and checked by an optional validator, and a checkbox row whose value is
 * "true" or "false". inflateView binds the row to its section and its views and must run before
 * updateView. Clicks, Enter and focus changes report back through the section's selectRow,
 * applySelection and resetRows.
 */
package dalbedex;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import sab.gt.app.R;
import app.shared.persistent.DalbeDexRowData;
import app.shared.persistent.LabeledValueItem;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

class SettingsRow extends LabeledValueItem {
  TextView valueText;
  ViewGroup container;

  private SettingsSection section;
  RadioButton radioButton;
  private CheckBox checkBox;
  EditText valueEditor;
  private ValueValidator validator;
  private int inputType;
  private View invalidIndicator;
  private View focusRequester;

  private boolean checkboxRow;
  /**
   * Drives the checked state of the radio button or checkbox in updateView.
   */
  private boolean selected;

  /**
   * The argument is inverted before use: true hides the indicator. updateView passes the value's
   * validity, so the indicator shows only for invalid values.
   */
  void setInvalidIndicatorVisible(boolean visible) {
    BaseUIUtil.setVisible(invalidIndicator, !visible);
  }


  /**
   * Static accessors used from the anonymous click listener in inflateView.
   */
  static CheckBox getCheckBox(SettingsRow row) {
    return row.checkBox;
  }

  static boolean isCheckboxRowOf(SettingsRow  row) {
    return row.checkboxRow;
  }

  static SettingsSection getSection(SettingsRow  row) {
    return row.section;
  }

  ViewGroup getContainer() {
    return container;
  }

  void setContainer(ViewGroup container) {
    this.container = container;
  }

  EditText getValueEditor() {
    return valueEditor;
  }

  View getFocusRequester() {
    return focusRequester;
  }

  void setFocusRequester(View focusRequester) {
    this.focusRequester = focusRequester;
  }

  interface ValueValidator {
    boolean validate(String value);
  }

  public SettingsRow(String name) {
    this(name, name);
  }

  /**
   * Uses the row data's id as the name and its translated text as the value.
   */
  public SettingsRow(DalbeDexRowData rowData) {
    this(rowData.id(), rowData.translatedValue());
  }

  public SettingsRow(String name, String value) {
    this(name, value, false, InputType.TYPE_CLASS_TEXT/* default to text*/, null, false);
  }

  /**
   * Stores the checkbox state as "true" or "false"; the row is not flagged, so it has no editor.
   */
  public SettingsRow(String name, boolean checkboxState) {
    this(name, String.valueOf(checkboxState), false, InputType.TYPE_CLASS_TEXT/* default to text*/, null, true);
  }

  /**
   * A flagged row is editable: its value appears in an EditText set to inputType. A null validator
   * accepts anything.
   */
  public SettingsRow(String name, String value, boolean isFlagged, int inputType, ValueValidator validator, boolean isCheckboxRow) {
    super(name, value, isFlagged);
    this.inputType = inputType;
    this.validator = validator;
    this.checkboxRow = isCheckboxRow;
  }

  View inflateView(Activity activity, SettingsSection section) {
    this.section = section;
    ViewGroup layout = (ViewGroup)activity.getLayoutInflater().inflate(getLayoutId(), null, false);
    setContainer(layout);
    // For flagged rows the value text and the value editor are the same view.
    valueText = (TextView)container.findViewById(isFlagged() ? R.id.valueEditor : R.id.value);
    setFocusRequester(layout.findViewById(R.id.hidden_focus_requester));
    // Checkbox rows get neither a radio button nor an invalid indicator; only radio rows look
    // those up.
    if (checkboxRow) {
      checkBox = (CheckBox)layout.findViewById(R.id.expiry_checkbox);
    }
    else {
      radioButton = (RadioButton)layout.findViewById(R.id.radioButton);
      invalidIndicator = container.findViewById(R.id.invalid_indicator);
    }
    if (isFlagged()) {
      valueEditor = (EditText)layout.findViewById(R.id.valueEditor);
      valueEditor.setInputType(this.inputType);
      BaseUIUtil.setOnEnterListener(valueEditor, new BaseUIUtil.OnEnterListener() {
        @Override
        public void onEnter(EditText editText) {
          // On Enter, selects this row with the typed text, then lets the section reset its rows.
          section.selectRow(SettingsRow.this, editText.getText().toString());
          section.resetRows();
        }
      }, R.id.valueEditor, layout.findViewById(R.id.hidden_focus_requester));
      valueEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          EditText editText = (EditText)v;
          String newValue = editText.getText().toString();
          if (hasFocus) {
            // Selects this row on focus only when the editor's text is not blank and the validator
            // accepts it; otherwise the row is only marked as applied, not selected.
            if (CoreUtils.isNotBlank(newValue) && isValueAccepted(newValue)) {
              section.selectRow(SettingsRow.this, newValue);
            }
            else {
              section.applySelection(SettingsRow.this, false);
            }
            // Posted so it runs after the current focus change has finished.
            new Handler().post(new Runnable() {
              @Override
              public void run() {
                final Editable text = editText.getText();
                if (text.length() > 0) {
                  // rewrite the first character in place, then select the whole text
                  text.replace(0, 1, text.subSequence(0, 1), 0, 1);
                  editText.selectAll();
                }
              }
            });
          }
          else {
            // On losing focus, the typed text becomes the row value even if invalid; the save
            // paths rely on this through clearFocus.
            setValue(newValue);
            BaseUIUtil.hideKeyboard(activity, editText.getWindowToken());
          }

        }
      });
      BaseUIUtil.linkEditorToRadioButton(valueEditor, radioButton);
    }
    else {
      layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Moves focus to this row's hidden requester, so a value editor that holds focus loses
          // it and stores its text.
          SettingsRow.this.getFocusRequester().requestFocus();
          if (isCheckboxRowOf(SettingsRow.this)) {
            // Toggles the checkbox and passes the new state as "true" or "false"; unlike radio
            // rows, it does not reset rows.
            boolean selected = !SettingsRow.getCheckBox(SettingsRow.this).isChecked();
            SettingsRow.getCheckBox(SettingsRow.this).setChecked(selected);
            section.selectRow(SettingsRow.this, String.valueOf(selected));
          }
          else {
            section.selectRow(SettingsRow.this, getValue());
            section.resetRows();
          }
        }
      });
    }

    // init display
    updateView();

    return layout;
  }

  boolean isCheckboxRow() {
    return checkboxRow;
  }

  public boolean isSelected() {
    return selected;
  }

  boolean isValidValue() {
    String contentToValidate = getValue();
    return isValueAccepted(contentToValidate);
  }

  public boolean isValueAccepted(String value) {
    // With no validator any value is accepted, null included.
    return validator == null || validator.validate(value);
  }

  int getLayoutId() {
    return isCheckboxRow() ? R.layout.chain_settings_checkbox_row : R.layout.chain_settings_row;
  }

  void setSelected(boolean selected) {
    this.selected = selected;
  }

  void updateView() {
    boolean isSelected = isSelected();
    if (isCheckboxRow()) {
      checkBox.setChecked(isSelected);
    }
    else {
      radioButton.setChecked(isSelected);
    }
    updateText();
    // An empty value counts as valid, so a blank custom row shows no indicator, while "0" in the
    // strikes custom row shows one.
    boolean validValue = CoreUtils.isEmpty(getValue()) || isValidValue();
    setInvalidIndicatorVisible(validValue);
  }

  /**
   * A flagged row shows its value in the editor. A checkbox row shows its name, and only when its
   * value is non-null. Other rows show their display label.
   */
  private void updateText() {
    if (isFlagged()) {
      if (getValue() != null) {
        valueText.setText(getValue());
      }
    }
    else {
      if (isCheckboxRow()) {
        if (getValue() != null) {
          valueText.setText(getName());
        }
      }
      else {
        valueText.setText(getDisplayLabel());
      }
    }

    valueText.setVisibility(View.VISIBLE);
  }

}
