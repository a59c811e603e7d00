/*
 * Interface to alert subscription data: panel callback, conditions, selection flags, refresh, and
 * the current and pending AlertInfo.
 */
package app.alerts;

import alerts.AlertInfo;

import java.util.List;

public interface SubscriptionModel {
    void setCallback(OrderPanel loadSubscription);
    List getConditions();
    boolean[] getSelectedFlags();
    void refresh();
    AlertInfo getSubscription();
    AlertInfo getPendingSubscription();
}
