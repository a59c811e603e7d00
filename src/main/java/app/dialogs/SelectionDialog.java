/*
 * Shows a dialog of choice buttons for one storage key. Its checkbox both remembers the choice and
 * switches to a dense layout in which only buttons flagged "s" stay visible. setItems turns keys
 * into sorted, styled buttons; a click optionally saves the value, tells the selection listener
 * and dismisses. A stored choice is read from the user settings store for keys LinkTracker
 * recognises and from the app store otherwise, and a non-blank value is replaced by idList's first
 * entry when that differs. isComplete reports whether a remembered choice exists, which lets the
 * dialog be skipped.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.compat.AndroidResources;
import app.config.AppServices;
import control.AllowedFeatures;
import control.LinkTracker;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.MessageUtils;
import utils.StringHelper;

public class SelectionDialog extends ActivityDialogBase {
    public static final List<String> entries;
    public static final int defaultLayout;

    static {
        entries = new ArrayList<String>();
        // The one default button carries the "|s" flag, so it stays visible in the dense layout.
        entries.add(AndroidResources.getString(StringIds2.default_button) + "|s");
        defaultLayout = LayoutIds.button_message_dialog;
    }

    public final String key;
    public final List idList;
    public boolean allowDismiss = true;
    public final ViewGroup container;
    public StateListener stateListener;
    public SelectionListener selectionListener;
    public static final Comparator sortComparator;

    static {
        // Moves keys that contain a lowercase "s" anywhere after keys without one, so "Yes|s"
        // sorts after "No". Keys without it compare as 0, and because Collections.sort is stable
        // they keep their given order.
        sortComparator = new Comparator() {
            public int compareNames(String lhs, String rhs) {
                if (lhs.contains("s")) {
                    if (!MessageUtils.equalsIgnoreCaseSafe(lhs, rhs)) {
                        return 1;
                    }
                }

                if (rhs.contains("s")) {
                    if (!MessageUtils.equalsIgnoreCaseSafe(rhs, lhs)) {
                        return -1;
                    }
                }

                return 0;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((String) lhs, (String) rhs);
            }
        };
    }

    public SelectionDialog(final Activity activity, final int themeId, final String key,
                           final boolean withDismissOption, final boolean denseLayout) {
        this(activity, themeId, key, withDismissOption, denseLayout,
                defaultLayout, null, false);
    }

    public SelectionDialog(final Activity activity, final int themeId, final String key,
                           final boolean withDismissOption, final boolean denseLayout,
                           final int controlsLayoutId, final List idList,
                           final boolean autoStart) {
        super(activity, themeId, controlsLayoutId);
        this.key = key;
        this.idList = idList;
        checkBox.setOnCheckedChangeListener(checkedListener);
        if (!withDismissOption) {
            checkBox.setVisibility(View.GONE);
        }
        // Must be assigned before setChecked below, which fires checkedListener, and that listener
        // walks this container's children.
        container = (ViewGroup) findViewById(ViewIds.buttons_container);
        // The box starts checked for a dense layout; buttons added later by setItems read this
        // state for their initial visibility.
        checkBox.setChecked(denseLayout);
        setCancelable(false);

        // The pending action reports the current stored selection to the selection listener, if
        // one is set.
        final Runnable action = () -> notifySelection();
        setPendingAction(action);

        if (autoStart) {
            setupContent();
        }
    }

    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.onSelected(getSelection());
        }
    }

    public interface SelectionListener {
        void onSelected(String selection);
    }

    // key has the form "label" or "label|flags"; flag "s" keeps the button shown in dense layout
    public static void bindButton(String key, String value, Button view, boolean denseLayout) {
        // Example: "Retry|s" gives args ["Retry", "s"], so compact is true and the key becomes
        // "Retry"; plain "Retry" gives compact false.
        final String[] args = key.split("\\|");
        final boolean compact = (args.length > 1 ? args[1] : "")
                .contains("s");

        if (args.length > 1) {
            key = args[0];
        }

        view.setTag(ViewIds.tag_compact, compact);
        view.setVisibility(!denseLayout || compact ? View.VISIBLE
                : View.GONE);

        // This tag is what a click saves and reports: the given value, or else the key without its
        // flags.
        view.setTag(ViewIds.tag_value, value == null ? key : value);

        final String labelKey = UiStrings.get(key);
        // The text shown comes from this isNotBlank check on the looked-up label.
        String text = CoreUtils.isNotBlank(labelKey) ? labelKey : key;
        view.setText(text);
    }

    @Override
    public void onInit() {
    }

    /** The autoStart form: the dialog shows its default button (a copy: setItems sorts the list). */
    public void setupContent() {
        setItems(new ArrayList(entries), null, null, null);
    }

    /** Dismissed with "remember" checked: the stored choices are written out. */
    @Override
    public void onConfirm() {
        AppServices.getStore().saveMessages();
        final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.saveMessages();
        }
    }

    public void setItems(final List keys, final List labels, final Runnable action,
                         final SelectionListener listener) {
        // Replaces any earlier listener; null leaves both clicks and the pending action with no
        // one to report to.
        this.selectionListener = listener;
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canSelect()) {
                    return;
                }

                final String value = (String) v.getTag(ViewIds.tag_value);

                // The same checkbox that selects the dense layout decides whether the choice is
                // saved.
                final boolean save = checkBox.isChecked();
                if (save) {
                    saveSelection(value);

                    // The store is written out straight after saving so the choice is kept
                    // before the dialog closes.
                    AppServices.getStore().saveMessages();

                    final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
                    if (settings != null) {
                        settings.saveMessages();
                    }
                }

                if (getSelectionListener(SelectionDialog.this) != null) {
                    getSelectionListener(SelectionDialog.this).onSelected(value);
                }

                // Each click makes the caller's action the dismiss action, and the dialog closes
                // only while allowDismiss is true.
                SelectionDialog.this.dismissAction = action;
                if (isDismissible(SelectionDialog.this)) {
                    SelectionDialog.this.dismiss();
                }
            }
        };

        final boolean denseLayout = checkBox.isChecked();
        final LayoutInflater inflater = getLayoutInflater();
        final HashMap<String, String> values = new HashMap<String, String>();

        // Labels are mapped by key before sorting, because the sort reorders keys in place and
        // would break matching by index. labels must be at least as long as keys, and a repeated
        // key keeps the last label.
        for (int i = 0; i < keys.size(); i++) {
            values.put((String) keys.get(i), labels != null ? (String) labels
                    .get(i) : null);
        }

        // Sorts the caller's own list, not a copy.
        Collections.sort(keys, sortComparator);

        for (int index = 0; index < keys.size(); index++) {
            final String key = (String) keys.get(index);

            // The index passed is the sorted position, which decides the primary style in
            // impact-only mode.
            final Button button = createButton(inflater, keys, index);
            button.setOnClickListener(clickListener);
            bindButton(key, values.get(key), button, denseLayout);

            container.addView(button);
        }
    }

    public static boolean isDismissible(SelectionDialog selectionDialog) {
        return selectionDialog.allowDismiss;
    }

    /**
     * These static accessors let the anonymous listeners reach this dialog's fields.
     */
    public static ViewGroup getContainerOf(SelectionDialog selectionDialog) {
        return selectionDialog.container;
    }

    public static SelectionListener getSelectionListener(SelectionDialog selectionDialog) {
        return selectionDialog.selectionListener;
    }

    public boolean canSelect() {
        return true;
    }

    public void setAllowDismiss(boolean allowDismiss) {
        this.allowDismiss = allowDismiss;
    }

    public ViewGroup getButtonContainer() {
        return container;
    }

    /** The warning's detail could not be fetched: the extra line says the server failed. */
    public void showError() {
        setExtraText(AndroidResources.getString(StringIds2.KEY_ERR_SERVER_ERROR));
    }

    /** Shows the warning's fetched detail: its text in the extra line and its link, when it has one. */
    public void showResult(app.net.ServiceResponse result) {
        if (result == null) {
            return;
        }
        if (CoreUtils.isNotEmpty(result.text)) {
            setExtraText(result.text);
        }
        if (CoreUtils.isNotEmpty(result.link)) {
            String caption = CoreUtils.isNotEmpty(result.linkCaption) ? result.linkCaption : result.link;
            setLinkText(app.shared.util.BaseUIUtil.htmlToSpanned("<a href=\"" + result.link + "\">" + caption + "</a>"), false);
        }
    }

    public String getSelection() {
        return resolveSelection(key);
    }

    public String resolveSelection(String key1) {
        String selection = null;
        // A key LinkTracker recognises is first looked up in the user settings store, when that
        // store exists. A null result there, or any other key, falls back to the app store.
        if (LinkTracker.containsLink(key1)) {
            final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
            if (settings != null) {
                selection = (String) settings.getMessageStore().get(key1);
            }
        }

        selection = (selection != null) ? selection : ConditionalDialog.getStorage().getStoredValue(key1);

        // A blank stored value is returned as is, without checking idList. Example: a stored "yes"
        // with idList's first entry "no" returns "no" and logs the conflict, and the stored "yes"
        // is not rewritten.
        if (CoreUtils.isNotBlank(selection)) {
            final String firstEntry = StringHelper.findFirstEntry(idList);

            // a differing value from the server replaces the locally saved one
            if (CoreUtils.isNotBlank(firstEntry) && !CoreUtils.stringsEqual(selection, firstEntry)) {
                String preferredEntry = firstEntry;

                MessageUtils.logError(String.format(
                        "ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts " +
                                "with IServer's [val=%s], using IServer's", key1, selection, preferredEntry));
                selection = preferredEntry;
            }
        }

        return selection;
    }

    public final Button createButton(final LayoutInflater inflater, final List keys, final int index) {
        final int layoutId;
        // The close key gets the primary style when not in impact-only mode; in impact-only mode
        // the last button in sorted order gets it.
        final boolean isOk = !AllowedFeatures.isImpactOnly()
                && CoreUtils.stringsEqual((String) keys.get(index), UiStrings.CLOSE_KEY);
        if (isOk || (AllowedFeatures.isImpactOnly() && index == keys.size() - 1)) {
            layoutId = LayoutIds.message_button_primary;
        } else {
            layoutId = LayoutIds.message_button;
        }

        // Inflating against the container gives the button its layout params without attaching it;
        // setItems adds it afterwards.
        final Button button = (Button) inflater.inflate(layoutId, container, false);
        return button;
    }

    public String getKey() {
        return key;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void saveSelection(String entryVal) {
        saveValue(key, entryVal);
    }

    /**
     * Routes the same way resolveSelection reads. A recognised key saved while no user settings
     * exist lands in the app store, and the read fallback still finds it there.
     */
    public void saveValue(String key2, String entryVal) {
        final PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (LinkTracker.containsLink(key2) && settings != null) {
            settings.getMessageStore().put(key2, entryVal);
        } else {
            ConditionalDialog.getStorage().setStoredValue(key2, entryVal);
        }
    }

    @Override
    public boolean isComplete() {
        // Only a dialog offering the "remember" box can have a stored choice; without it the
        // dialog never counts as complete.
        final boolean interactive = isCheckBoxVisible();
        boolean hasStored = false;
        if (interactive) {
            final String selection = getSelection();
            hasStored = selection != null && CoreUtils.isNotBlank(selection.toString());
        }

        return hasStored;
    }

    public interface StateListener {
        void onSaveState(Bundle outState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The state listener may add its own entries to the bundle the base class produced.
        final Bundle outState = super.onSaveInstanceState();

        if (stateListener != null) {
            stateListener.onSaveState(outState);
        }

        return outState;
    }

    public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            for (int i = 0; i < SelectionDialog.getContainerOf(SelectionDialog.this).getChildCount(); i++) {
                final View child = SelectionDialog.getContainerOf(SelectionDialog.this).getChildAt(i);
                // Every child must carry the compact tag that bindButton sets. While checked, only
                // compact children stay visible; unchecking shows them all.
                final int disabled = isChecked && !((Boolean) child.getTag(ViewIds.tag_compact)).booleanValue()
                        ? View.GONE
                        : View.VISIBLE;
                child.setVisibility(disabled);
            }
        }
    };
}
