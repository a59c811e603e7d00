/*
 * Feedback is allowed by default exactly when the platform feature flag in AllowedFeatures is on.
 */
package app.activity.base;

import control.AllowedFeatures;

public interface FeedbackCapable {
  default boolean allowFeedback() {
    return AllowedFeatures.isPlatformFeatureEnabled();
  }
}
