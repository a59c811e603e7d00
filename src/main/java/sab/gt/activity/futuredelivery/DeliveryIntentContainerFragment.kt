/*
 * Hosts a DeliveryIntentFragment inside a container with an account selector, passing this
 * fragment's own arguments to the child and accepting every account.
 */
package sab.gt.activity.futuredelivery

import account.Account

import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector

class DeliveryIntentContainerFragment : ContainerForWebAppWithAccountSelector<DeliveryIntentFragment>() {

    override fun createChildWebAppFragment(): DeliveryIntentFragment {
        return DeliveryIntentFragment.createFragmentInstance(arguments)
    }

    override fun accountAcceptable(account: Account): Boolean = true

    /**
     * Returns a fixed value of 1 for every call.
     */
    override fun accountChooserAllocations(): Long = 1L
}
