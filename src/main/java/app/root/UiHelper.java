/*
 * Static Android UI helpers for activities and fragments: they build menu entries
 * (PageConfigContext) gated by Control capabilities and feature flags, show snackbars or toasts,
 * set view visibility, and build exit and text-entry dialogs. The text-entry dialog sends its
 * positive button, Enter key and IME done action to applyEditTextValue. That method runs the
 * InputValidator and hides the keyboard only when validation passes. Dismissal removes the managed
 * dialog by its id. State is read from shared singletons (Control.getInstance(),
 * AppConfig.instance, CollapseController), not held here. Menu entry Runnables capture the
 * BaseActivity and run later, when the entry is picked.
 */
package app.root;

import app.config.DialogFactory;

import account.Account;
import account.AccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import app.dialogs.InfoDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.activity.base.BaseActivity;
import app.activity.base.CollapseController;
import app.activity.navmenu.NavMenuMapProvider;
import sab.gt.activity.closeallpositions.CloseAllPositionsActivity;
import sab.gt.activity.converter.CloseCurrenciesActivity;
import sab.gt.activity.converter.ConverterActivity;
import sab.gt.activity.image.StartupActivity;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import shared.app.AutoLogoutMgr;
import app.shared.persistent.AppConfig;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.util.BaseUIUtil;
import app.shared.util.InputValidator;
import app.shared.util.PrivacyModeUtils;
import app.compat.AndroidResources;
import text.CoreUtils;
import text.Logger;

import utils.MessageUtils;

/**
 * Abstract with only static methods, so it is used through its methods; extending BaseUIUtil lets
 * them call its helpers directly.
 */
public abstract class UiHelper extends BaseUIUtil {
    /**
     * Passes the account to each fragment this manager holds that implements AccountListener.
     * Other fragments are skipped, and child fragments inside them are not visited, since only
     * this manager's getFragments() is read.
     */
    public static void notifyAccountSelected(FragmentManager fragmentManager, Account account) {
        for (Fragment next : fragmentManager.getFragments()) {
            if (next instanceof AccountListener) {
                ((AccountListener) next).accountSelected(account);
            }
        }
    }

    /**
     * Returns the longer screen side in pixels, so the result is the same in either orientation:
     * 1080 by 2340 gives 2340.
     */
    public static int getMaxScreenDimension() {
        DisplayMetrics displayMetrics = getAppDisplayMetrics();
        return Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
    }

    /**
     * Matches against the lower-cased text but puts spans on the original text, so the pattern
     * should be written in lower case for case-insensitive matching. Only the first match is
     * highlighted, and every span object covers the same range. Example: text "Apple Pie" with
     * pattern "pie" gives start 6 and end 9, so "Pie" is styled.
     */
    public static void highlightText(TextView textView, String text, Pattern pattern, Object... spans) {
        Matcher matcher = pattern.matcher(text.toLowerCase());
        int start = -1;
        int end = -1;
        if (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }
        // start stays -1 only when find() failed, in which case the plain text is set instead.
        if (start > -1) {
            SpannableString spannableString = new SpannableString(text);
            for (Object span : spans) {
                // Exclusive at both ends, so text typed at either edge of the match
                // does not take on the highlight.
                spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
            return;
        }
        textView.setText(text);
    }

    /**
     * Adds the entry only when capabilities allow closing all positions. The account check is
     * passed into the entry as a flag, and picking the entry opens the close-all screen from
     * baseActivity.
     */
    public static void addCloseAllPositionsConfig(final BaseActivity baseActivity, List<PageConfigContext> list, boolean withIcon) {
        if (Control.getInstance().getCapabilities().canCloseAllPositions()) {
            Account currentAccount = Control.getInstance().getCurrentAccount();
            // Enabled for an account offered for orders (Account.isEnabled: not pending, no trading restriction).
            boolean accountEnabled = currentAccount != null && currentAccount.isEnabled();
            PageConfigContext pageConfigContext = new PageConfigContext(AndroidResources.getString(R.string.CLOSE_POSITIONS), PageConfigContext.PageConfigType.ACTION, new Runnable() {
                public void run() {
                    UiHelper.openCloseAllPositions(baseActivity);
                }
            }, null, accountEnabled, "CloseAllPositions");
            if (withIcon) {
                pageConfigContext.setIcon(R.drawable.ic_cd4_close_position);
            }
            list.add(pageConfigContext);
        }
    }

    /**
     * Gated by the same canConvertCurrency capability as the converter entry. The captured
     * currency is passed unchanged to the close-currencies screen, and no account flag is passed,
     * unlike the close-all entry.
     */
    public static void addCloseCashPositionsConfig(final BaseActivity baseActivity, List<PageConfigContext> list, final String currency) {
        if (Control.getInstance().getCapabilities().canConvertCurrency()) {
            list.add(new PageConfigContext(AndroidResources.getString(R.string.CLOSE_CASH_POSITIONS), PageConfigContext.PageConfigType.ACTION, new Runnable() {
                public void run() {
                    UiHelper.openCloseCurrencies(baseActivity, currency);
                }
            }, null, "CloseCashPositions"));
        }
    }

    /**
     * Picking the entry opens the converter screen from baseActivity; nothing is added without the
     * canConvertCurrency capability.
     */
    public static void addConvertCurrencyConfig(final BaseActivity baseActivity, List<PageConfigContext> list) {
        if (Control.getInstance().getCapabilities().canConvertCurrency()) {
            list.add(new PageConfigContext(AndroidResources.getString(R.string.CONVERT_CURRENCY), PageConfigContext.PageConfigType.ACTION, new Runnable() {
                public void run() {
                    UiHelper.openConverter(baseActivity);
                }
            }, null, "Convert currency"));
        }
    }

    /**
     * Adds a switch whose initial value is the current enforce-privacy setting, plus a tooltip
     * action and an eye icon. Nothing is added when the privacyModeSetting feature is not allowed.
     */
    public static void addPrivacyModeConfig(final BaseActivity baseActivity, List<PageConfigContext> list) {
        if (!AllowedFeatures.privacyModeSetting.isAllowed(true)) {
            return;
        }
        Runnable togglePrivacyMode = new Runnable() {
            public void run() {
                AppConfig appConfig = AppConfig.instance;
                boolean enabled = false;
                // Flips the stored setting: enforced becomes false and not enforced becomes true.
                if (!appConfig.shouldEnforcePrivacyMode()) {
                    enabled = true;
                }
                appConfig.setPrivacyMode(enabled);
                // The setting is read again after it is written, so the activity gets the value
                // just stored. sendBroadcast comes last, after the activity has applied the
                // change.
                baseActivity.privacyMode(AppConfig.instance.shouldEnforcePrivacyMode());
                baseActivity.privacyModeFromConfig(AppConfig.instance.shouldEnforcePrivacyMode());
                baseActivity.setupPrivacyMode();
                PrivacyModeTextView.sendBroadcast(baseActivity);
            }
        };
        list.add(new PageConfigContext(AndroidResources.getString(R.string.PRIVACY_MODE), PageConfigContext.PageConfigType.SWITCH, togglePrivacyMode, Boolean.valueOf(AppConfig.instance.shouldEnforcePrivacyMode()), true, "PrivacyMode", new Runnable() {
            public void run() {
                BaseUIUtil.createMessageDialogById(baseActivity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, null).show();
            }
        }, Integer.valueOf(R.drawable.design_password_eye)));
    }

    /**
     * Prefers a short Snackbar on the given group, but only if that group is attached to a window;
     * otherwise it falls back to a long Toast on the current activity. A detached group is treated
     * like null.
     */
    public static void showMessage(ViewGroup viewGroup, String message) {
        if (viewGroup == null || !viewGroup.isAttachedToWindow()) {
            viewGroup = null;
        }
        if (viewGroup != null) {
            Snackbar.make(viewGroup, message, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            // If there is no current activity, the message is dropped.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ATWS app type changes anything. The flag is written to persisted config and to
     * runtime settings, then the nav menu map is invalidated asynchronously so it reflects the new
     * choice.
     */
    public static void setLegacyMenuEnabled(boolean enabled) {
        if (AppType.currentApp() == AppType.ATWS) {
            AppConfig.instance.setBoolean("SHOW_LEGACY_MENU", enabled);
            Control.getInstance().getSettings().setLegacyMenu(enabled);
            NavMenuMapProvider.INSTANCE.invalidateAsync();
        }
    }

    // Switches to another page and back, with callbacks detached, so the pager redraws its current page.
    public static void resetViewPagerPage(ViewPager2 viewPager2, List<ViewPager2.OnPageChangeCallback> list, Logger logger) {
        int i;
        RecyclerView.Adapter adapter = viewPager2.getAdapter();
        if (adapter != null) {
            // An adapter that is a RootDescriptor names the page to jump to; -1 means none.
            // Otherwise, with 5 pages, current page 2 goes to 3 and back, and the last page 4 goes
            // to 3 and back.
            int rootId = adapter instanceof RootDescriptor ? ((RootDescriptor) adapter).getRootId() : -1;
            // Callbacks are removed first so the temporary page change does not reach them; they
            // are added back after the return to the current page.
            list.forEach(callback -> viewPager2.unregisterOnPageChangeCallback(callback));
            int currentItem = viewPager2.getCurrentItem();
            int itemCount = viewPager2.getAdapter().getItemCount();
            if (rootId != -1) {
                i = rootId;
            } else if (currentItem < itemCount - 1) {
                i = currentItem + 1;
            } else {
                i = currentItem - 1;
            }
            // Both moves skip smooth scrolling, so the detour is not animated.
            viewPager2.setCurrentItem(i, false);
            viewPager2.setCurrentItem(currentItem, false);
            list.forEach(callback -> viewPager2.registerOnPageChangeCallback(callback));
            return;
        }
        logger.err("UIUtil.viewPager2_bug175796502 can't make trick. ViewPager2 has no adapter");
    }

    /**
     * setVisibility is called only when the value differs, so repeated calls with the same flag do
     * nothing.
     */
    public static void setVisibleOrGone(View view, boolean visible) {
        int visibility;
        if (view != null) {
            if (visible) {
                // A null view is ignored.
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            if (visibility != view.getVisibility()) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Same pattern as setVisibleOrGone: null views are ignored and nothing is set when the
     * visibility already matches.
     */
    public static void setInvisibleOrVisible(View view, boolean visible) {
        int visibility;
        if (view != null) {
            if (visible) {
                visibility = View.VISIBLE;
            } else {
                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                visibility = View.INVISIBLE;
            }
            if (visibility != view.getVisibility()) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * The simulateCollapseAll flag is only logged and does not change the result. Because && stops
     * at the first false, tryCompleteCollapse runs only when isShowAllowed() is true, and a
     * completed collapse makes the answer false.
     */
    public static boolean isCollapseAllAllowed(Activity activity) {
        if (BaseUIUtil.simulateCollapseAll) {
            MessageUtils.logError("not allowed to show - s_simulateCollapseAll on " + activity);
        }
        return BaseUIUtil.isShowAllowed() && !CollapseController.getInstance().tryCompleteCollapse(activity);
    }

    /**
     * The Exit button and the dismiss action are both given the same exit Runnable, and Cancel has
     * no action. The message is emptied and the R.id.main view hidden, so only the title (with "?"
     * appended) and the buttons remain.
     */
    public static Dialog createExitDialog(final Activity activity) {
        Runnable exitAction = BaseUIUtil.createExitAction();
        InfoDialog infoDialog = new InfoDialog(activity, 2, true, false);
        infoDialog.setDismissAction(exitAction);
        infoDialog.setTitle(AndroidResources.getString(R.string.EXIT_APPLICATION) + "?");
        infoDialog.setMessageText("");
        infoDialog.setPositiveButton(AndroidResources.getString(R.string.EXIT), exitAction);
        infoDialog.setNegativeButton(AndroidResources.getString(R.string.CANCEL), null);
        infoDialog.getContentView().findViewById(R.id.main).setVisibility(View.GONE);
        return infoDialog;
    }

    /**
     * The layout must contain an EditText with id entry_edit, or findViewById returns null and
     * setHint throws. The positive button, the Enter key and IME done all call applyEditTextValue.
     * The dialog is built but not shown; the caller gets it paired with its field.
     */
    public static InputValidator.DialogInput createEditTextDialog(int layoutId, Activity activity, int dialogId, String title, String hint, String imeActionLabel, String positiveButtonText, InputValidator inputValidator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(builder.getContext()).inflate(layoutId, null);
        EditText editText = (EditText) view.findViewById(R.id.entry_edit);
        editText.setHint(hint);
        editText.requestFocus();
        // The IME label is applied only when isNotBlank reports true for it.
        if (CoreUtils.isNotBlank(imeActionLabel)) {
            editText.setImeActionLabel(imeActionLabel, 6);
            editText.setImeActionLabel(imeActionLabel, 2);
            editText.setImeActionLabel(imeActionLabel, 3);
        }
        AlertDialog alertDialog = builder.setView(view).setTitle(title)
                .setPositiveButton(positiveButtonText, (dialogInterface, which) -> UiHelper.onDialogPositiveClick(activity, dialogId, editText, inputValidator, dialogInterface, which))
                .setNegativeButton(AndroidResources.getString(R.string.CANCEL), (dialogInterface, which) -> UiHelper.onDialogNegativeClick(dialogInterface, which))
                .setOnDismissListener(dialogInterface -> UiHelper.onRenameDialogDismissed(activity, dialogId, dialogInterface))
                .create();
        // These listeners are attached after create() because they need the built alertDialog in
        // order to dismiss it.
        View.OnKeyListener keyListener = (v, keyCode, keyEvent) -> UiHelper.onEnterKeyPressed(activity, dialogId, editText, inputValidator, alertDialog, v, keyCode, keyEvent);
        TextView.OnEditorActionListener editorActionListener = (textView, actionId, keyEvent) -> UiHelper.onEditorActionDone(activity, dialogId, editText, inputValidator, alertDialog, textView, actionId, keyEvent);
        editText.setOnKeyListener(keyListener);
        editText.setOnEditorActionListener(editorActionListener);
        alertDialog.setOnShowListener(dialogInterface -> UiHelper.onDialogShown(dialogInterface));
        // The keyboard is always shown with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return new InputValidator.DialogInput(alertDialog, editText);
    }

    /**
     * The same text-entry dialog, using the page_rename_dialog layout and an OK button.
     */
    public static InputValidator.DialogInput createRenameDialog(Activity activity, int dialogId, String title, String hint, String imeActionLabel, InputValidator inputValidator) {
        return createEditTextDialog(R.layout.page_rename_dialog, activity, dialogId, title, hint, imeActionLabel, AndroidResources.getString(R.string.OK), inputValidator);
    }

    /**
     * Adds the string extra only when intent, key and value are all non-null; otherwise the intent
     * from createIntent is returned as is, possibly null.
     */
    public static Intent createIntentWithExtra(Context context, Class cls, String key, String value) {
        Intent intent = BaseUIUtil.createIntent(context, cls);
        if (!(intent == null || key == null || value == null)) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    /**
     * When another logout is flagged, the login screen is launched first, and a StartupActivity
     * stays open if the app is ready. In every other case the event is logged and the activity
     * finished. Example: logout flagged, app not ready, StartupActivity: login is launched and the
     * activity still finishes.
     */
    public static void finishActivityForced(Activity activity) {
        if (AutoLogoutMgr.isOtherLogout()) {
            AutoLogoutMgr.launchLoginScreen(activity);
            if (TwsApp.isReady() && (activity instanceof StartupActivity)) {
                return;
            }
        }
        BaseUIUtil.logActivityEvent("Finish activity forced: logout=" + AutoLogoutMgr.isOtherLogout() + " corrStart=" + TwsApp.isReady(), activity);
        activity.finish();
    }

    /**
     * Uses the application instance, so the metrics come from app resources rather than from any
     * one activity.
     */
    public static DisplayMetrics getAppDisplayMetrics() {
        return BaseUIUtil.getDisplayMetricsFor(TwsApp.getInstance());
    }

    /**
     * Replaces the app bar's behavior with a new AppBarLayout.Behavior, discarding any set
     * earlier. The cast needs the app bar to be a direct child of a CoordinatorLayout, or it
     * throws ClassCastException.
     */
    public static void disableAppBarDrag(AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            // Always returning false keeps the app bar from being dragged.
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        layoutParams.setBehavior(behavior);
    }

    /**
     * Returns the text as formatted by PrivacyDisplayMode.HIDE when privacy mode is on for the
     * activity; otherwise the input comes back unchanged.
     */
    public static CharSequence maskPrivacyText(Activity activity, CharSequence charSequence) {
        return PrivacyModeUtils.isPrivacyModeOn(activity) ? PrivacyDisplayMode.HIDE.getFormattedText(charSequence) : charSequence;
    }

    /**
     * A ViewStub can be inflated only once, since inflating removes it from its parent; the cast
     * needs the layout root to be a LinearLayout.
     */
    public static View inflateLogoView(ViewStub viewStub) {
        viewStub.setLayoutResource(R.layout.welcome_fragment_logo_with_text);
        LinearLayout linearLayout = (LinearLayout) viewStub.inflate();
        return linearLayout;
    }

    /**
     * AlertDialog closes itself after a button click, so the dialog closes here whether or not
     * validation passed.
     */
    public static void onDialogPositiveClick(Activity activity, int dialogId, EditText editText, InputValidator inputValidator, DialogInterface dialogInterface, int which) {
        applyEditTextValue(activity, dialogId, editText, inputValidator);
    }

    /**
     * Left empty: Cancel needs only AlertDialog's default dismissal.
     */
    public static void onDialogNegativeClick(DialogInterface dialogInterface, int which) {
    }

    /**
     * Runs on every dismissal: OK, Cancel, Enter, done or back. It turns off the edit cursor in
     * the dialog's views, then removes the managed dialog with this id so the activity creates it
     * anew next time.
     */
    public static void onRenameDialogDismissed(Activity activity, int dialogId, DialogInterface dialogInterface) {
        Window window;
        if (dialogInterface != null) {
            window = ((AlertDialog) dialogInterface).getWindow();
        } else {
            window = null;
        }
        if (window != null) {
            BaseUIUtil.disableEditTextCursor(window.getDecorView());
        }
        activity.removeDialog(dialogId);
    }

    public static boolean onEnterKeyPressed(Activity activity, int dialogId, EditText editText, InputValidator inputValidator, AlertDialog alertDialog, View view, int keyCode, KeyEvent keyEvent) {
        // Acts only on key-down of Enter from the entry field; every other
        // key goes on to default handling.
        if (view.getId() != R.id.entry_edit || keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // The dialog is dismissed whatever the validation result. An IllegalArgumentException from
        // dismiss is logged, not rethrown.
        applyEditTextValue(activity, dialogId, editText, inputValidator);
        try {
            alertDialog.dismiss();
        } catch (IllegalArgumentException e) {
            MessageUtils.logInfo("Dialog dismiss error: " + e.getMessage());
        }
        // Returning true consumes the Enter key-down, so default key handling does not also run.
        return true;
    }

    public static boolean onEditorActionDone(Activity activity, int dialogId, EditText editText, InputValidator inputValidator, AlertDialog alertDialog, TextView textView, int actionId, KeyEvent keyEvent) {
        // Only IME_ACTION_DONE applies the value and dismisses. Returning false in every case lets
        // the default editor handling run as well.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyEditTextValue(activity, dialogId, editText, inputValidator);
            try {
                alertDialog.dismiss();
            } catch (IllegalArgumentException e) {
                MessageUtils.logInfo("Dialog dismiss error: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * After the window shows, restoreEditableFocus is called on its decor view; a null dialog or
     * window is skipped.
     */
    public static void onDialogShown(DialogInterface dialogInterface) {
        AlertDialog alertDialog;
        if (dialogInterface != null) {
            alertDialog = (AlertDialog) dialogInterface;
        } else {
            alertDialog = null;
        }
        if (alertDialog != null && alertDialog.getWindow() != null) {
            BaseUIUtil.restoreEditableFocus(alertDialog.getWindow().getDecorView());
        }
    }

    /**
     * Thin wrappers that start the target screens; the menu entry Runnables above call them.
     */
    public static void openCloseAllPositions(BaseActivity baseActivity) {
        CloseAllPositionsActivity.startActivity(baseActivity);
    }

    public static void openCloseCurrencies(BaseActivity baseActivity, String currency) {
        CloseCurrenciesActivity.startActivity(baseActivity, currency);
    }

    public static void openConverter(BaseActivity baseActivity) {
        ConverterActivity.startActivity(baseActivity, null);
    }

    /**
     * The listener is never removed, so setRequestedOrientation runs on every global layout of the
     * toolbar's view tree, not just the first.
     */
    public static void lockOrientationAfterLayout(final BaseActivity baseActivity, final int orientation) {
        baseActivity.getTwsToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                baseActivity.setRequestedOrientation(orientation);
            }
        });
    }

    /**
     * Validates the field's current text. On success the keyboard bound to the field's window
     * token is hidden; on failure nothing more happens here.
     */
    public static void applyEditTextValue(Activity activity, int dialogId, EditText editText, InputValidator inputValidator) {
        if (inputValidator.validate(editText.getText().toString())) {
            BaseUIUtil.hideKeyboardFromBinder(activity, editText.getWindowToken());
        }
    }
}
