package sso;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import utils.BaseLogger;

/**
 * A task tied to a screen's fragment manager: start() adds a headless fragment, and the task runs while that fragment
 * is attached (so an SSO launch or a guided step does not outlive its screen). Subclasses either override the action
 * (execute / perform / onExecute) or take over a step (onAttach, onShow) and call the base step later, e.g. from a
 * click. After the action the task is dismissed.
 * Order: start -> onAttach -> onShow -> execute -> perform -> onExecute, then dismiss -> onDismiss, onHide.
 * A second start() while attached calls onRetry(); the screen going away before the task ends calls onCancel().
 */
public abstract class DialogTask {
    private static final BaseLogger LOG = new BaseLogger("DialogTask");

    private final FragmentManager fragmentManager;
    private final String tag = "DialogTask@" + Integer.toHexString(System.identityHashCode(this));
    private TaskFragment fragment;
    private boolean finished;

    public DialogTask(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Attaches the task to its screen; without a usable fragment manager the task runs at once. */
    public void start() {
        if (fragment != null && fragment.isAdded()) {
            onRetry();
            return;
        }
        finished = false;
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            onAttach();
            return;
        }
        TaskFragment taskFragment = new TaskFragment();
        taskFragment.task = this;
        fragment = taskFragment;
        fragmentManager.beginTransaction().add(taskFragment, tag).commitAllowingStateLoss();
    }

    /** The task's fragment is attached: shows the task. */
    public void onAttach() {
        onShow();
    }

    /** Runs the task's action and then dismisses the task. */
    public void onShow() {
        try {
            execute();
        } finally {
            dismiss();
        }
    }

    /** Started again while still attached: shows it again. */
    public void onRetry() {
        onShow();
    }

    public void execute() {
        perform();
    }

    public void perform() {
        onExecute();
    }

    /** The action; a task that only guides the user (shown, then dismissed) has none. */
    public void onExecute() {
        LOG.log(tag + " has no action", true);
    }

    /** The task's fragment went away (after dismiss or with its screen). */
    public void onHide() {
    }

    /** The screen went away before the task ended. */
    public void onCancel() {
    }

    /** The task ended (after its action). */
    public void onDismiss() {
    }

    public boolean isFinished() {
        return finished;
    }

    /** Ends the task: removes its fragment and calls onDismiss. */
    public void dismiss() {
        if (finished) {
            return;
        }
        finished = true;
        removeFragment();
        onDismiss();
    }

    /** Drops the task without its action: removes its fragment and calls onCancel. */
    public void cancel() {
        if (finished) {
            return;
        }
        finished = true;
        removeFragment();
        onCancel();
    }

    private void removeFragment() {
        TaskFragment taskFragment = fragment;
        fragment = null;
        if (taskFragment != null && taskFragment.isAdded() && !taskFragment.getParentFragmentManager().isDestroyed()) {
            taskFragment.getParentFragmentManager().beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }
    }

    /** The headless fragment that ties the task to its screen. */
    public static class TaskFragment extends Fragment {
        DialogTask task;

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (task == null) {
                // Recreated by the fragment manager: the task did not survive, drop the fragment.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            task.onAttach();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            DialogTask t = task;
            if (t != null) {
                t.onHide();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            DialogTask t = task;
            task = null;
            if (t != null && !t.finished) {
                t.fragment = null;
                t.finished = true;
                t.onCancel();
            }
        }
    }
}
