/*
 * Shows server messages delivered as ActionSet objects. showMessage sends an ACCOUNT_APPROVED
 * display rule to a dialog and every other rule to an ActionSnackbar. showCqePendingTasksDialog
 * adds a bottom sheet for CQE pending task messages and hands any other ActionSet to showMessage.
 * The snackbar layout is derived from the message title and the count and caption of its actions.
 * Taps open URLs through Client, or open a bottom sheet listing all actions.
 */
package app.activity.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.client.Client;
import app.net.CqeManager;
import app.net.CqePortalMessage;
import app.notify2.ActionSet;
import sab.gt.activity.openaccount.AccountApprovedDialog;
import sab.gt.app.R;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.AlertDialogFragment;
import app.shared.ui.component.ActionSnackbar;
import app.shared.ui.component.ActionsBottomSheetFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.MobileTool;
import text.CoreUtils;
import utils.MessageUtils;

public abstract class ServerMessageDisplay {

  public static boolean hasReloginLiveItem(List<ActionSet.ActionItem> items) {
    // True when at least one item passes isReloginLiveItem after filtering.
    return MessageUtils.isNotEmptyCollection(BaseUIUtil.filterList(items,
        ServerMessageDisplay::isReloginLiveItem));
  }

  /**
   * Maps the item URL to a MobileTool. If parsing or the lookup throws, the exception is logged,
   * tool stays null and the item counts as not a relogin item.
   */
  public static boolean isReloginLiveItem(ActionSet.ActionItem item) {
    MobileTool tool = null;
    try {
      tool = MobileTool.getMobileToolByURI(Uri.parse(item.getUrl()));
    } catch (Exception e) {
      MessageUtils.logException(e);
    }
    return CoreUtils.objectsEqual(tool, MobileTool.RELOGIN_LIVE);
  }

  public static void openMessageLink(ActionSet actionSet, View view) {
    // Opens the ActionSet's rule text as the URL; the view argument is not used.
    Client.getInstance().openUrl(actionSet.getRuleText(), true);
  }

  public static void openMessageItemLink(ActionSet.ActionItem action, View view) {
    Client.getInstance().openUrl(action.getUrl(), true);
  }

  public static void showActionsSheet(BaseActivity activity, ActionSet actionSet, View view) {
    // Shows the bottom sheet listing the actions of the message; the view argument is not used.
    ActionsBottomSheetFragment.Companion.show(
        activity, actionSet);
  }

  public static void showAccountApprovedDialog(BaseActivity activity, ActionSet actionSet) {
    FragmentManager fm = activity.getSupportFragmentManager();
    // Checks the display rule again, so a direct call with any other rule falls back to the
    // snackbar.
    if ("ACCOUNT_APPROVED".equalsIgnoreCase(actionSet.getDisplayRule())) {
      List<ActionSet.ActionItem> actions = actionSet.getActions();
      // A null or empty action list counts as 0 items. For example, with one action the first
      // caption becomes the positive button, the negative button stays null and the first action's
      // URL is passed to the dialog.
      int items = MessageUtils.isEmptyCollection(actions) ? 0 : actions.size();
      String positiveBtnText = items > 0 ? actions.get(0).getCaption() : null;
      String negativeBtnText = items > 1 ? actions.get(1).getCaption() : null;
      Bundle args = AlertDialogFragment.createFragmentBundle(
          0, null, actionSet.getId(), positiveBtnText, negativeBtnText);
      args.putString(AccountApprovedDialog.Companion.getUrlKey(),
          items > 0 ? actions.get(0).getUrl() : null);
      AccountApprovedDialog dialog = new AccountApprovedDialog();
      dialog.setArguments(args);
      dialog.show(fm, null);
    } else {
      MessageUtils.logError(
          "Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
      // For any other rule the message is shown as a snackbar instead.
      showMessageSnackbar(activity, actionSet);
    }
  }

  public static void showMessageSnackbar(BaseActivity activity, ActionSet actionSet) {
    // A non-empty title puts the snackbar in status mode, with the title shown as a link.
    boolean statusOnlyView = CoreUtils.isNotEmpty(actionSet.getTitle());
    // Example: no title and one action gives statusOnlyView false and hasExtraAction true; a title
    // with two actions gives hasExtraAction false.
    boolean hasExtraAction = actionSet.getActions().size() == 0
        || !statusOnlyView && actionSet.getActions().size() == 1;
    // Divider mode needs no title plus either no actions or a single-word first caption, for
    // example "Open" but not "View details".
    boolean dividerMode = (actionSet.getActions().size() == 0
        || ((ActionSet.ActionItem) actionSet.getActions().get(0)).getCaption().split(" ").length == 1)
        && !statusOnlyView;
    int duration;
    if (ServerMessageDisplay.hasReloginLiveItem(
        actionSet.getActions())) {
      // shown until dismissed
      duration = -2;
    } else {
      duration = ActionSnackbar.DEFAULT_DURATION;
    }
    ActionSnackbar snackbar = ActionSnackbar.make(
        activity.snackBarView(), duration, hasExtraAction, dividerMode);
    // The message body is the ActionSet id, parsed as HTML and drawn at 0.9 of the normal text
    // size.
    Spanned messageText = Html.fromHtml(actionSet.getId());
    Spannable span = new SpannableString(messageText);
    span.setSpan(new RelativeSizeSpan(0.9f), 0, span.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    snackbar.setMessage(span);
    // The message text opens the rule text URL when tapped, but only when that text is non-empty.
    if (CoreUtils.isNotEmpty(actionSet.getRuleText())) {
      snackbar.getView().findViewById(R.id.snackbar_text)
          .setOnClickListener(
              view -> openMessageLink(actionSet, view));
    }
    if (statusOnlyView) {
      snackbar.setLink(true, actionSet.getTitle());
    }
    // With an extra action, the first action's caption becomes the snackbar button. Otherwise the
    // close control opens the full actions sheet.
    if (actionSet.getActions().size() > 0 && hasExtraAction) {
      final ActionSet.ActionItem action = (ActionSet.ActionItem) actionSet.getActions().get(0);
      snackbar.setAction(action.getCaption(),
          view -> openMessageItemLink(action, view));
    } else if (!hasExtraAction) {
      snackbar.setCloseAction(
          view -> showActionsSheet(activity, actionSet, view));
    }
    snackbar.show();
  }

  public static void showMessage(BaseActivity activity, ActionSet actionSet) {
    // ACCOUNT_APPROVED is compared ignoring case and sent to the dialog.
    if ("ACCOUNT_APPROVED".equalsIgnoreCase(actionSet.getDisplayRule())) {
      showAccountApprovedDialog(activity, actionSet);
    } else {
      showMessageSnackbar(activity, actionSet);
    }
  }

  public static void showCqePendingTasksDialog(BaseActivity activity, ActionSet actionSet) {
    FragmentManager fm = activity.getSupportFragmentManager();
    // Only CqePortalMessage objects can be shown as the pending tasks sheet; any other ActionSet
    // goes to showMessage.
    if (actionSet instanceof CqePortalMessage) {
      CqePortalMessage message = (CqePortalMessage) actionSet;
      // A CQE message of any other type shows nothing from this method.
      if (CoreUtils.stringsEqual("pending_portal_tasks", message.getType())) {
        Bundle args = new Bundle();
        // The sheet receives the URL, text and button caption under cqe.* keys in its arguments.
        args.putString("cqe.url", message.getRuleText());
        args.putString("cqe.message", message.getId());
        args.putString("cqe.linkcaption", message.getButtonText());
        CqePendingTasksBottomSheetFragment frag = new CqePendingTasksBottomSheetFragment();
        frag.setArguments(args);
        frag.show(fm, null);
        // Pending tasks are cleared once the sheet is shown, and the display time is stored when a
        // user storage instance exists.
        CqeManager.getManager().clearPendingTasks();
        PersistentSettingsApi pst = UserPersistentStorage.getInstance();
        if (pst != null) {
          pst.setLastShownToastPendingTasks(System.currentTimeMillis());
        }
      }
    } else {
      ServerMessageDisplay.showMessage(activity, actionSet);
    }
  }

}
