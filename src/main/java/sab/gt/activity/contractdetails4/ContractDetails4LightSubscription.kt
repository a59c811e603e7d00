package sab.gt.activity.contractdetails4

import app.activity.contractdetails.ContractDetailsState
import app.contractdetails.section.ContractDetails4Subscription
import app.shared.activity.base.BaseSubscription
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic

/**
 * Subscription of a light contract details page: like a tab, a section container whose presenter
 * passes record updates to the fragment, which adds its section fragments from them.
 */
class ContractDetails4LightSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsState
) : ContractDetails4Subscription(key, fragLogic, contractDetailsData, ContractDetails4SectionDescriptor.TAB_CONTAINER) {

    override fun loggerName(): String = "ContractDetails4LightSubscription"
}
