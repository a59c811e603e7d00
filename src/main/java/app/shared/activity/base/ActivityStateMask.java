package app.shared.activity.base;

import android.app.Activity;

import text.FlagSet;

import utils.MessageUtils;

/**
 * Bit mask representation of the Activity State
 */
public class ActivityStateMask extends FlagSet {

    /**
     * Reference to the activity, this object is attached
     */
    public Activity activity;

    /**
     * Creates state mask
     * @param activity
     */
    public ActivityStateMask(Activity activity) { this.activity = activity; }

    /**
     * @return true if the instance state has been saved since the last resume
     */
    public boolean isSaveInstanceState() { return hasFlags(1L); }

    /**
     * @return true if the activity is paused
     */
    public boolean isPaused() { return hasFlags(2L); }

    /**
     * @return true if the activity has been destroyed
     */
    public boolean isDestroyed() { return hasFlags(4L); }

    /**
     * @return true if onCreate() was called and the activity is not destroyed
     */
    public boolean isCreated() { return hasFlags(8L); }

    /**
     * @return true if the activity is marked as finishing
     */
    public boolean isFinishing() { return hasFlags(16L); }

    /**
     * @return true if the activity is visible.
     */
    public boolean isVisible() { return hasFlags(32L); }

    /**
     * @return true if activity is created and not destroyed and not finishing
     */
    public boolean isActive() {
        // Paused or invisible activities still count as active.
        return isCreated() && !isDestroyed() && !isFinishing();
    }

    public boolean hasState(long flag) { return hasFlags(flag); }

    public void addState(long flag) { addFlags(flag); }

    public void removeState(long flag) { tryRemoveFlags(flag); }

    /** @return true once the activity is finishing or destroyed */
    public boolean isFinished() {
        return isFinishing() || isDestroyed();
    }

    /** @return true while the activity is re-created (its state was saved before the destroy) */
    public boolean isRecreating() {
        return isSaveInstanceState();
    }

    public boolean stateSaved() {
        return isSaveInstanceState();
    }

    public boolean isSaved() {
        return isSaveInstanceState();
    }

    public boolean isStateSaved() {
        return isSaveInstanceState();
    }

    public boolean isResumed() {
        return isVisible();
    }

    /** @return true when the activity was created from a saved state */
    public boolean isRestored() {
        return hasFlags(128L);
    }

    /** Marks an activity created from a saved state (onCreate with a bundle). */
    public void onRestoreState() {
        addFlags(128L);
    }

    /** @return true while no user action should start: paused, finishing or saving its state */
    public boolean isBusy() {
        return isPaused() || isFinishing() || isSaveInstanceState();
    }

    /**
     * Set finish flag.
     */
    public void finish() { addFlags(16L); }

    /**
     * Log state transition
     * @param info
     */
    public void logState(String info) {
        MessageUtils.logInfo(
                "ActivityStateMask. New state for " + activity + " is:" + info + ". States: " +  this.toString());
    }

    public void onCreateState()
    {
        addFlags(8L);
        logState("Create");
    }


    public void onDestroyState()
    {
        // Destroy clears the visible and created flags but leaves paused and finishing set. The
        // activity reference is dropped to release it.
        addFlags(4L);
        tryRemoveFlags(32L);
        tryRemoveFlags(8L);
        logState("Destroy");
        activity = null;
    }

    public void onPauseState()
    {
        addFlags(2L);
        tryRemoveFlags(32L);
        logState("Pause Invisible");
    }


    public void onResumeState(){

        // Resuming clears the saved-state flag, so isSaveInstanceState is true only between a save
        // and the next resume.
        tryRemoveFlags(1L);
        tryRemoveFlags(2L);
        addFlags(32L);
        logState("Resume Visible");
    }

    public void onSaveInstanceState(){
        addFlags(1L);
        logState("SaveInstanceState");
    }

    /**
     * @return short info about mask, format "flag1 flag2 ..."
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isCreated()) sb.append("created ");
        if (isPaused()) sb.append("paused ");
        if (isVisible()) sb.append("visible ");
        if (isFinishing()) sb.append("finishing ");
        if (isSaveInstanceState()) sb.append("save instance ");
        if (isDestroyed()) sb.append("destroyed ");
        return sb.toString();
   }
}
