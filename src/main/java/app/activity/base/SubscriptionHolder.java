package app.activity.base;

import app.shared.activity.base.BaseSubscription;

/** impl by classes which have a subscription */
public interface SubscriptionHolder
{
  /** get linked subscription */

  BaseSubscription getSubscription();
}
