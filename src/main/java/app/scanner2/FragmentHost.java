/*
 * Gives a component dialog display, an ActivityHost and a subscription view.
 */
package app.scanner2;

import app.activity.base.ActivityHost;

public interface FragmentHost {
    public void showDialog(int i);

    public ActivityHost fragment();

    SubscriptionView subscription();

}
