package app.activity.base;

import app.client.TwsPlatform;

/** Host that can show the paper account disclaimer dialog. */
public interface PaperAccountHost {
  /**
   * Shows the paper account disclaimer when the host decides it is needed.
   */
  void showPaperAccountDisclaimerDialogIfNeeded();

  TwsPlatform service();
}
