package app.notify;

import android.app.Activity;

import app.contract2.PromptRequest;
import app.dialogs.SelectionDialog;

/**
 * Shows the prompts that arrive from the server while the app runs (shared.app.AsyncPromptHandler):
 * a prompt is queued from any thread and shown on the current activity.
 */
public interface AsyncDialogHandler {

    /** Queues a prompt that arrived; it is shown on the UI thread. */
    void addPrompt(PromptRequest prompt);

    /** Closes the prompt dialog shown on the activity. */
    void dismiss(Activity activity);

    /** Drops every queued prompt. */
    void clear();

    /** Shows the latest queued prompt on the activity. */
    void show(Activity activity);

    /** The prompt dialog shown now, or null. */
    SelectionDialog getDialog();
}
