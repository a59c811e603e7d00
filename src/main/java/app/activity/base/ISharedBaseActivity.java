package app.activity.base;

import app.shared.activity.base.BaseSubscription;

/**
 * The app's base activity as its fragments and sheets see it: the key its subscriptions are made under (a child
 * subscription's key names it as parent). BaseActivity implements it.
 */
public interface ISharedBaseActivity {
    BaseSubscription.SubscriptionKey createSubscriptionKey();
}
