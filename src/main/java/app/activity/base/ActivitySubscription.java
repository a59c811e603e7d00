/*
 * Subscription whose activity bind/unbind and subscribe/unsubscribe callbacks all do nothing,
 * passing true as the second argument to the BaseSubscription constructor.
 */
package app.activity.base;

import android.app.Activity;

import app.shared.activity.base.BaseSubscription;

/**
 * {@link BaseSubscription} with no-op callbacks.
 */
public class ActivitySubscription extends BaseSubscription {

  /**
   * Only the key varies per instance; the fixed true flag is passed to every ActivitySubscription.
   */
  public ActivitySubscription(BaseSubscription.SubscriptionKey key) {
    super(key, true);
  }

  @Override
  public void bindActivity(Activity activity) {
  }

  @Override
  public void unbindActivity(Activity activity) {

  }

  @Override
  public void onSubscribe() {
  }

  @Override
  public void onUnsubscribe() {
  }
}
