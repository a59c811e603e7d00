/*
 * An alert dialog that inflates a layout given by getLayoutId and fills in its message, which is
 * linkified as HTML when isLinkEnabled returns true. It can also show an icon and a check box
 * inflated from a ViewStub. It has two construction paths. The string-ID path builds up to three
 * buttons from resource IDs and is not cancelable. The Activity path uses fixed positive and
 * negative labels and is cancelable. Each button runs its Runnable only if that Runnable is
 * non-null.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.util.BaseUIUtil;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import shared.app.BaseAlertDialog;
import text.CoreUtils;
import utils.MessageUtils;

public class MessageDialog extends BaseAlertDialog {
    /**
     * The inflated root is kept so that setSubtitle and updateMessage can find its child views
     * after construction.
     */
    public final View view;
    /**
     * Stays null until setCheckBox inflates the stub, and stays null if no non-blank label is ever
     * given.
     */
    public CheckBox checkBox;

    public MessageDialog(Context context, String message, Drawable icon, int positiveTextId, int negativeTextId,
                         int neutralTextId, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        // Delegates with a null check box label, so no check box is created.
        this(context, message, icon, positiveTextId, negativeTextId, neutralTextId, positiveAction, negativeAction, neutralAction,
                null, false);
    }

    public MessageDialog(Context context, String message, Drawable icon, int positiveTextId, int negativeTextId,
                         int neutralTextId, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction,
                         String checkBoxLabel, boolean value) {
        super(context);
        view = createView(message, icon, checkBoxLabel, value);
        setView(view);
        // Back press and outside touches do not close this dialog, so its buttons are the usual
        // way out.
        setCancelable(false);
        setupButtons(positiveTextId, negativeTextId, neutralTextId, positiveAction, negativeAction, neutralAction);
        // A programmatic cancel runs negativeAction, the same action as the negative button.
        if (negativeAction != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    negativeAction.run();
                }
            });
        }
    }

    public MessageDialog(Activity activity, String message, Drawable icon, Runnable positiveAction) {
        // Delegates with titleId -1 and no negative action.
        this(activity, -1, message, icon, positiveAction);
    }

    public MessageDialog(Activity activity, int titleId, String message, Drawable icon, Runnable positiveAction) {
        this(activity, titleId, message, icon, positiveAction, null);
    }

    public MessageDialog(Activity activity, int titleId, String message, Drawable icon, Runnable positiveAction, Runnable negativeAction) {
        super(activity);
        view = createView(message, icon, null, false);
        setView(view);
        // Cancelable, unlike the constructor that takes string IDs for its buttons.
        setCancelable(true);
        setupSimpleButtons(activity, titleId, positiveAction, negativeAction);
    }

    public void setupButtons(int positiveTextId, int negativeTextId, int neutralTextId, final Runnable positiveAction, final Runnable negativeAction, final Runnable neutralAction) {
        // The positive button is always added, so positiveTextId must resolve to a string.
        setButton(BUTTON_POSITIVE, AndroidResources.getString(positiveTextId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        // The negative and neutral buttons are optional. An ID accepted by
        // CoreUtils.isZeroOrMaxInt, a failed lookup or blank text leaves the button out. For
        // example, negativeTextId 0 gives null text, so no negative button is added.
        String negativeText = null;
        // Any exception from the resource lookup is swallowed and leaves the text null, which
        // drops the button rather than failing construction.
        try {
            negativeText = CoreUtils.isZeroOrMaxInt(negativeTextId) ? null : AndroidResources.getString(negativeTextId);
        } catch (Exception e) {
        }
        if (CoreUtils.isNotBlank(negativeText)) {
            setButton(BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }
        String neutralText = null;
        try {
            neutralText = CoreUtils.isZeroOrMaxInt(neutralTextId) ? null : AndroidResources.getString(neutralTextId);
        } catch (Exception e) {
        }
        if (CoreUtils.isNotBlank(neutralText)) {
            setButton(BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
    }

    public void setupSimpleButtons(Activity activity, int titleId, final Runnable positiveAction, final Runnable negativeAction) {
        // The labels come from fixed string resources, not from the caller.
        setButton(BUTTON_POSITIVE, AndroidResources.getString(StringIds2.ai), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        // A negative button exists only when negativeAction is non-null, and its handler dismisses
        // the dialog before running the action.
        if (negativeAction != null) {
            setButton(BUTTON_NEGATIVE, AndroidResources.getString(StringIds2.P5), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }
    }

    public View getView() {
        return this.view;
    }

    public boolean isLinkEnabled() {
        return true;
    }

    /**
     * The check box is shown only for a non-blank label with linkEnabled true. The stub is
     * inflated once, and later calls reuse the existing box. With linkEnabled false, an existing
     * box is hidden. A blank label with linkEnabled true leaves the box as it is.
     */
    public final void setCheckBox(View v, String checkBoxLabel, boolean checkBoxValue, boolean linkEnabled) {
        if (CoreUtils.isNotBlank(checkBoxLabel) && linkEnabled) {
            if (checkBox == null) {
                ViewStub checkBoxViewStub = (ViewStub) v.findViewById(ViewIds.H6);
                checkBoxViewStub.inflate();
            }
            // The stub is replaced by its inflated content, so the box is found by a different ID
            // than the stub.
            checkBox = (CheckBox) v.findViewById(ViewIds.H8);
            checkBox.setText(checkBoxLabel);
            checkBox.setChecked(checkBoxValue);
            checkBox.setVisibility(View.VISIBLE);
        }
        else if (checkBox != null && !linkEnabled) {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * The constructors call this before subclass fields are initialized, so overrides of
     * getLayoutId and isLinkEnabled must not rely on subclass state.
     */
    public final View createView(String message, Drawable icon, String checkBoxLabel, boolean checkBoxValue) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(getLayoutId(), null);
        TextView textView;
        // A null message leaves the text view as the layout defines it.
        if (message != null) {
            textView = BaseUIUtil.findTextView(view, ViewIds.Lc);
            if (isLinkEnabled()) {
                Spanned html = BaseUIUtil.linkifyHtml(message);
                textView.setText(html);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                textView.setText(message);
            }
        }
        // Passes linkEnabled as true, so the check box appears whenever the label is non-blank.
        setCheckBox(view, checkBoxLabel, checkBoxValue, true);
        if (icon != null) {
            ImageView imageView = (ImageView) view.findViewById(ViewIds.bc);
            imageView.setImageDrawable(icon);
            imageView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public int getLayoutId() {
        return LayoutIds.o0;
    }

    /**
     * AlertDialog.getButton returns null until the dialog has created its buttons, and in that
     * case the color is skipped.
     */
    public void setButtonTextColor(int button, int colorResId) {
        TextView buttonTextView = getButton(button);
        if (buttonTextView != null) {
            buttonTextView.setTextColor(BaseUIUtil.getThemeColor(getContext(), colorResId));
        }
    }

    /**
     * Empty text hides the subtitle, and a layout without the subtitle view is skipped silently.
     */
    public void setSubtitle(String text) {
        TextView subtitleTextView = (TextView) view.findViewById(ViewIds.la);
        if (subtitleTextView == null) {
            return;
        }
        boolean hide = CoreUtils.isEmpty(text);
        subtitleTextView.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (!hide) {
            subtitleTextView.setText(text);
        }
    }

    /**
     * When links are enabled this uses htmlToSpanned rather than linkifyHtml and sets no movement
     * method, so it relies on the one set in createView. A missing text view is logged rather than
     * thrown.
     */
    public void updateMessage(String message) {
        TextView textView = BaseUIUtil.findTextView(view, ViewIds.Lc);
        if (textView != null) {
            if (isLinkEnabled()) {
                textView.setText(BaseUIUtil.htmlToSpanned(message), TextView.BufferType.SPANNABLE);
            }
            else {
                textView.setText(message);
            }
        }
        else {
            MessageUtils.logError(String.format("Failed update message %s since failed to find  TextView with id=%s", message, "R.id.label"));
        }
    }

}
