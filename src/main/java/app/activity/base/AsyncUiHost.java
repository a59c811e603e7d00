package app.activity.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

import app.shared.activity.base.BaseSubscription;

import app.notify2.ActionSet;
import app.notify2.TypeAndId;

/**
 * Interface for Activities/Fragments which can show async UI: snackbars, wizards and dialogs
 */
public interface AsyncUiHost extends FeedbackHost {
  /** @return root view of Activity/Fragment to show snackbar with */
  ViewGroup snackBarView();

  /** Called to show snackbar with text/buttons as ActionSet */
  void showAsyncToastSnackbar(ActionSet toastSnackbar);

  /** Called to show async wizard */
  void showAsyncWizard( TypeAndId typeAndId );

  /** Event handler called when user clicks a config menu item from page */
  void onPageConfigMenuClick(View sourceView);

  /** @return whether async dialog can recreate some blocking windows */
  default boolean allowAsyncDialogRecreate() { return true; }

  /** @return true if the activity may accept the async pending wizard to show on own activity context.*/
  default boolean allowAsyncWizard() { return true; }

  /**
   * Default allows toasts; hosts override this to suppress them.
   */
  default boolean allowAsyncToast() { return true; }

  Context getContext();

  default public void onReconfigure(Intent intent) { }

  public BaseSubscription.SubscriptionKey createSubscriptionKey();


  public boolean isCollapsing();

  /**
   * Shared by every implementer, so request ids are unique across the whole process.
   */
  public static AtomicInteger requestIdCounter = new AtomicInteger(0);

  /**
   * @return how many request were called for current process
   */
  public static int nextRequestId() {
    // Increments first, so the first id returned is 1.
    return requestIdCounter.addAndGet(1);
  }
}
