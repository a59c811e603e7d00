/*
 * Builds Material bottom snackbars from one of two inflated layouts, either a plain bar or a card.
 * The make() method inflates the chosen layout, picks which button id counts as the action,
 * attaches a scale-in/scale-out animator and applies the duration. The chained setters
 * (setMessage, setAction, setCloseAction, setLink) bind views and click handlers, and each handler
 * runs its callback before dismissing. The setLink method stores keepOnAction and linkUrl, and
 * show() reads them, so setLink has to run before show() for its flag check to take effect.
 */
package app.shared.ui.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import app.dialogs.BaseInfoDialog;

import control.AllowedFeatures;

import res.LayoutIds;
import res.ViewIds;

import text.CoreUtils;

/**
 * ActionSnackbar provides additional features such as custom layout, link, close icon, and a different button id/style.
 */
public class ActionSnackbar extends BaseTransientBottomBar<ActionSnackbar> {
    /**
     * Display time in milliseconds, the unit setDuration takes; make() does not read it and uses
     * the duration its caller passes.
     */
    public static int DEFAULT_DURATION = 5000;
    /**
     * Id of the button that setAction binds. make() picks it from the customLayout flag, and it is
     * final for the snackbar's lifetime.
     */
    public final int actionViewId;
    /**
     * Written by setLink and read by show(); while it is false, show() skips the flag-key check
     * entirely.
     */
    public boolean keepOnAction;
    public String linkUrl;

    public ActionSnackbar(ViewGroup parent, View content, ContentViewCallback contentViewCallback, int actionViewId) {
        super(parent, content, contentViewCallback);
        this.actionViewId = actionViewId;
    }

    /**
     * The makeCard flag chooses the layout and the customLayout flag chooses the action button id;
     * the two are independent, so any combination is accepted.
     */
    public static ActionSnackbar make(ViewGroup parent, int duration, boolean makeCard, boolean customLayout) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        int snackbarLayoutId = makeCard ? LayoutIds.action_snackbar_card : LayoutIds.action_snackbar;
        int actionViewId = customLayout ? ViewIds.snackbar_custom_action : ViewIds.snackbar_action;
        View content = layoutInflater.inflate(snackbarLayoutId, parent, false);
        if (!makeCard) {
            ImageView iconView = content.findViewById(ViewIds.snackbar_close);
            TextView messageView = content.findViewById(ViewIds.snackbar_message);
            // Tints the close icon with the message's text colour list so the two match in every
            // state; the card layout skips this step.
            iconView.setImageTintList(messageView.getTextColors());
        }

        // The animator scales the same inflated content view that is passed to the bar, so the in
        // and out animations act on the visible layout.
        final SnackbarAnimator contentViewCallback = new SnackbarAnimator(content);
        ActionSnackbar customSnackbar = new ActionSnackbar(parent, content, contentViewCallback, actionViewId);

        // Clears the padding on the bar's root view so the inflated layout sets the spacing by
        // itself.
        customSnackbar.getView().setPadding(0, 0, 0, 0);
        customSnackbar.setDuration(duration);

        return customSnackbar;
    }

    /**
     * Set action button click callback.
     */
    public ActionSnackbar setAction(CharSequence text, View.OnClickListener onClick) {
        Button actionButton = getView().findViewById(actionViewId);
        actionButton.setText(text);
        actionButton.setVisibility(View.VISIBLE);
        // The wrapper runs the caller's listener first and then dismisses, so the caller does not
        // need to dismiss.
        actionButton.setOnClickListener(view -> {
            onClick.onClick(view);
            this.dismiss();
        });
        return this;
    }

    /**
     * Set close button click callback.
     */
    public ActionSnackbar setCloseAction(View.OnClickListener onClick) {
        ImageView closeIcon = getView().findViewById(ViewIds.snackbar_close);
        // Routed through onActionClick, so the close icon runs the callback and then dismisses,
        // the same as the action button.
        closeIcon.setOnClickListener(view -> onActionClick(onClick, view));

        return this;
    }

    public final void onActionClick(View.OnClickListener onClick, View view) {
        onClick.onClick(view);
        this.dismiss();
    }

    /**
     * Set whether the link view is shown and the flag key it clears.
     */
    public ActionSnackbar setLink(boolean keepOnAction, String linkUrl) {

        this.keepOnAction = keepOnAction;
        this.linkUrl = linkUrl;

        // Looks up snackbar_action rather than actionViewId. When customLayout was false, both ids
        // are the same, so setLink and setAction bind one button and whichever call comes later
        // sets its listener. The null check covers layouts that lack this view.
        View actionView = getView().findViewById(ViewIds.snackbar_action);
        if (keepOnAction && actionView != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(view -> onLinkClick(linkUrl, view));
        }

        return this;
    }

    public final void onLinkClick(String linkUrl, View view) {
        // Clears the stored flag for linkUrl, so show() will no longer suppress a snackbar linked
        // to this key.
        BaseInfoDialog.clearFlagKey(linkUrl);
        this.dismiss();
    }

    public ActionSnackbar setMessage(CharSequence message) {
        TextView messageView = getView().findViewById(ViewIds.snackbar_message);
        messageView.setText(message);
        return this;
    }

    /**
     * Only display if the setting allows it and the linked flag key is not already set.
     */
    @Override
    public void show() {
        // Passing true makes the setting default to enabled when no value is stored.
        if (!AllowedFeatures.asyncToastSetting.get(true)) return;
        // The snackbar is suppressed only when all three conditions hold: keepOnAction is true,
        // linkUrl is not blank, and that key is flagged. For example, with keepOnAction false it
        // is shown whatever the flag says.
        boolean hasCheckedLink = keepOnAction && CoreUtils.isNotBlank(linkUrl) && BaseInfoDialog.isFlaggedKey(linkUrl);
        if (!hasCheckedLink) super.show();
    }

    /**
     * ContentViewCallback that animates the content's vertical scale around its pivot when the bar
     * shows and hides.
     */
    public static class SnackbarAnimator implements ContentViewCallback {
        public View contentView;

        public SnackbarAnimator(View contentView) {
            this.contentView = contentView;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 0f);
            // Starts at zero height and grows to full scale after the given delay; once the
            // animation ends it requests a layout.
            ViewCompat.animate(contentView)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .withEndAction(this::requestContentLayout);
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 1f);
            // Resets the view to full scale first, so the collapse to zero starts from a known
            // state.
            ViewCompat.animate(contentView).scaleY(0f).setDuration(duration).setStartDelay(delay);
        }

        public final void requestContentLayout() {
            contentView.requestLayout();
        }
    }
}
