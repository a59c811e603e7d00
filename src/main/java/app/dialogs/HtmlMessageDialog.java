/*
 * Shows an HTML message above a MessageViewHolder, which displays either a loading indicator or a
 * service response's explanation and link. The static factories choose button captions and
 * actions, turning up to two order-rejection options into neutral and positive buttons whose
 * actions log in with the option's action string. Each button click first dismisses the dialog,
 * then runs its own action, then runs the shared dismiss callback. setContent and hideLoading let
 * callers supply the response after the dialog is built.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.AndroidResources;

import java.util.List;

import app.net.ServiceResponse;

import orders.OrderFailResponse;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import shared.app.BaseAlertDialog;
import shared.app.BaseClient;

import text.CoreUtils;

public class HtmlMessageDialog extends BaseAlertDialog {

    /**
     * Owns the loading, explanation and link views inside the inflated layout.
     */
    public final MessageViewHolder messageHolder;

    public static HtmlMessageDialog create(Context context, String html, ServiceResponse response, Runnable dismiss, String positiveText, Runnable positiveAction, String neutralText, Runnable neutralAction) {
        return new HtmlMessageDialog(context, html, response, dismiss, positiveText, positiveAction, neutralText, neutralAction);
    }

    /**
     * Builds a single button with the default positive label that only dismisses the dialog and
     * then runs the dismiss callback.
     */
    public static HtmlMessageDialog createSimple(Context context, String linkHtml, ServiceResponse response, Runnable dismiss) {
        return create(context, linkHtml, response, dismiss, AndroidResources.getString(StringIds2.defaultPositiveLabel), null, null, null);
    }

    // One option becomes the positive button; with two, the first is neutral and the second positive
    public static HtmlMessageDialog createFromActions(Context context, String linkHtml, ServiceResponse response, Runnable dismiss, OrderFailResponse failResponse) {
        // Null or empty options fall back to the simple dialog. Three or more options leave every
        // caption and action null, so the constructor shows only the default positive label and no
        // neutral button. For example, three options give one default button that only dismisses.
        if (failResponse == null || failResponse.getOptions().isEmpty())
            return createSimple(context, linkHtml, response, dismiss);

        List<OrderFailResponse.OrderRejectOption> options = failResponse.getOptions();
        String positiveCaption;
        Runnable positiveAction;
        String neutralCaption;
        Runnable neutralAction;
        if (options.size() == 1) {
            OrderFailResponse.OrderRejectOption option = options.get(0);
            positiveCaption = option.getCaption();
            // An option with an empty action string still gets a button, but clicking it only
            // dismisses the dialog.
            positiveAction = CoreUtils.isNotEmpty(option.getAction()) ? () -> handleFirstAction(option) : null;
            neutralCaption = null;
            neutralAction = null;
        } else if (options.size() == 2) {
            OrderFailResponse.OrderRejectOption firstOption = options.get(0);
            neutralCaption = firstOption.getCaption();
            neutralAction = CoreUtils.isNotEmpty(firstOption.getAction()) ? () -> handleSecondAction(firstOption) : null;
            OrderFailResponse.OrderRejectOption secondOption = options.get(1);
            positiveCaption = secondOption.getCaption();
            positiveAction = CoreUtils.isNotEmpty(secondOption.getAction()) ? () -> handleThirdAction(secondOption) : null;
        } else {
            positiveCaption = null;
            positiveAction = null;
            neutralCaption = null;
            neutralAction = null;
        }
        return create(context, linkHtml, response, dismiss, positiveCaption, positiveAction, neutralCaption, neutralAction);
    }

    /**
     * Each of the three handlers passes the option's action string to loginWithUser; they differ
     * only in which button calls them.
     */
    public static void handleFirstAction(OrderFailResponse.OrderRejectOption option) {
        BaseClient.getInstance().loginWithUser(option.getAction());
    }

    public static void handleSecondAction(OrderFailResponse.OrderRejectOption option) {
        BaseClient.getInstance().loginWithUser(option.getAction());
    }

    public static void handleThirdAction(OrderFailResponse.OrderRejectOption option) {
        BaseClient.getInstance().loginWithUser(option.getAction());
    }

    public HtmlMessageDialog(Context context, String html, ServiceResponse response, Runnable dismiss, String positiveText, Runnable positiveAction, String neutralText, Runnable neutralAction) {
        super(context);
        setCancelable(true);
        // Inflated without a parent view; setView then makes it the dialog's content.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.htmlMessageDialog, (ViewGroup) null);
        setView(viewGroup);
        this.messageHolder = new MessageViewHolder(viewGroup);
        TextView textView = (TextView) viewGroup.findViewById(ViewIds.htmlMessage);
        textView.setText(Html.fromHtml(html));
        // An empty or missing caption falls back to the default label, so a positive button always
        // exists.
        if (CoreUtils.isEmpty(positiveText)) {
            positiveText = AndroidResources.getString(StringIds2.defaultPositiveLabel);
        }
        // -1 and -3 are the platform codes for the positive and neutral buttons. The neutral
        // button is added only when it has a caption.
        setButton(-1, positiveText, (dialog, which) -> onPrimaryClick(positiveAction, dismiss, dialog, which));
        if (CoreUtils.isNotEmpty(neutralText)) {
            setButton(-3, neutralText, (dialog, which) -> onSecondaryClick(neutralAction, dismiss, dialog, which));
        }
        // A null response starts the loading animation, which runs until setContent supplies a
        // response.
        this.messageHolder.bindContent(response);
    }

    public final void onPrimaryClick(Runnable positiveHandler, Runnable dismissHandler, DialogInterface dialog, int which) {
        // Dismissal comes first, so the handler runs with the dialog already closed. The dismiss
        // callback always runs last, even when no handler is given.
        dismiss();
        if (positiveHandler != null) {
            positiveHandler.run();
        }
        if (dismissHandler != null) {
            dismissHandler.run();
        }
    }

    /**
     * Uses the same order as onPrimaryClick, for the neutral button.
     */
    public final void onSecondaryClick(Runnable secondaryHandler, Runnable dismissHandler, DialogInterface dialog, int which) {
        dismiss();
        if (secondaryHandler != null) {
            secondaryHandler.run();
        }
        if (dismissHandler != null) {
            dismissHandler.run();
        }
    }

    public void hideLoading() {
        this.messageHolder.hideLoading();
    }

    /**
     * Replaces the loading state or earlier content with this response; passing null shows the
     * loading state again.
     */
    public void setContent(ServiceResponse serviceResponse) {
        this.messageHolder.bindContent(serviceResponse);
    }
}
