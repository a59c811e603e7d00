package app.activity.base;

/**
 * Host that can show an FYI button in the header.
 */
public interface HeaderFyiHost {

  /**
   * Whether the header shows an FYI button.
   */
  boolean showHeaderFyiButton();

  BaseActivityController baseLogic();
}
