/*
 * Confirmation dialog for queued roll prompts, shown under dialog id 60 for the prompt at the head
 * of CommandQueue. Confirming by button or by a link in the text dequeues that prompt and, if more
 * remain, asks RolloverProcessor to show the next.
 */
package app.quotes;

import android.app.Activity;
import android.app.Dialog;

import app.contract2.PromptRequest;
import app.flags.CommandQueue;
import app.shared.ui.OrderDialog;
import app.shared.ui.component.LinkTextView;
import utils.MessageUtils;

public class FutureRollDialog extends OrderDialog {

    public FutureRollDialog(Activity ownerActivity, PromptRequest msg) {
        super(ownerActivity, 60, msg, false);
        // Links in both the link view and the message view run the same confirm step on the owner
        // activity.
        Runnable onInstrumentClick = new Runnable() {
            @Override
            public void run() { onConfirm(getOwnerActivity()); }
        };
        if (linkView instanceof LinkTextView) {
            linkView.linkClickCallback(onInstrumentClick, false);
        }
        if (messageView instanceof LinkTextView) {
            ((LinkTextView)messageView).linkClickCallback(onInstrumentClick, false);
        }
    }

    public static Dialog createFutureRollDialog(final Activity activity) {
        MessageUtils.logInfo("FutureRollDialog.create() activity=" + activity);
        // peek leaves the prompt queued; only onConfirm removes it.
        final PromptRequest prompt = CommandQueue.getInstance().peek();
        if (prompt == null) {
            MessageUtils.logError("Prompt Message is null");
            return null;
        }
        return new FutureRollDialog(activity, prompt);
    }

    @Override
    public void onConfirm(final Activity res) {
        CommandQueue q = CommandQueue.getInstance();
        final boolean shouldShowMore = q.dequeue();
        MessageUtils.logInfo("FutureRollDialog.onFutRollOk() haveMore=" + shouldShowMore);
        // Same id 60 as given to the constructor, so this removes the dialog being confirmed.
        res.removeDialog(60);
        if (shouldShowMore) {
            // Posted so the next dialog is shown on a later turn of the UI thread, after this
            // handler and the removal have returned.
            res.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    MessageUtils.logInfo("  show more FutRollDialog");
                    RolloverProcessor.showIfMore(res);
                }
            });
        }
    }
}
