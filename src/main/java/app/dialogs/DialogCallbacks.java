/*
 * Contract for a dialog to expose an action to run on dismissal and to report whether it counts as
 * complete.
 */
package app.dialogs;

public interface DialogCallbacks {

    Runnable getDismissAction();
    boolean isComplete();
}
