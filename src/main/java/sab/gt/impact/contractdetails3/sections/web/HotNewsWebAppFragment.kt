/*
 * Shows a hot-news web app inside the contract details screen. The fragment creates a
 * HotNewsWebAppSubscription whose URL logic gives the source tag "CD" and reports itself enabled.
 * Once the page reports its content visible, the subscription asks the fragment's container to
 * show this section by the fragment's tag, so the section's appearance waits on the page.
 */
package sab.gt.impact.contractdetails3.sections.web

import app.shared.activity.base.BaseSubscription
import app.shared.web.WebAppParams

import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic

import app.activity.contractdetails.ContractDetailsUrlLogic

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsWebAppSubscription>() {

    override fun loggerName(): String = "HotNewsWebAppFragment"

    class HotNewsWebAppSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): ContractDetailsWebappSubscription (key, params) {
        override fun createUrlLogic(): RestWebAppUrlLogic = HotNewsUrlLogic(webAppParams)

        /**
         * The page's content is shown or hidden (WebDrivenSubscription's hook, called once the page is
         * ready). Only a change to visible is acted on; becoming hidden doesn't hide the section here.
         */
        override fun setContentVisible(visible: Boolean) {
            super.setContentVisible(visible)
            // A null host skips the step, as does a missing container; a fragment without a tag
            // makes the tag!! call throw.
            val fragment = hostFragment() as HotNewsWebAppFragment?
            if (fragment != null && visible) {
                fragment.container()?.run {
                    showSection(fragment.tag!!)
                }
            }
        }

        inner class HotNewsUrlLogic(params: WebAppParams?) : ContractDetailsUrlLogic(params, this@HotNewsWebAppSubscription) {
            override fun getSourceTag(): String = "CD"
            /**
             * Reports enabled in every case and does no check of its own.
             */
            override fun isEnabled(): Boolean = true
        }
    }

    /**
     * Takes no record, unlike the single-widget fragment, so creating it has no precondition here.
     */
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): HotNewsWebAppSubscription {
        return HotNewsWebAppSubscription(key, params)
    }
}
