/*
 * Connects one contract-details section to a RecordFragmentController and registers itself with
 * the section's subscription registry during construction. The lifecycle drives the controller.
 * When isPresenterEnabled allows it, onStart and onStop register or unregister the controller's
 * listener and then call the onActivate or onDeactivate hook. Fragment attach and detach pass the
 * ContractDetails4Fragment to the controller and take it back. createPresenter and createPartFlags
 * are called from init, so subclass overrides run before subclass properties are initialised.
 * openContractDetails opens another contract-details screen through a one-shot state that waits
 * for an Activity.
 */
package app.contractdetails.section

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.activity.base.ActivityHost
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import app.contract2.ContractDetailsOpener
import app.flags.IntFlags
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import control.Record
import portfolio.TagSet
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.contractdetails4.RecordFragmentController
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic

open class ContractDetails4Subscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        protected val contractDetailsData: ContractDetailsState,
        protected val sectionDescriptor: ContractDetails4SectionDescriptor
) : ActivityStateHost(key, true) {

    /**
     * Built once in init from the record, sectionMktDataFlags() and createPartFlags(); every
     * lifecycle method below relies on it.
     */
    protected val presenter: RecordFragmentController
    /**
     * The descriptor derives the flags from this contract's state; init calls this, so both
     * constructor values must be usable at construction.
     */
    protected fun sectionMktDataFlags(): IntFlags {
        return sectionDescriptor.sectionMktDataFlags(contractDetailsData)
    }

    /**
     * Open factory; a subclass can return a RecordFragmentController subclass configured
     * differently.
     */
    protected open fun createPresenter(record: Record, mktFlags: IntFlags, partFlags: TagSet): RecordFragmentController {
        return RecordFragmentController(record, mktFlags, partFlags)
    }

    /**
     * Checked in both onStart and onStop, so an override should answer the same in both to keep
     * register and unregister paired.
     */
    protected open fun isPresenterEnabled(): Boolean {
        return true
    }

    protected open fun createPartFlags(): TagSet {
        return TagSet()
    }

    /**
     * Runs after the listener is registered; onDeactivate likewise runs after it is unregistered.
     */
    protected open fun onActivate() {
    }

    protected open fun onDeactivate() {
    }

    override fun loggerName(): String {
        return "ContractDetails4SectionSubscription"
    }

    override fun onFragmentDetached(fragment: ActivityHost) {
        presenter.detachFragment()
        super.onFragmentDetached(fragment)
    }

    /**
     * The cast throws ClassCastException for any other ActivityHost, so this subscription may only
     * be hosted by a ContractDetails4Fragment.
     */
    override fun onHostFragmentAttached(fragment: ActivityHost) {
        super.onHostFragmentAttached(fragment)
        presenter.attachFragment(fragment as ContractDetails4Fragment)
    }

    /**
     * Final, so subclasses add behaviour through onActivate and onDeactivate rather than replacing
     * the register and unregister steps.
     */
    final override fun onStart() {
        if (isPresenterEnabled()) {
            presenter.registerListener()
        }
        onActivate()
    }

    final override fun onStop() {
        if (isPresenterEnabled()) {
            presenter.unregisterListener()
        }
        onDeactivate()
    }

    /**
     * Each call starts a fresh OpenCdState; the four arguments reach ContractDetailsOpener
     * unchanged.
     */
    protected fun openContractDetails(conidEx: String, contextTag: String?, onComplete: Runnable?, expandSection: Boolean) {
        OpenCdState(conidEx, contextTag, onComplete, expandSection).start()
    }

    private inner class OpenCdState(val conidEx: String, private val contextTag: String?,
                                    private val onComplete: Runnable?, private val expandSection: Boolean) : ActivityActionState() {

        /**
         * Only a FragmentActivity can open the screen; any other Activity just logs an error. A
         * new ProgressRunState of the outer subscription is handed to the opener.
         */
        override fun onActivityAvailable(activity: Activity) {
            if (activity is FragmentActivity) {
                ContractDetailsOpener().openContractWithFlag(this@ContractDetails4Subscription.ProgressRunState(), activity, conidEx, contextTag, onComplete, expandSection)
            } else {
                logger().err("OpenCdState. Can't open Contract Details. Activity is null or not" +
                        " FragmentActivity. Activity: $activity")
            }
        }
    }

    /**
     * Registration uses the fragment logic's carouselIndex; without a registry the object is still
     * built and only an error is logged.
     */
    init {
        val record: Record = contractDetailsData.record
        presenter = createPresenter(record, sectionMktDataFlags(), createPartFlags())
        val subscriptionManager: SubscriptionRegistry? = fragLogic.subscriptionManager
        if (subscriptionManager != null) {
            subscriptionManager.registerSubscription(this, fragLogic.carouselIndex)
        } else {
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }
}
