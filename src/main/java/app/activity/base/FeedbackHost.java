/*
 * Host that decides whether to show a feedback button, sets up its listeners and opens the
 * feedback form.
 */
package app.activity.base;

public interface FeedbackHost extends FeedbackCapable {

  boolean showFeedbackButton();

  void setupFeedbackListeners();

  void startFeedbackForm();
}
