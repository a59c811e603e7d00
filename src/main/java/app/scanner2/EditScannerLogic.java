/*
 * Drives a screen that creates or edits a scanner. It reads the launch extras, resolves the
 * scanner definition, builds a name view, an optional mode spinner and one input per group
 * exclusion, then returns the result through the host activity. initialize must run first, because
 * it sets the host, root view and fieldList that the other methods use. FieldList saves raw values
 * for instance state and normalised values for the result. For an existing scanner, a result built
 * right after loading is kept, and the back key and the confirm dialog compare against it before
 * asking, saving or cancelling.
 */
package app.scanner2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import app.compat.AndroidResources;
import app.rules.ContentItem;
import app.rules.KeyValue;
import app.rules.ModeKeyValue;
import app.rules.ProgramList;
import app.rules.RuleSetStore;
import app.rules.ScannerContent;
import app.rules.ScannerGroup;
import app.rules.ScannerUtils;
import app.shared.util.BaseUIUtil;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import text.CoreUtils;
import utils.MessageUtils;

public class EditScannerLogic {

    // ===== Inner class EditFilterState =====
    public static class EditFilterState implements Parcelable {
        /**
         * Holds the name text, the mode key and the per-field values that travel both in instance
         * state and in the result intent.
         */
        public final String enteredText;
        public final String selectedType;
        public final Bundle extras;

        /**
         * Extra key under which buildResultIntent stores the state in the result intent.
         */
        public static String parcelKey = "EDIT_FILTER_PARCELABLE";

        public EditFilterState(String enteredText, String selectedType, Bundle extras) {
            this.enteredText = enteredText;
            this.selectedType = selectedType;
            this.extras = extras;
        }

        public String getSelectedType() {
            return selectedType;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getEnteredText() {
            return enteredText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Two states are equal only when the class matches exactly and the name, the mode key
            // and the field bundle all compare equal.
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EditFilterState other = (EditFilterState) obj;
            return CoreUtils.stringsEqual(selectedType, other.selectedType)
                && CoreUtils.stringsEqual(enteredText, other.enteredText)
                && BaseUIUtil.bundlesEqual(extras, other.extras);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The write order must match the order the Parcel constructor reads in: text, then
            // type, then extras.
            parcel.writeString(enteredText);
            parcel.writeString(selectedType);
            parcel.writeBundle(extras);
        }

        public EditFilterState(Parcel parcel) {
            enteredText = parcel.readString();
            selectedType = parcel.readString();
            extras = parcel.readBundle();
        }

        /**
         * Parcelable needs this creator so the state can be rebuilt from a parcel; it reads
         * through the Parcel constructor.
         */
        public static final Parcelable.Creator<EditFilterState> CREATOR = new Parcelable.Creator<EditFilterState>() {
            @Override
            public EditFilterState createFromParcel(Parcel in) {
                return new EditFilterState(in);
            }

            @Override
            public EditFilterState[] newArray(int size) {
                return new EditFilterState[size];
            }
        };
    }

    // ===== Inner class FieldList =====
    public static class FieldList extends LinkedList<FieldHolder> {
        /**
         * Each ProgramList in the list becomes one holder, added to this list and to parent in the
         * same order, so the list order and the screen order match. The raw list must hold only
         * ProgramList items, or the cast fails.
         */
        public FieldList(List list, ViewGroup parent, LayoutInflater inflater) {
            Iterator fields = list.iterator();
            while (fields.hasNext()) {
                ProgramList programList = (ProgramList) fields.next();
                FieldHolder holder = createFieldHolder(programList, inflater);
                add(holder);
                parent.addView(holder.getContainer());
            }
        }

        public static FieldHolder createFieldHolder(ProgramList programList, LayoutInflater inflater) {
            // Entries that have a choice list get a spinner; every other entry gets a numeric text
            // field.
            if (programList.getEntries() != null) {
                return new SpinnerFieldHolder(programList, inflater);
            }
            return new FieldHolder(programList, inflater);
        }

        /**
         * Selects the first item whose key equals value. With no match, the current selection
         * stays as it was.
         */
        public static void selectByValue(Spinner spinner, String value) {
            int count;
            Adapter adapter = spinner.getAdapter();
            for (int i = 0; i < (count = adapter.getCount()); ++i) {
                KeyValue kv = (KeyValue) adapter.getItem(i);
                if (CoreUtils.stringsEqual(kv.getKey(), value)) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        /**
         * For each item the value is checked before the key, and the first item matching either
         * one is selected. With no match, the selection stays.
         */
        public static void selectByValueOrName(Spinner spinner, String value) {
            int count;
            Adapter adapter = spinner.getAdapter();
            for (int i = 0; i < (count = adapter.getCount()); ++i) {
                KeyValue kv = (KeyValue) adapter.getItem(i);
                if (CoreUtils.stringsEqual(kv.getValue(), value)
                    || CoreUtils.stringsEqual(kv.getKey(), value)) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }

        /**
         * Sets each field from the bundle under its entry key, using setValue. Fields with no
         * saved string keep their current value. The bundle must not be null.
         */
        public void restoreValues(Bundle savedState) {
            Iterator it = iterator();
            while (it.hasNext()) {
                FieldHolder holder = (FieldHolder) it.next();
                String value = savedState.getString(holder.getEntry().getKey());
                if (value != null) {
                    holder.setValue(value);
                }
            }
        }

        /**
         * Copies the stored filters into a bundle by key, so a repeated key keeps its last value.
         * Fields then take their value through setSavedValue, which lets spinners match by value
         * or by key. Fields without a stored filter keep their default.
         */
        public void loadValues(ContentItem contentItem) {
            List filters = contentItem.getContent().getFilters();
            Bundle temp = new Bundle(filters.size());
            Iterator it = filters.iterator();
            while (it.hasNext()) {
                KeyValue kv = (KeyValue) it.next();
                temp.putString(kv.getKey(), kv.getValue());
            }
            Iterator it2 = iterator();
            while (it2.hasNext()) {
                FieldHolder holder = (FieldHolder) it2.next();
                String value = temp.getString(holder.getEntry().getKey());
                if (value != null) {
                    holder.setSavedValue(value);
                }
            }
        }

        /**
         * Gathers raw values only from the fields that canAccept allows for the mode: spinner
         * fields give their selected key through getValueToSave, and text fields give the typed
         * text. restoreValues later reads these back with setValue.
         */
        public Bundle collectValues(ModeKeyValue modeFilter) {
            Bundle result = new Bundle();
            Iterator it = iterator();
            while (it.hasNext()) {
                FieldHolder holder = (FieldHolder) it.next();
                if (EditScannerLogic.getScannerStore().canAccept(modeFilter, holder.getEntry())) {
                    ProgramList entry = holder.getEntry();
                    String value = entry.getEntries() != null
                        ? holder.getValueToSave()
                        : holder.readText();
                    result.putString(entry.getKey(), value);
                }
            }
            return result;
        }

        /**
         * Gathers normalised values through getSavedValue for the fields the mode allows. A
         * spinner left at its default index therefore contributes an empty string. The result
         * intent and the unsaved-changes snapshot are both built from this.
         */
        public Bundle collectVisibleValues(ModeKeyValue modeFilter) {
            Bundle result = new Bundle();
            Iterator it = iterator();
            while (it.hasNext()) {
                FieldHolder holder = (FieldHolder) it.next();
                ProgramList entry = holder.getEntry();
                if (EditScannerLogic.getScannerStore().canAccept(modeFilter, entry)) {
                    String value = holder.getSavedValue();
                    result.putString(entry.getKey(), value);
                }
            }
            return result;
        }

        /**
         * selected must be a ModeKeyValue or null, because it is cast before each field updates
         * its visibility.
         */
        public void applySelection(Object selected) {
            Iterator it = iterator();
            while (it.hasNext()) {
                FieldHolder holder = (FieldHolder) it.next();
                holder.updateVisibility((ModeKeyValue) selected);
            }
        }
    }

    /**
     * Wraps one ProgramList entry with an inflated container and its input view. The base form is
     * a numeric text field, and SpinnerFieldHolder overrides the hooks for choice lists.
     */
    public static class FieldHolder {
        public final ProgramList entry;
        public final View container;
        public final View inputView;

        /**
         * Computed once when the class loads, with a leading space so the suffix reads as a
         * separate word after the label.
         */
        public static final String capitalizationSuffix = " "
            + AndroidResources.getString(StringIds2.capitalizationSuffix);

        public FieldHolder(ProgramList entry, LayoutInflater inflater) {
            // entry is assigned before the overridable inflateLayout and createInputField run,
            // because the spinner overrides call getEntry() during construction.
            this.entry = entry;
            container = inflateLayout(inflater);
            String label = entry.toString();
            // The match ignores case, so a label such as "Market Capitalization" gains the suffix.
            if (label.toLowerCase().indexOf("capitalization") > -1) {
                label = label + capitalizationSuffix;
            }
            inputView = createInputField(container, label);
        }

        /**
         * Text fields handle restored and loaded values the same way; only the spinner subclass
         * tells the two apart.
         */
        public void setValue(String value) {
            ((TextView) getInputView()).setText(value);
        }

        public void setSavedValue(String value) {
            ((TextView) getInputView()).setText(value);
        }

        public View getContainer() {
            return container;
        }

        public View getInputView() {
            return inputView;
        }

        public ProgramList getEntry() {
            return entry;
        }

        /**
         * For text fields, the value to save, the read text and the saved value are all the typed
         * text.
         */
        public String getValueToSave() {
            return readText();
        }

        public String readText() {
            return ((TextView) getInputView()).getText().toString();
        }

        public String getSavedValue() {
            return readText();
        }

        public View inflateLayout(LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.textField, null);
        }

        public View createInputField(View container, String labelText) {
            TextInputLayout layout = (TextInputLayout) container.findViewById(ViewIds.inputLayout);
            // Sets a decimal numeric keyboard and a Done action. The EditText returned below
            // becomes inputView.
            layout.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            layout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            layout.setHint(labelText);
            return layout.getEditText();
        }

        public void updateVisibility(ModeKeyValue modeFilter) {
            // Calls ScannerHelper directly, which is the same store getScannerStore returns, so
            // what is visible matches what collectValues includes.
            boolean visible = ScannerHelper.getInstance().canAccept(modeFilter, entry);
            // GONE also removes the field from the layout space, not just from view.
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Presents the entry's choices as KeyValue items in a spinner, overriding how values are set,
     * read and saved.
     */
    public static class SpinnerFieldHolder extends FieldHolder {

        public SpinnerFieldHolder(ProgramList entry, LayoutInflater inflater) {
            super(entry, inflater);
        }

        @Override
        public void setValue(String value) {
            Spinner spinner = (Spinner) getInputView();
            FieldList.selectByValue(spinner, value);
        }

        @Override
        public void setSavedValue(String value) {
            Spinner spinner = (Spinner) getInputView();
            FieldList.selectByValueOrName(spinner, value);
        }

        @Override
        public String getValueToSave() {
            return EditScannerLogic.getSelectedValue((Spinner) getInputView());
        }

        @Override
        public String readText() {
            // Returns the displayed value, not the key.
            KeyValue kv = (KeyValue) ((Spinner) getInputView()).getSelectedItem();
            return kv.getValue();
        }

        @Override
        public String getSavedValue() {
            Spinner spinner = (Spinner) getInputView();
            // A spinner at its default index reports an empty string: with default index 0 and
            // item 0 selected, the result is "". Any other selection gives its key, or its value
            // when the key is empty.
            if (spinner.getSelectedItemPosition() == getEntry().getDefaultIndex()) {
                return "";
            }
            KeyValue selected = (KeyValue) spinner.getSelectedItem();
            return CoreUtils.isEmpty(selected.getKey())
                ? selected.getValue()
                : selected.getKey();
        }

        @Override
        public View inflateLayout(LayoutInflater inflater) {
            return inflater.inflate(LayoutIds.spinnerField, null);
        }

        @Override
        public View createInputField(View container, String labelText) {
            // The adapter is built over the entry's choices and starts at the entry's default
            // index, which getSavedValue later treats as unset.
            Spinner spinner = (Spinner) container.findViewById(ViewIds.spinner);
            ArrayAdapter adapter = new ArrayAdapter(container.getContext(),
                LayoutIds.spinnerItem, getEntry().getEntries());
            adapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
            spinner.setAdapter(adapter);
            spinner.setSelection(getEntry().getDefaultIndex());
            // Spinner fields show their label in a separate TextView instead of as a hint.
            TextView label = (TextView) container.findViewById(ViewIds.label);
            label.setText(labelText);
            return spinner;
        }
    }

    // ===== Fields =====
    public EditText editText;
    /**
     * Only one of editText and textView is set for the name: editText for new scanners, textView
     * for existing ones.
     */
    public TextView textView;
    /**
     * The mode spinner stays null when the group has no filters; the methods here check for that
     * before using it.
     */
    public Spinner spinner;
    public FieldList fieldList;
    public EditHost host;
    /**
     * Snapshot of the result built right after loading an existing scanner. It stays null for new
     * scanners, and hasUnsavedChanges never reads it for them.
     */
    public Intent initialIntent;
    public View rootView;
    /**
     * Read from the NEW_SCANNER extra; it decides the caption, the name view, the name validation
     * and the trimming.
     */
    public boolean isNew = false;
    /**
     * The resolved definition that pairs content with its group; initialize sets it.
     */
    public ContentItem scannerDef;

    /**
     * Bound to the save button of the confirm dialog.
     */
    public final Runnable okAction = new Runnable() {
        @Override
        public void run() {
            EditScannerLogic.this.confirmSave();
        }
    };

    /**
     * Bound to the discard button of the confirm dialog.
     */
    public final Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            EditScannerLogic.this.cancelEdit();
        }
    };

    /**
     * Parses the JSON with the fixed name NameForTest and asks the store for a match. A null
     * string, null store entries, a null parse result, an exception or no match all give false,
     * and exceptions are logged.
     */
    public static boolean isExistingScanner(final String scannerInstListStr) {
        final boolean exists;
        if (scannerInstListStr == null) {
            exists = false;
        } else {
            List entries;
            if ((entries = EditScannerLogic.getScannerStore().getEntries()) == null) {
                exists = false;
            } else {
                try {
                    ScannerContent content = ScannerContent.fromJson(
                        "NameForTest", new JSONObject(scannerInstListStr));
                    if (content != null) {
                        return EditScannerLogic.getScannerStore()
                            .matchItem(content) != null;
                    }
                    exists = false;
                } catch (Exception e) {
                    MessageUtils.logErrorWithCause(
                        "EditFiltersActLogic.canEditScanner", e);
                    return false;
                }
            }
        }
        return exists;
    }

    /**
     * Returns the key of the selected KeyValue. The spinner must have a selection, because a null
     * item would throw here.
     */
    public static String getSelectedValue(Spinner spinner) {
        return ((KeyValue) spinner.getSelectedItem()).getKey();
    }

    /**
     * Every store call in this class that goes through here reaches the ScannerHelper singleton.
     */
    public static RuleSetStore getScannerStore() {
        return ScannerHelper.getInstance();
    }

    // ===== Name text helpers =====
    public void setNameText(String text) {
        // Uses editText when initialize chose the editable layout, and the read-only text view
        // otherwise.
        if (editText != null) {
            editText.setText(text);
        } else {
            textView.setText(text);
        }
    }

    public void updateCaption() {
        // Must run after isNew is read, as initialize does.
        int captionId = isNew ? StringIds2.newScannerTitle : StringIds2.editScannerTitle;
        host.setWindowCaption(captionId);
    }

    public Dialog createDialog(int dialogId) {
        // The ids come from showDialogCode calls: 33 means an empty name, 23 a duplicate name and
        // 22 unsaved changes. Any other id yields null.
        switch (dialogId) {
            case 23:
                return createInfoDialog(StringIds2.duplicateNameMessage);
            case 22:
                return createConfirmDialog();
            case 33:
                return createInfoDialog(StringIds2.emptyNameMessage);
            default:
                return null;
        }
    }

    public final void showDialogCode(int dialogId) {
        host.showDialog(dialogId);
    }

    public boolean validateName() {
        // Only new scanners are checked, because existing names are shown read-only. An empty or
        // whitespace-only name is rejected first, then a name already taken for the group's
        // instrument.
        String name = getEnteredName();
        if (isNew) {
            if (CoreUtils.isEmpty(name) || CoreUtils.isEmpty(name.trim())) {
                showDialogCode(33);
                return false;
            }
            // Both the raw and the trimmed form are checked, so "Alpha " is rejected when either
            // "Alpha " or "Alpha" already exists.
            if (getScannerStore().isDuplicate(name,
                    scannerDef.getGroup().getInstrumentId())
                || getScannerStore().isDuplicate(name.trim(),
                    scannerDef.getGroup().getInstrumentId())) {
                showDialogCode(23);
                return false;
            }
        }
        return true;
    }

    public final Dialog createInfoDialog(int messageId) {
        return BaseUIUtil.createMessageDialog(getHostActivity(), messageId, null);
    }

    public final Dialog createConfirmDialog() {
        // Save runs okAction, which validates and finishes with RESULT_OK. Discard runs
        // cancelAction, which finishes with RESULT_CANCELED.
        return BaseUIUtil.createDialogFull(
            getHostActivity(),
            AndroidResources.getString(StringIds2.unsavedChangesTitle),
            StringIds2.unsavedChangesMessage,
            StringIds2.saveAction,
            StringIds2.discardAction,
            okAction,
            cancelAction,
            null);
    }

    /**
     * Built from normalised values, so the same intent serves both as the returned result and as
     * the comparison snapshot. The mode key stays null when there is no spinner.
     */
    public Intent buildResultIntent() {
        ModeKeyValue modeFilter = null;
        String modeValue = null;
        if (spinner != null) {
            modeFilter = (ModeKeyValue) spinner.getSelectedItem();
            modeValue = modeFilter.getKey();
        }
        Bundle fields = fieldList.collectVisibleValues(modeFilter);
        String nameText = getEnteredName();
        if (isNew) {
            // New names are trimmed, so "  Alpha " comes back as "Alpha"; existing names pass
            // unchanged.
            nameText = nameText.trim();
        }
        EditFilterState state = new EditFilterState(nameText, modeValue, fields);
        ScannerContent content = scannerDef.getContent();
        Intent result = new Intent();
        result.putExtra(EditFilterState.parcelKey, state);
        result.putExtra("INSTRUMENT_CODE", content.getInstanceId());
        result.putExtra("SCANNER_TYPE_CODE", content.getType());
        return result;
    }

    public void cancelEdit() {
        // Cancels without data, unlike the lookup failure in initialize, which attaches an error
        // extra.
        setResultCode(Activity.RESULT_CANCELED);
        finishActivity();
    }

    public View findRootView(int viewId) {
        return rootView.findViewById(viewId);
    }

    public void finishActivity() {
        getHostActivity().finish();
    }

    public final Activity getHostActivity() {
        return host.getActivity();
    }

    public Bundle getResultExtras() {
        // Builds a fresh result on every call, so it always reflects the current screen.
        return buildResultIntent().getExtras();
    }

    public final Intent getLaunchIntent() {
        return host.getIntent();
    }

    /**
     * Reads from whichever name view initialize chose and returns the text untrimmed.
     */
    public final String getEnteredName() {
        return editText == null
            ? textView.getText().toString()
            : editText.getText().toString();
    }

    // ===== Init =====
    public void initialize(EditHost hostActivity, View contentView) {
        // host and rootView are set first because getLaunchIntent, updateCaption and findRootView
        // all read them.
        host = hostActivity;
        rootView = contentView;

        Intent launchIntent = getLaunchIntent();
        Bundle extras = launchIntent.getExtras();

        // A missing flag means an existing scanner is being edited.
        isNew = extras.getBoolean("NEW_SCANNER", false);
        updateCaption();

        String instrumentCode = extras.getString("INSTRUMENT_CODE");
        if (isNew) {
            // New scanner: the group is found by instrument code among the store's entries, and
            // fresh content of the requested type is created under it.
            int instrumentIndex = ScannerUtils.indexOfKey(
                ScannerHelper.getInstance().getEntries(), instrumentCode);
            ScannerGroup group = (ScannerGroup) ScannerHelper
                .getInstance().getEntries().get(instrumentIndex);
            String scannerType = extras.getString("SCANNER_TYPE_CODE");
            ScannerContent content = new ScannerContent(
                group.getInstrumentId());
            scannerDef = new ContentItem(content, group);
            scannerDef.getContent().setType(scannerType);
        } else {
            String name = extras.getString("SCANNER_NAME");
            String cloudJson = extras.getString("CCP_CLOUD_JSON_SCANNER");

            // Existing scanner given as JSON: a parse failure is logged and leaves content null,
            // which ends in the not-found path below.
            if (CoreUtils.isNotEmpty(cloudJson)) {
                ContentItem resolved = null;
                ScannerContent content = null;
                try {
                    content = ScannerContent.fromJson(
                        name, new JSONObject(cloudJson));
                } catch (Exception e) {
                    MessageUtils.logErrorWithCause(
                        "QuotesScannerModel.onScannerInstruments", e);
                }
                if (content != null) {
                    RuleSetStore helper = ScannerHelper.getInstance();
                    resolved = helper.matchItem(content);
                }
                scannerDef = resolved;
                // Without a match, the screen cancels with a SCANNER_ERROR message and returns
                // before any view is built.
                if (scannerDef == null) {
                    MessageUtils.logError(String.format(
                        "Failed to edit scanner %s since didn't find instrument for %s",
                        name, cloudJson));
                    Intent errorIntent = new Intent();
                    errorIntent.putExtra("SCANNER_ERROR",
                        AndroidResources.getString(
                            StringIds2.scannerEditFailed));
                    setResultWith(Activity.RESULT_CANCELED, errorIntent);
                    finishActivity();
                    return;
                }
            } else {
                // Otherwise the scanner is looked up by name and instrument code among the stored
                // items. An empty list skips the search and uses index -1.
                Object items = getScannerStore().getItems();
                int itemIndex;
                if (((List) items).size() > 0) {
                    itemIndex = ScannerUtils.indexOfItem(
                        (List) items, name, instrumentCode);
                } else {
                    itemIndex = -1;
                }
                // A missing item cancels without data and returns early.
                if (itemIndex < 0) {
                    MessageUtils.logError(
                        "Edit scanner not found! name=" + name
                            + " instrument=" + instrumentCode);
                    setResultCode(Activity.RESULT_CANCELED);
                    finishActivity();
                    return;
                }
                scannerDef = (ContentItem) ((List) items).get(itemIndex);
            }
        }

        // New scanners get a name from the helper; existing ones show their current name.
        String displayName = isNew
            ? ScannerHelper.getInstance().nameFor(scannerDef)
            : scannerDef.getContent().getName();
        View nameView = findRootView(ViewIds.nameInputLayout);
        // Existing scanners hide the editable layout and show a plain text view, so their name
        // cannot be changed.
        if (!isNew) {
            nameView.setVisibility(View.GONE);
            editText = null;
            textView = (TextView) findRootView(ViewIds.nameText);
            textView.setVisibility(View.VISIBLE);
        } else {
            TextInputLayout editLayout = (TextInputLayout) nameView;
            editText = editLayout.getEditText();
        }
        setNameText(displayName);

        ViewGroup parent = (ViewGroup) findRootView(ViewIds.fieldsContainer);
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // The mode spinner is added before the fields, so it sits above them in parent.
        if (scannerDef.getGroup().getFilters().size() > 0) {
            addSpinnerSection(scannerDef, parent, inflater);
        }

        List exclusions = scannerDef.getGroup().getExclusions();
        // One input is created for each exclusion entry of the group.
        fieldList = new FieldList(exclusions, parent, inflater);

        // Applies the initial mode, so only the fields it accepts are visible from the start.
        if (spinner != null) {
            fieldList.applySelection(spinner.getSelectedItem());
        }

        // Values must be loaded before the snapshot is taken, so an untouched screen compares
        // equal to initialIntent.
        if (!isNew) {
            fieldList.loadValues(scannerDef);
            initialIntent = buildResultIntent();
        }
    }

    public final void addSpinnerSection(ContentItem def, ViewGroup parent,
        LayoutInflater inflater) {
        // Reuses the spinner field layout and labels it with the mode label.
        View sectionView = inflater.inflate(LayoutIds.spinnerField, null);
        spinner = (Spinner) sectionView.findViewById(ViewIds.spinner);
        TextView label = BaseUIUtil.findTextView(sectionView, ViewIds.label);
        label.setText(StringIds2.modeLabel);
        final List filters = def.getGroup().getFilters();
        ArrayAdapter adapterObj = new ArrayAdapter(getHostActivity(),
            LayoutIds.spinnerItem, filters);
        adapterObj.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        spinner.setAdapter(adapterObj);
        // With one mode or none, the spinner is still shown but disabled.
        spinner.setEnabled(filters.size() > 1);
        // Preselects the mode whose key equals the content's exclude value. With no match, the
        // spinner keeps its default first item.
        int selectedIdx = ScannerUtils.indexOfKey(
            filters, def.getContent().getExclude());
        if (selectedIdx > -1) {
            spinner.setSelection(selectedIdx);
        }
        spinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view,
                    int position, long id) {
                    // Every change re-runs the visibility of each field against the newly chosen
                    // mode.
                    fieldList.applySelection(filters.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            });
        parent.addView(sectionView);
    }

    public final boolean hasUnsavedChanges() {
        // New scanners always count as changed, so the back key always offers the save dialog for
        // them.
        if (isNew) {
            return true;
        }
        // Compares the current result extras with the snapshot taken in initialize.
        return !BaseUIUtil.bundlesEqual(getResultExtras(),
            initialIntent.getExtras());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press is consumed only when the confirm dialog is
        // shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasUnsavedChanges()) {
            // 22 is the id that createDialog turns into the save or discard dialog.
            showDialogCode(22);
            return true;
        }
        return false;
    }

    public void restoreState(Bundle savedState) {
        // A null bundle restores nothing.
        if (savedState == null) {
            return;
        }
        // Reads the state that saveState wrote under the same key.
        EditFilterState editState = (EditFilterState) savedState
            .getParcelable("SAVED_DATA_KEY");
        setNameText(editState.getEnteredText());
        if (spinner != null) {
            // The mode is matched by key, which is what saveState stored.
            FieldList.selectByValue(spinner, editState.getSelectedType());
        }
        Bundle extras = editState.getExtras();
        // Values are applied with setValue, so spinners match by the keys collectValues stored.
        fieldList.restoreValues(extras);
    }

    // ===== Save/restore state =====
    public void saveState(Bundle savedState) {
        // Unlike buildResultIntent, this uses raw values and keeps the name untrimmed, so the
        // screen comes back exactly as it was left.
        String nameText = getEnteredName();
        ModeKeyValue modeFilter = null;
        String modeValue = null;
        if (spinner != null) {
            modeFilter = (ModeKeyValue) spinner.getSelectedItem();
        }
        // This check also covers a spinner that has no selection.
        if (modeFilter != null) {
            modeValue = modeFilter.getKey();
        }
        Bundle fields = fieldList.collectValues(modeFilter);
        EditFilterState state = new EditFilterState(nameText, modeValue, fields);
        savedState.putParcelable("SAVED_DATA_KEY", state);
    }

    // ===== Finish =====
    public void confirmSave() {
        // When validation fails, its dialog is shown and the screen stays open.
        if (validateName()) {
            // cancelEdit uses RESULT_CANCELED.
            setResultWith(Activity.RESULT_OK, buildResultIntent());
            finishActivity();
        }
    }

    public void setResultCode(int resultCode) {
        getHostActivity().setResult(resultCode);
    }

    public void setResultWith(int resultCode, Intent data) {
        getHostActivity().setResult(resultCode, data);
    }
}
