/*
 * Drives a screen that creates or edits one alert condition and returns it as an activity result;
 * it handles price, percent, trade and time types. initialize reads the launch intent, either an
 * existing condition parcel or a type code and bind, and fills the spinners, text fields and date
 * picker from it. updateFieldVisibility then reveals only the views for that type, and it opens
 * the contract selector first when a price condition has no contract. The chosen contract comes
 * back through onResult into the host's subscription, which supplies the caption, the description
 * and the error label. hasChanges compares the form with the parcel, and buildResultIntent turns
 * the form into a new condition plus the bind and index it arrived with.
 */
package app.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alerts.AlertInfo;
import alerts.ConditionType;
import alerts.DirectionOption;
import alerts.PriceTypeOption;

import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import app.contract2.SecType;
import app.shared.activity.orders.OrderEntryBase;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.RequestCodes;
import app.shared.util.SelectContractIntents;
import app.strings.UiStrings;

import control.Price;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import utils.DateFormats;

import java.text.ParseException;
import java.util.Calendar;

public class ConditionEditor {
    /**
     * updateFieldVisibility makes one of these id sets visible according to the condition type.
     * One id appears in both the price set and the percent set.
     */
    public static final int[] priceViewIds = new int[]{ViewIds.I7, ViewIds.ie, ViewIds.uf, ViewIds.Gh};
    public static final int[] conditionViewIds = new int[]{ViewIds.Hn, ViewIds.M9, ViewIds.En};
    public static final int[] percentViewIds = new int[]{ViewIds.uf, ViewIds.Ag};
    public static final int[] dateViewIds = new int[]{ViewIds.Dl};
    /**
     * The order of this array sets the spinner positions: position 0 is ">=" and position 1 is
     * "<=", which initialize picks for a new percent condition.
     */
    public static final String[] operators = new String[]{">=", "<="};
    public final ConditionHost host;
    /**
     * Taken from the host in initialize. Its caption stays null until a contract is chosen, and
     * that null both triggers the selector and lets onResult close the editor.
     */
    public PriceRuleController subscription;
    public DateTimeEditor datePicker;
    public EditText firstEdit;
    public EditText secondEdit;
    public ConditionHolder conditionParcel;
    public ConditionType conditionType;
    /**
     * When true, the price-type and operator spinners and the contract view are disabled, so only
     * the values can change.
     */
    public boolean editMode;
    public String conditionBind;
    /**
     * Set to -1 when the intent has no index, and returned unchanged in the result.
     */
    public int conditionIndex;

    public ConditionEditor(ConditionHost host) {
        this.host = host;
    }

    // "*" in a stored value shows as an empty field
    public static String fromWildcard(String value) {
        // Trims first, so " * " also shows as empty and " AB " shows as "AB". The value must not
        // be null.
        String trimmed = value.trim();
        return trimmed.equals("*") ? "" : trimmed;
    }

    // An empty field is stored as "*"
    public static String toWildcard(String value) {
        String trimmed = value.trim();
        // For example, "  " becomes "*" and " x " becomes "x".
        return trimmed.equals("") ? "*" : trimmed;
    }

    public final boolean isPriceValid() {
        Price p = host.getSelectedPrice();
        // Only price conditions are checked; they need a selected price that is not zero. On
        // failure an error text goes to the subscription label and buildResultIntent returns null.
        boolean valid = conditionType != ConditionType.PRICE || (p != null && p.getValue() != 0.0D);
        if (!valid) {
            subscription.setLabel(AndroidResources.getString(StringIds2.Vd));
        }

        return valid;
    }

    public final void openContractSelector() {
        // Skipped while the activity is finishing. The intent asks the selector to return here,
        // passes the BAG code as the security-type filter and uses single-selection mode.
        if (!getActivity().isFinishing()) {
            Intent intent = this.createLaunchIntent();
            intent.putExtra("sab.gt.form.selectcontract.returnToParent", true);
            intent.putExtra("sab.gt.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.getCode()});
            OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION.putIntoIntent(intent);
            this.startForResult(intent, RequestCodes.SELECT_CONTRACT);
        }

    }

    public void finishActivity() {
        this.getActivity().finish();
    }

    public void finishIfNoSubscription() {
        // Closes the editor only when no contract was ever chosen, so cancelling a change of
        // contract keeps the current one.
        if (subscription.getCaption() == null) {
            this.finishActivity();
        }

    }

    public static void onContractSelectorClick(ConditionEditor editor) {
        editor.openContractSelector();
    }

    public Intent createLaunchIntent() {
        return SelectContractIntents.newSelectContractIntent(this.getActivity());
    }

    public View findViewById(int id) {
        return this.host.findViewById(id);
    }

    public Activity getActivity() {
        return this.host.getActivity();
    }

    public void initialize(Bundle savedInstanceState) {
        this.subscription = this.host.getTheSubscription();
        Intent intent = this.getLaunchIntent();
        // A parcel means an existing condition is being edited. Its type and bind take the place
        // of the CONDITION_TYPE and LOGIC_BIND extras, which otherwise default to PRICE and null.
        this.conditionParcel = (ConditionHolder) intent.getParcelableExtra("CONDITION_PARCELABLE");
        this.conditionIndex = intent.getIntExtra("CONDITION_INDEX", -1);
        this.conditionType = ConditionType.fromCode(this.conditionParcel != null ? this.conditionParcel.getCondition().getType().intValue() : intent.getIntExtra("CONDITION_TYPE", ConditionType.PRICE.getCode()));
        this.conditionBind = this.conditionParcel != null ? this.conditionParcel.getCondition().getLogicBind() : intent.getStringExtra("LOGIC_BIND");
        this.editMode = intent.getBooleanExtra("EDIT_MODE", false);
        this.host.setCaption(this.conditionType.getCaption());
        AlertInfo.Condition condition;
        if (this.conditionType == ConditionType.PRICE && this.conditionParcel != null) {
            condition = this.conditionParcel.getCondition();
            // Stored price and percent values go into the subscription before the spinners are
            // built. A percent value must parse as an int, or parseInt throws.
            this.subscription.setRange(condition.getConidEx(), condition.getContractDescription(), condition.getValue());
        }

        if (this.conditionType == ConditionType.PERCENT && this.conditionParcel != null) {
            this.subscription.setPercent(Integer.parseInt(this.conditionParcel.getCondition().getValue()));
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, PriceTypeOption.options());
        spinnerAdapter.setDropDownViewResource(LayoutIds.c3);
        Spinner spinner = (Spinner) this.findViewById(ViewIds.Sj);
        spinner.setAdapter(spinnerAdapter);
        if (this.conditionType == ConditionType.PRICE) {
            if (this.conditionParcel != null) {
                // The stored trigger method is mapped to an option and located through the
                // adapter, so it only shows when it equals one of the listed options.
                spinner.setSelection(spinnerAdapter.getPosition(PriceTypeOption.fromCode(this.conditionParcel.getCondition().getTriggerMethod())));
            }
        }

        spinner.setEnabled(!this.editMode);
        // The spinner and adapter variables are reused for the operator spinner, and later for the
        // direction spinner.
        spinnerAdapter = new ArrayAdapter(this.getActivity(), LayoutIds.M2, operators);
        spinnerAdapter.setDropDownViewResource(LayoutIds.K2);
        spinner = (Spinner) this.findViewById(ViewIds.Tj);
        spinner.setAdapter(spinnerAdapter);
        AlertInfo.Condition condition1;
        if ((this.conditionType == ConditionType.PRICE || this.conditionType == ConditionType.PERCENT) && this.conditionParcel != null) {
            condition1 = this.conditionParcel.getCondition();
            spinner.setSelection(spinnerAdapter.getPosition(condition1.getOperator()));
        } else if (this.conditionType == ConditionType.PERCENT) {
            // A new percent condition defaults to "<=", while a new price condition keeps position
            // 0, ">=".
            spinner.setSelection(1);
        }

        spinner.setEnabled(!this.editMode);
        spinnerAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, DirectionOption.options());
        spinnerAdapter.setDropDownViewResource(LayoutIds.c3);
        spinner = (Spinner) this.findViewById(ViewIds.Wj);
        spinner.setAdapter(spinnerAdapter);
        this.firstEdit = (EditText) this.findViewById(ViewIds.o9);
        this.firstEdit.setHint(UiStrings.get(UiStrings.WILDCARD_HINT));
        this.secondEdit = (EditText) this.findViewById(ViewIds.j9);
        this.secondEdit.setHint(UiStrings.get(UiStrings.WILDCARD_HINT));
        String conidEx;
        if (this.conditionType == ConditionType.TRADE && this.conditionParcel != null) {
            condition = this.conditionParcel.getCondition();
            // The stored contract text has two parts split at its first "@". For example, "*@XYZ"
            // leaves the first field empty and puts "XYZ" in the second.
            spinner.setSelection(spinnerAdapter.getPosition(DirectionOption.fromCode(condition.getValue())));
            conidEx = condition.getConidEx();
            int separator = conidEx.indexOf("@");
            this.firstEdit.setText(fromWildcard(conidEx.substring(0, separator)));
            this.secondEdit.setText(fromWildcard(conidEx.substring(separator + 1)));
        }

        // The picker is created for every type, because saveState and getDateText use it whatever
        // the type is.
        this.datePicker = new DateTimeEditor(this.getActivity(), this.findViewById(ViewIds.Dl), ViewIds.h5, ViewIds.s5, Integer.MAX_VALUE, OrderEntryBase.ValueChangeListener.DEFAULT) {
        };
        if (this.conditionType == ConditionType.TIME) {
            // Saved state takes precedence over the parcel, so a recreated screen keeps the user's
            // edit. A saved string that fails to parse leaves the picker as it was.
            if (savedInstanceState != null) {
                conidEx = savedInstanceState.getString("conditionDateTime");
                if (conidEx != null) {
                    Calendar cal = Calendar.getInstance();

                    try {
                        cal.setTime(DateFormats.parseDate(conidEx));
                        this.datePicker.applyCalendar(cal);
                    } catch (ParseException ignored) {
                    }
                }
            } else if (this.conditionParcel != null) {
                condition1 = this.conditionParcel.getCondition();
                Calendar cal = DateTimeEditor.parseCalendar(condition1.getValue());
                this.datePicker.applyCalendar(cal);
            } else {
                Calendar cal = Calendar.getInstance();
                // A new time condition starts at the same clock time one day later; for example,
                // 10:30 today gives 10:30 tomorrow.
                cal.add(Calendar.DATE, 1);
                this.datePicker.applyCalendar(cal);
            }
        }

    }

    public boolean hasChanges() {
        // With no parcel the condition is new and always counts as changed. A parcel whose type
        // matches none of the four branches also counts as changed.
        boolean changed = true;
        if (this.conditionParcel != null) {
            AlertInfo.Condition condition = this.conditionParcel.getCondition();
            int type = condition.getType();
            if (type == ConditionType.PRICE.getCode()) {
                Price selectedPrice = this.host.getSelectedPrice();
                // A difference in the contract caption, trigger method, operator or price string
                // marks a change. A missing price is compared as null.
                changed = !CoreUtils.stringsEqual(condition.getConidEx(), this.subscription.getCaption()) || !CoreUtils.objectsEqual(condition.getTriggerMethod(), this.getSelectedOption().getCode()) || !CoreUtils.stringsEqual(condition.getOperator(), this.getSelectedOperator()) || !CoreUtils.stringsEqual(condition.getValue(), selectedPrice == null ? null : selectedPrice.toString());
            } else if (type == ConditionType.TRADE.getCode()) {
                // readPairText rebuilds the stored form, so an empty field is compared as "*".
                changed = !CoreUtils.stringsEqual(condition.getConidEx(), this.readPairText()) || !CoreUtils.stringsEqual(condition.getValue(), this.getSelectedDirection().getCode());
            } else if (type == ConditionType.PERCENT.getCode()) {
                // The percent is compared as its decimal string, for example 5 as "5".
                changed = !CoreUtils.stringsEqual(condition.getOperator(), this.getSelectedOperator()) || !CoreUtils.stringsEqual(condition.getValue(), String.valueOf(this.host.getSelectedPercent()));
            } else if (type == ConditionType.TIME.getCode()) {
                changed = !CoreUtils.stringsEqual(condition.getValue(), this.getDateText());
            }
        }

        return changed;
    }

    public final ConditionHolder buildCondition() {
        // Always builds a fresh condition with bind "n" and the default trigger method; the real
        // bind goes into the result intent separately. Price conditions replace the trigger method
        // with the spinner's choice, and time conditions always use ">=". A price condition with
        // no selected price would throw here, which buildResultIntent avoids by calling
        // isPriceValid first.
        AlertInfo.Condition cond = new AlertInfo.Condition();
        cond.setType(this.conditionType.getCode());
        cond.setTriggerMethod(PriceTypeOption.DEFAULT.getCode());
        cond.setLogicBind("n");
        if (this.conditionType == ConditionType.PERCENT) {
            cond.setOperator(this.getSelectedOperator());
            cond.setValue(String.valueOf(this.host.getSelectedPercent()));
        } else if (this.conditionType == ConditionType.PRICE) {
            cond.setConidEx(this.subscription.getCaption());
            cond.setContractDescription(this.subscription.getDescription());
            cond.setOperator(this.getSelectedOperator());
            cond.setTriggerMethod(this.getSelectedOption().getCode());
            cond.setValue(this.host.getSelectedPrice().toString());
        } else if (this.conditionType == ConditionType.TRADE) {
            cond.setConidEx(this.readPairText());
            cond.setValue(this.getSelectedDirection().getCode());
        } else if (this.conditionType == ConditionType.TIME) {
            cond.setOperator(">=");
            cond.setValue(this.getDateText());
        }

        return new ConditionHolder(cond);
    }

    public Intent buildResultIntent() {
        Intent intent = null;
        // Returns null when price validation fails.
        if (this.isPriceValid()) {
            intent = new Intent();
            intent.putExtra("sab.gt.activity.alerts.Condition", this.buildCondition());
            intent.putExtra("sab.gt.activity.alerts.ConditionBind", this.conditionBind);
            intent.putExtra("sab.gt.activity.alerts.ConditionIndex", this.conditionIndex);
        }

        return intent;
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode == RequestCodes.SELECT_CONTRACT) {
            // A cancel or an empty result
            // closes the editor only if no contract was ever chosen. Code 10 always closes it.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ContractSelectedParcelable selectedParcelable = null;
                if (data.getExtras() != null) {
                    selectedParcelable = ContractSelectedParcelable.fromIntent(data);
                }

                if (selectedParcelable != null) {
                    // A parcel read from the result replaces the subscription's contract. A result
                    // with no parcel is treated like a cancel.
                    subscription.applyRule(selectedParcelable);
                } else {
                    this.finishIfNoSubscription();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                this.finishIfNoSubscription();
            } else if (resultCode == 10) {
                this.finishActivity();
            }
        }

    }

    public PriceTypeOption getSelectedOption() {
        return (PriceTypeOption) ((Spinner) this.findViewById(ViewIds.Sj)).getSelectedItem();
    }

    public DirectionOption getSelectedDirection() {
        return (DirectionOption) ((Spinner) this.findViewById(ViewIds.Wj)).getSelectedItem();
    }

    public String readPairText() {
        // For example, the fields "" and "XYZ" give "*@XYZ", the same form that initialize splits
        // at "@".
        return toWildcard(this.firstEdit.getText().toString()) + "@" + toWildcard(this.secondEdit.getText().toString());
    }

    public String getSelectedOperator() {
        return (String) ((Spinner) this.findViewById(ViewIds.Tj)).getSelectedItem();
    }

    public String getDateText() {
        return this.datePicker.getValueString();
    }

    public final Intent getLaunchIntent() {
        return this.host.getIntent();
    }

    public void updateFieldVisibility() {
        // Starts empty, so a type that matches no branch reveals nothing.
        int[] viewIds = new int[0];
        if (this.conditionType == ConditionType.PERCENT) {
            viewIds = percentViewIds;
        } else if (this.conditionType == ConditionType.PRICE) {
            if (this.subscription.getCaption() == null) {
                // With no contract yet, the selector opens instead and no price views are
                // revealed. onResult then fills the subscription.
                this.openContractSelector();
            } else {
                viewIds = priceViewIds;
                TextView contractView = (TextView) this.findViewById(ViewIds.g5);
                contractView.setEnabled(!this.editMode);
                if (!this.editMode) {
                    // The click handler is attached only outside edit mode, so the contract cannot
                    // be changed while editing.
                    contractView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConditionEditor.onContractSelectorClick(ConditionEditor.this);
                        }
                    });
                }

                contractView.setText(subscription.getDescription());
            }
        } else if (this.conditionType == ConditionType.TRADE) {
            viewIds = conditionViewIds;
        } else if (this.conditionType == ConditionType.TIME) {
            viewIds = dateViewIds;
        }

        for (final int viewId : viewIds) {
            // Views are only switched on here. Nothing in this method hides the views of other
            // types.
            this.findViewById(viewId).setVisibility(View.VISIBLE);
        }

    }

    public void refreshDatePicker() {
        this.datePicker.refresh();
    }

    public void saveState(Bundle outState) {
        String dateText = this.getDateText();
        // A null date is not saved, and initialize reads this key back only for time conditions.
        if (dateText != null) {
            outState.putString("conditionDateTime", dateText);
        }

    }

    public void startForResult(Intent intent, int requestCode) {
        this.getActivity().startActivityForResult(intent, requestCode);
    }
}
