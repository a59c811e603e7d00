/*
 * Controls when and how a BaseActivity shows feedback UI. A tap on any feedback view marks the
 * tooltip as shown in user storage, takes a screenshot of the window and opens the feedback bottom
 * sheet, labelled with the current screen name. scheduleFeedbackCheck registers a one-shot global
 * layout listener when the login counter is exactly 5 and the tooltip has not been shown yet. On
 * internal builds, that listener starts an ImpactFeedbackTooltip session. The session is kept in
 * feedbackSession: onCreate restores it from the saved Bundle and onRestore writes its state into
 * the given Bundle.
 */
package app.feedback;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import control.AllowedFeatures;

import java.util.List;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.activity.feedback.FeedbackBottomSheet;
import shared.app.CounterMgr;
import app.shared.log.Uploader;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

/** Handles the display of feedback UI. */
public class FeedbackPrompter {
  public final BaseActivity activity;

  public FeedbackPrompter(BaseActivity activity) {
    this.activity = activity;
  }

  /**
   * Delegates to the activity; onCreate, onRestore and attachClickListeners all return early when
   * this is false.
   */
  public final boolean canShowFeedback() {
    return activity.showFeedbackButton();
  }

  public List<View> getClickableFeedbackViews() {
    return activity.getFeedbackViews();
  }

  public final void onFeedbackClicked(View v) {
    // With no user storage instance the click does nothing at all, not even opening the sheet.
    PersistentSettingsApi userStorage = UserPersistentStorage.getInstance();
    if (userStorage != null) {
      userStorage.setFeedBackTooltipShown(true);
      String screenName = getScreenName();
      showFeedbackSheet(screenName);
    }
  }

  public void onCreate(Bundle savedState) {
    if (!canShowFeedback()) {
      return;
    }
    View contentView = activity.contentView();
    if (AllowedFeatures.isInternalBuild()) {
      // A session is rebuilt only when the saved bundle records that the tooltip was showing;
      // otherwise feedbackSession keeps its current value.
      boolean canRestoreSession = ImpactFeedbackTooltip.Companion.wasShown(savedState);
      if (canRestoreSession) {
        feedbackSession = new ImpactFeedbackTooltip(activity, contentView);
        feedbackSession.restoreState(savedState, contentView);
      }
    }
  }

  public void onRestore(Bundle outState) {
    if (!canShowFeedback()) {
      return;
    }
    // feedbackSession stays null until it is restored in onCreate or started by
    // startFeedbackSession, so the null check guards both paths.
    if (AllowedFeatures.isInternalBuild() && feedbackSession != null) {
      feedbackSession.saveState(outState);
    }
  }

  public ImpactFeedbackTooltip feedbackSession;

  public final String getScreenName() {
    // The default is the simple name of this prompter's own class; it is replaced by the hosted
    // fragment's class name only when the activity is a BaseSingleFragmentActivity whose fragment
    // is non-null.
    String name = getClass().getSimpleName();
    if (activity instanceof BaseSingleFragmentActivity) {
      BaseSingleFragmentActivity activityFragment = (BaseSingleFragmentActivity) activity;
      ActivityHost fragment = activityFragment.fragment();
      if (fragment != null) name = fragment.getClass().getSimpleName();
    }
    return name;
  }

  public void attachClickListeners() {
    if (!canShowFeedback()) {
      return;
    }
    List<View> views = getClickableFeedbackViews();
    for (View v : views) {
      // Every feedback view gets the same handler, which receives the clicked view.
      v.setOnClickListener(v1 -> onFeedbackClicked(v1));
    }
  }

  public void scheduleFeedbackCheck() {
    PersistentSettingsApi userStorage = UserPersistentStorage.getInstance();
    if (userStorage != null) {
      int count = CounterMgr.getCount(CounterMgr.CounterType.LOGIN);
      // Fires only when the count equals 5 exactly, so a user past the fifth counted login never
      // gets the tooltip from this path.
      boolean show = count == 5 && !userStorage.isFeedBackTooltipShown();
      if (show) {
        activity.contentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      }
    }
  }

  /**
   * Visibility and the feedback views are checked again when layout happens, not when the listener
   * is registered.
   */
  public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (activity.showFeedbackButton() && !activity.getFeedbackViews().isEmpty()) {
            UserPersistentStorage.getInstance().setFeedBackTooltipShown(true);
            if (AllowedFeatures.isInternalBuild()) {
              startFeedbackSession();
            }
          }
          // The listener removes itself after the first layout pass whatever the outcome, so a
          // failed check is not retried on later layouts.
          activity.contentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      };

  public static void countLogin() {
    CounterMgr.increaseCount(CounterMgr.CounterType.LOGIN);
  }

  /**
   * Starts a new {@link ImpactFeedbackTooltip} section.
   */
  public final void startFeedbackSession() {
    // Replaces any existing session object without saving its state.
    feedbackSession = new ImpactFeedbackTooltip(activity, activity.contentView());
    feedbackSession.show();
  }

  public void showFeedbackSheet(String trigger) {
    // The screenshot is taken before the sheet is shown, so the capture holds the screen the user
    // was on.
    Uploader.takeScreenshot(activity.getWindow().getDecorView());
    FeedbackBottomSheet.showFeedback(activity.getSupportFragmentManager(), trigger);
  }

  /** The feedback sheet under the names its callers use (the trigger is the screen or menu it was opened from). */
  public void showFeedback(String trigger) {
    showFeedbackSheet(trigger);
  }

  public void startFeedback(String trigger) {
    showFeedbackSheet(trigger);
  }

  public void requestFeedback(String trigger) {
    showFeedbackSheet(trigger);
  }

  public void show(String trigger) {
    showFeedbackSheet(trigger);
  }
}
