/*
 * Wires the OK and Cancel buttons of a dialog layout to a caption and a Runnable each. The
 * constructor looks both buttons up under root by fixed ids and sets their text and click
 * handlers. A button is shown only when its action is non-null. Both buttons are exposed as public
 * final fields for later changes, and either may be null when the layout lacks it.
 */
package app.activity.base;

import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import res.ViewIds;
import text.CoreUtils;

/**
 * Common helper to initialize a pair of Cancel/OK buttons on a dialog.
 *
 * To retrieve buttons: {@link #primaryButton}
 * {@link #secondaryButton}
 *
 */
@SuppressWarnings("WeakerAccess")
public class DialogButtons {

  /**
   * Null when root has no view with the alert_button_okay id.
   */
  public final Button primaryButton;
  public final Button secondaryButton;

  public DialogButtons(
      View root,
      final CharSequence primaryCaption,
      @Nullable final Runnable primaryAction, @Nullable CharSequence secondaryCaption,
      @Nullable final Runnable secondaryAction) {
    // Missing buttons are tolerated: each block below runs only when the lookup found the view.
    primaryButton = root.findViewById(ViewIds.alert_button_okay);
    if (primaryButton != null) {
      // An empty or null caption leaves the text already set in the layout.
      if (CoreUtils.isNotEmpty(primaryCaption)) {
        primaryButton.setText(primaryCaption);
      }
      // Visibility follows the action: with a null primaryAction the button is GONE and gets no
      // listener, so it cannot fire.
      primaryButton.setVisibility(primaryAction != null ? View.VISIBLE : View.GONE);
      if (primaryAction != null) {
        primaryButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            primaryAction.run();
          }
        });
      }
    }
    secondaryButton = root.findViewById(ViewIds.alert_button_cancel);
    if (secondaryButton != null) {
      // secondaryCaption is nullable and handled like the primary caption; an empty value keeps
      // the layout text.
      if (CoreUtils.isNotEmpty(secondaryCaption)) {
        secondaryButton.setText(secondaryCaption);
      }
      // Same rule as the primary button, for example a null secondaryAction gives a one-button
      // dialog.
      secondaryButton.setVisibility(secondaryAction == null ? View.GONE : View.VISIBLE);
      if (secondaryAction != null) {
        secondaryButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            secondaryAction.run();
          }
        });
      }
    }
  }
}
