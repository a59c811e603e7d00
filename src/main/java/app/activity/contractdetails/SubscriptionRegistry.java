/*
 * Finds the subscription for a section descriptor, and registers a subscription together with an
 * int argument.
 */
package app.activity.contractdetails;

import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import app.shared.activity.base.BaseSubscription;

public interface SubscriptionRegistry {
    BaseSubscription locateSubscription(ContractDetails4SectionDescriptor contractDetails4SectionDescriptor);

    void registerSubscription(BaseSubscription baseSubscription, int i);
}
