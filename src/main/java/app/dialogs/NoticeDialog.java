/*
 * A base notice dialog with a message, an optional title, subtitle and link, and a "don't show
 * again" checkbox whose choice is saved when a button is pressed. Each button action is wrapped so
 * a click first saves the suppression if the box is checked, then runs the action, then removes
 * the dialog from its activity. The suppression key is the dialog code as text, and isComplete
 * reports whether that key is flagged. While the cache manager is enabled, codes in
 * SUPPRESSED_CODES never show the checkbox and never count as complete. The window is resized to
 * wrap its content each time it is shown.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.Control;
import control.LinkTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import res.LayoutIds;
import res.ViewIds;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.LinkTextView;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class NoticeDialog extends ConditionalDialog {

    // Dialog codes that never offer the suppress checkbox while the feature flag is on
    public static final Set<Integer> SUPPRESSED_CODES = new HashSet<>(Arrays.asList(139, 164));

    public final CheckBox suppressCheckBox;
    public final TextView messageView;
    public final TextView subtitleView;
    public final LinkTextView linkView;

    /**
     * The inflated layout, which is also returned as the content view.
     */
    public View contentView;
    public Runnable dismissAction;

    /**
     * Shows the checkbox by default, unchecked.
     */
    public NoticeDialog(Activity activity, int code) {
        this(activity, code, true, false);
    }

    public NoticeDialog(Activity activity, int code, boolean showCheckbox, boolean checked) {
        this(activity, code, showCheckbox, checked, null);
    }

    public NoticeDialog(Activity activity, int code, boolean showCheckbox, boolean checked, String title) {
        super(activity, code);

        // getLayoutId is called during construction, so subclass overrides such as InfoDialog's
        // choose the layout but cannot rely on their own fields.
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);

        suppressCheckBox = contentView.findViewById(ViewIds.suppressCheckBox);
        // For example, code 139 while the cache manager is enabled hides the checkbox and leaves
        // it unchecked, whatever showCheckbox and checked say.
        boolean isSuppressed = isSuppressed(code);

        suppressCheckBox.setVisibility(showCheckbox && !isSuppressed ? View.VISIBLE : View.GONE);
        suppressCheckBox.setChecked(checked && !isSuppressed);

        if (CoreUtils.isNotEmpty(title))
            setTitle(title);

        messageView = contentView.findViewById(ViewIds.messageText);
        // Lets the user click links inside the HTML message.
        messageView.setMovementMethod(new LinkMovementMethod());
        setCancelable(false);

        subtitleView = contentView.findViewById(ViewIds.subtitleText);
        linkView = contentView.findViewById(ViewIds.linkText);

        // Resizes the window to wrap its content on each show.
        setOnShowListener(this::fitWindowSize);
    }

    /**
     * Records the key in LinkTracker, then stores it with an empty value in the message store and
     * saves. When no persistent storage exists, only the LinkTracker step happens.
     */
    public static void suppressKey(String suppressKey) {
        LinkTracker.addLink(suppressKey);

        PersistentSettingsApi persistence = UserPersistentStorage.getInstance();
        if (persistence != null) {
            persistence.getMessageStore().put(suppressKey, "");
            persistence.saveMessages();
        }
    }

    /**
     * The three runners behave the same way: each adapts the button listener signature to the
     * wrapped action.
     */
    public static void runCancelAction(Runnable finalAction, DialogInterface dialog, int which) {
        finalAction.run();
    }

    public static void runNeutralAction(Runnable finalAction, DialogInterface dialog, int which) {
        finalAction.run();
    }

    public static void runPositiveAction(Runnable finalAction, DialogInterface dialog, int which) {
        finalAction.run();
    }

    /**
     * The suppression is saved before the action runs, and the dialog is removed from the activity
     * only after the action returns.
     */
    public final void finishAndRun(Runnable action) {
        saveIfChecked();
        BaseInfoDialog.runSafely(action);
        activity.removeDialog(dialogId);
    }

    public final void fitWindowSize(DialogInterface dialog) {
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public int getLayoutId() {
        return LayoutIds.noticeDialog;
    }

    public void setDismissAction(Runnable action) {
        dismissAction = action;
    }

    /**
     * A null linkView means the layout has no link, and the call does nothing.
     */
    public void setLinkMessage(CharSequence text, Runnable clickListener) {
        if (linkView != null) {
            linkView.setText(text, TextView.BufferType.SPANNABLE);
            linkView.setVisibility(View.VISIBLE);

            // Without a listener, the text is shown but no click callback is set.
            if (clickListener != null)
                linkView.linkClickCallback(clickListener, false);
        }
    }

    public void setSubtitle(CharSequence text) {
        // Empty or null text hides the subtitle and keeps its previous text.
        boolean isEmpty = CoreUtils.isEmpty(text);
        subtitleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (!isEmpty) {
            subtitleView.setText(text);
        }
    }

    public void setMessageRes(int resId) {
        String text = AndroidResources.getString(resId);
        setMessageText(text);
    }

    /**
     * The message is parsed as HTML, so its links and markup render.
     */
    public void setMessageText(String message) {
        messageView.setText(BaseUIUtil.htmlToSpanned(message));
    }

    /**
     * -2, -3 and -1 are the platform codes for the negative, neutral and positive buttons, and
     * each action is wrapped by wrapDismiss.
     */
    public void setNegativeButton(String text, Runnable action) {
        Runnable finalAction = wrapDismiss(action);
        this.setButton(-2, text, (d, code) -> runCancelAction(finalAction, d, code));
    }

    public void setNeutralButton(String text, Runnable action) {
        Runnable finalAction = wrapDismiss(action);
        this.setButton(-3, text, (d, code) -> runNeutralAction(finalAction, d, code));
    }

    public void setPositiveButton(String text, Runnable action) {
        Runnable finalAction = wrapDismiss(action);
        this.setButton(-1, text, (d, code) -> runPositiveAction(finalAction, d, code));
    }

    public void saveSuppression(String suppressKey) {
        // The key is persisted only when it is non-empty and registered in NoticeRegistry, but
        // clearFlagKey runs for any key.
        if (CoreUtils.isNotEmpty(suppressKey) && NoticeRegistry.find(suppressKey) != null) {
            suppressKey(suppressKey);
        }

        BaseInfoDialog.clearFlagKey(suppressKey);
    }

    public void saveIfChecked() {
        // The checkbox is read at click time, so an unchecked box saves nothing.
        if (suppressCheckBox.isChecked()) {
            String suppressKey = getSuppressKey();
            saveSuppression(suppressKey);
        }
    }

    @Override
    public Runnable getDismissAction() {
        return dismissAction;
    }

    @Override
    public boolean isComplete() {
        // While the cache manager is enabled, codes in SUPPRESSED_CODES are never complete. For
        // example, code 164 returns false even if its key is flagged.
        if (Control.getInstance().getCacheManager().isEnabled())
            return !SUPPRESSED_CODES.contains(dialogId) && BaseInfoDialog.isFlaggedKey(getSuppressKey());

        return BaseInfoDialog.isFlaggedKey(getSuppressKey());
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public Activity getHostActivity() {
        return activity;
    }

    public CheckBox getSuppressCheckBox() {
        return suppressCheckBox;
    }

    public String getSuppressKey() {
        // Returns the dialog code as decimal text, for example "139" for code 139.
        return String.valueOf(dialogId);
    }

    public final boolean isSuppressed(int code) {
        // A code counts as suppressed only while the cache manager is enabled.
        if (Control.getInstance().getCacheManager().isEnabled()) {
            return SUPPRESSED_CODES.contains(code);
        }

        return false;
    }

    // Saves the suppress choice and closes the dialog before running the action
    public final Runnable wrapDismiss(Runnable action) {
        return () -> finishAndRun(action);
    }

    public TextView getMessageView() {
        return messageView;
    }
}
