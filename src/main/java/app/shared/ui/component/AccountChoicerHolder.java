/*
 * Builds and manages an account header view that shows either an interactive account chooser or a
 * plain text label with the current account name. The factory methods all end in setupHolder. It
 * inflates the layout, lets bindHolder pick the chooser or text mode from the controller's
 * primary-chooser setting and the privacy flag, and then fills the header text. The resulting
 * holder forwards pause, resume and update calls to the chooser when it kept one, and refresh can
 * switch the view back to the text label.
 */
package app.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import account.Account;
import control.Control;
import res.LayoutIds;
import res.ViewIds;

import app.shared.util.BaseUIUtil;

public class AccountChoicerHolder {
    public final View rootView;
    /**
     * Null when bindHolder chose the text-only display with the chooser hidden; every forwarding
     * method below checks for this.
     */
    public final AccountChoicerView choicerView;

    public AccountChoicerHolder(AccountChoicerView view, View rootView) {
        this.choicerView = view;
        this.rootView = rootView;
    }

    /**
     * Acts only while the primary chooser is enabled: it makes the nearest ancestor account
     * container visible and hides the account text inside it. With the chooser disabled the views
     * are left as they are.
     */
    static public void updateViewVisibility(AccountChoicerView view) {
        final Control control = getAppController();
        final boolean v = control.isPrimaryChooserEnabled();
        if (v) {
            View parentView = BaseUIUtil.findViewInAncestors(view, ViewIds.accountContainer);
            if (parentView != null && parentView.getVisibility() != View.VISIBLE) {
                parentView.setVisibility(View.VISIBLE);
            }

            // The text is looked up inside the container found above, so when no ancestor
            // container exists nothing is hidden.
            View textView = parentView != null
                    ? parentView.findViewById(ViewIds.accountText) : null;
            if (textView != null && textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
            }
        }
    }


    public static Control getAppController() {
        return Control.getInstance();
    }

    public static AccountChoicerHolder inflateHolder(Context context, int parentLayoutId,
                                                     boolean hideIfNeed, Integer mainColor,
                                                     boolean respectPrivacyMode) {
        // Inflated without a parent, so the root gets no layout params until addTo supplies them.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(parentLayoutId, null);
        return bindHolder(rootView, hideIfNeed, mainColor, respectPrivacyMode);
    }

    /**
     * Chooses between the text label and the chooser view and returns a holder matching that
     * choice. In the text-only case the chooser view must exist in the layout, because it is
     * hidden directly. When hideIfNeed is set the account container must also exist.
     */
    public static AccountChoicerHolder bindHolder(View rootView, boolean hideIfNeed,
                                                  Integer mainColor, boolean respectPrivacyMode) {
        TextView textView = BaseUIUtil.findTextView(rootView, ViewIds.accountText);
        AccountChoicerView choicerView = (AccountChoicerView) rootView.findViewById(ViewIds.accountChoicer);

        final Control control = getAppController();
        // Text-only mode applies when the chooser is disabled and the caller does not ask for
        // privacy mode; asking for privacy mode forces the chooser path even with the chooser
        // disabled.
        final boolean useTextOnly = !control.isPrimaryChooserEnabled() && !respectPrivacyMode;
        if (useTextOnly) {
            if (hideIfNeed) {
                // The whole container is hidden, yet the holder still keeps the chooser reference,
                // so lifecycle calls keep reaching it.
                rootView.findViewById(ViewIds.accountContainer).setVisibility(View.GONE);
                return new AccountChoicerHolder(choicerView, rootView);
            } else {
                // The label shows the current account name, and a null chooser is stored so pause,
                // resume and update requests do nothing for this holder.
                bindAccountText(textView);
                choicerView.setVisibility(View.GONE);
                return new AccountChoicerHolder(null, rootView);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);

            // A non-null color requires the chooser view to be present in the layout.
            if (mainColor != null)
                choicerView.mainColor(mainColor);

            return new AccountChoicerHolder(choicerView, rootView);
        }
    }

    public static AccountChoicerHolder createHolder(Context context, int layoutId,
                                                    boolean default_acc_label, boolean hideIfNeed, Integer main_color) {
        // Same as createHolderWithFlags with privacy mode turned off.
        return createHolderWithFlags(context, layoutId, default_acc_label, hideIfNeed,
                main_color, false);
    }

    public static AccountChoicerHolder createHolderWithFlags(Context context, int layoutId,
                                                             boolean default_acc_label, boolean hideIfNeed, Integer main_color,
                                                             boolean respectPrivacyMode) {
        return setupHolder(context, layoutId, default_acc_label, hideIfNeed, main_color,
                respectPrivacyMode);
    }

    public static AccountChoicerHolder createDefaultHolder(Context context) {
        // Uses the account toolbar layout with both flags set, no main color and privacy mode off.
        return createHolderDefaults(context, true, true);
    }

    public static AccountChoicerHolder createHolderDefaults(Context context, boolean default_acc_label,
                                                            boolean hideIfNeed) {
        return setupHolder(context, LayoutIds.accountToolbar, default_acc_label,
                hideIfNeed, null, false);
    }

    /**
     * Shared end point of every factory: inflate and bind first, then fill the header text view
     * found in the inflated root.
     */
    public static AccountChoicerHolder setupHolder(Context context, int layoutId, boolean default_acc_label,
                                                   boolean hideIfNeed, Integer main_color,
                                                   boolean respectPrivacyMode) {
        AccountChoicerHolder ret = inflateHolder(context, layoutId, hideIfNeed, main_color,
                respectPrivacyMode);

        BaseUIUtil.setHeaderText(
                BaseUIUtil.findTextView(ret.getRootView(), ViewIds.headerText));

        return ret;
    }

    /**
     * A null view is ignored. With no current account the text becomes empty, and a
     * PrivacyModeTextView has its privacy handling adjusted for the account before the name is
     * set.
     */
    public static void bindAccountText(TextView textView) {
        if (textView == null)
            return;

        final Account account = getAppController().getCurrentAccount();

        String accountName = account != null ? account.getDisplayName() : "";

        if (textView instanceof PrivacyModeTextView)
            PrivacyModeTextView.adjustPrivacyModeForAccount(
                    (PrivacyModeTextView) textView, account);

        textView.setText(accountName);
    }

    public AccountChoicerView getChoicerView() {
        return choicerView;
    }

    /**
     * Adds the root at full parent width and wrapped height; the root must not already have a
     * parent.
     */
    public void addTo(ViewGroup group) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.addView(getRootView(), params);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Switches the holder to its text display: the account text is made visible and rebound, the
     * container is shown and the chooser view is hidden.
     */
    public void refresh() {
        TextView textView = BaseUIUtil.findTextView(rootView, ViewIds.accountText);
        if (textView != null) {
            if (textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
            bindAccountText(textView);
            AccountChoicerView choicerView = getChoicerView();
            // A FormattedTextView is reset to normal privacy display only when this holder kept a
            // chooser that does not respect privacy mode; with a null chooser the current mode
            // stays.
            if (textView instanceof FormattedTextView && choicerView != null &&
                    !choicerView.respectPrivacyMode())
                ((FormattedTextView) textView).initPrivacyDisplayMode(
                        PrivacyDisplayMode.NORMAL);
        }

        View someView = rootView.findViewById(ViewIds.accountContainer);
        if (someView != null && someView.getVisibility() != View.VISIBLE)
            someView.setVisibility(View.VISIBLE);

        // Looked up by id rather than read from the field, so the chooser view is hidden even when
        // the holder stored null for it.
        View choicerView = rootView.findViewById(ViewIds.accountChoicer);
        if (choicerView != null && choicerView.getVisibility() != View.GONE)
            choicerView.setVisibility(View.GONE);
    }

    /**
     * False when the layout has no account container.
     */
    public boolean isContentVisible() {
        View view = rootView.findViewById(ViewIds.accountContainer);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void onPause() {
        if (choicerView != null)
            choicerView.onPause();
    }

    public void onResume() {
        if (choicerView != null)
            choicerView.onResume();
    }

    /**
     * Passes the force flag on to the chooser's request; does nothing without a chooser.
     */
    public void requestUpdate(boolean force) {
        if (choicerView != null)
            choicerView.sendRequest(force);
    }

    public void setContentEnabled(boolean enabled) {
        // Shows the container when enabled and removes it from layout otherwise.
        BaseUIUtil.setVisibleOrGone(rootView.findViewById(ViewIds.accountContainer), enabled);
    }
}
