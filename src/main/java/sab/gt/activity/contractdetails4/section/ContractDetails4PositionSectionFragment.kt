/*
 * Shows a contract's positions inside a contract details 4 section. It plugs section-specific
 * layouts, wrappers and a subscription into a shared base position fragment. The fragment builds
 * its ContractDetails4SectionFragLogic from its arguments in onAttach, and later reads contract
 * data, the record, the registry and the section descriptor through it; fragmentLogic() throws if
 * called before that. The nested subscription registers with the registry found from the
 * fragment's context. It then routes record listening and fragment attach and detach through a
 * RecordFragmentController built from the section's market data fields and portfolio tags.
 */
package sab.gt.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import control.Control
import control.MarketDataChanges
import control.Record
import portfolio.TagSet
import app.activity.base.ActivityHost
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails.ContractDetailsBasePositionFragment
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.contractdetails4.RecordFragmentController
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.flags.IntFlags

/**
 * Section for fragments to show position info in one or more portfolio accounts.
 */
class ContractDetails4PositionSectionFragment : ContractDetailsBasePositionFragment<ContractDetails4PositionSectionFragment.PositionSectionSubscription, BottomSheetToHeaderViewModel>(), ContractDetails4Fragment {
    /** Fragment logic. */
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun buttonsDecoration(): Nothing? = null

    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String): PositionWrapper {
        return AllocationPositionWrapper(parentView, layoutInflater, allocationId)
    }

    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): PositionWrapper {
        return PositionWrapper(parentView, layoutInflater)
    }

    override fun createSubscriptionImpl(key: SubscriptionKey, contractDetailsData: ContractDetailsState): PositionSectionSubscription {
        // Passes the logic and its descriptor so the subscription can register under the logic's
        // carousel index and ask the descriptor for its fields and tags.
        return PositionSectionSubscription(key, fragmentLogic(), contractDetailsData, fragmentLogic().sectionDescriptor)
    }

    override fun createSubscriptionKeyImpl(className: String, baseKey: SubscriptionKey?, orderIndex: Int): SubscriptionKey {
        // The conidExchange suffix gives sections of different contracts different keys under one
        // class name: class name "A" with "123@X" becomes "A_123@X", and a missing argument yields
        // "A_null".
        return super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, baseKey, orderIndex)
    }

    /**
     * Fails fast with IllegalStateException when called before onAttach has built the logic.
     */
    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun headerViewModelClass(): Class<BottomSheetToHeaderViewModel> {
        return BottomSheetToHeaderViewModel::class.java
    }

    override fun loggerName(): String = "ContractDetails4PositionSectionFragment"

    override fun onAttach(context: Context) {
        // Built before super.onAttach so the logic exists for anything that runs during that call;
        // it reads the arguments and this fragment's refresh setting.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    /**
     * The contractData getter creates the state once and then caches it; record throws if no live
     * record was found for the conidExchange argument.
     */
    override fun onCreateGuardedImpl(savedInstanceState: Bundle?) {
        contractDetailsData = fragmentLogic().contractData
        contractSelectedParcelable = contractDetailsData?.launchArgs
        record = fragmentLogic().record
    }

    override fun partitionHeaderLayoutId(): Int = R.layout.contract_details_4_partition_header

    override fun partitionHolderLayoutId(): Int = R.layout.contract_details_4_partition_holder

    override fun positionHolderLayoutId(): Int = R.layout.contract_details_4_position_holder

    override fun subscriptionManager(): SubscriptionRegistry? {
        // Null when the fragment's context is not a SubscriptionRegistry.
        return fragmentLogic().subscriptionManager
    }

    override fun updateFromRecordUi(record: Record, changed: MarketDataChanges?) {
        super<ContractDetailsBasePositionFragment>.updateFromRecordUi(record, changed)
    }

    /**
     * Subscription of the position section. Registers itself in the contract details subscription manager
     * and forwards record updates to its presenter.
     */
    class PositionSectionSubscription(
            /** Unique subscription key. */
            subscriptionKey: SubscriptionKey,
            /** Fragment logic. */
            fragLogic: ContractDetails4SectionFragLogic,
            /** Contract details data. */
            cdData: ContractDetailsState,
            /** Descriptor of the section which is currently displayed in the fragment. */
            private val sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetailsBasePositionFragment.PositionFragmentSubscription(subscriptionKey, cdData) {
        /** Presenter for the subscription. */
        private val presenter: RecordFragmentController

        init {
            val subscriptionManager = fragLogic.subscriptionManager
            if (subscriptionManager != null) {
                // The carousel index is Int.MAX_VALUE when the arguments lack it.
                subscriptionManager.registerSubscription(this, fragLogic.carouselIndex)
            } else {
                // Without a registry the subscription is still created and its presenter built;
                // only registration is skipped.
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
            // Built after registration; it reads sectionDescriptor, which the constructor property
            // has already set.
            presenter = RecordFragmentController(cdData.record, marketDataFields(), portfolioTags())
        }

        override fun portfolioTags(): TagSet {
            // Outside account switching the tag set is empty; otherwise the descriptor supplies
            // partition tags for the current contract data.
            if (!Control.getInstance().cacheManager().isAccountSwitching()) {
                return TagSet()
            }
            return sectionDescriptor.sectionPartitionFlags(contractDetailsData)!!
        }

        override fun marketDataFields(): IntFlags {
            return sectionDescriptor.sectionMktDataFlags(contractDetailsData)
        }

        override fun loggerName(): String {
            return "ContractDetails4PositionSectionSubscription"
        }

        override fun onFragmentDetached(frag: ActivityHost) {
            // The presenter drops its fragment before the base class handles the detach.
            presenter.detachFragment()
            super.onFragmentDetached(frag)
        }

        override fun onFragmentAttached(frag: ActivityHost) {
            // Both casts throw ClassCastException unless the host is a
            // ContractDetailsBasePositionFragment that also implements ContractDetails4Fragment,
            // as this fragment class does.
            setFragment(frag as ContractDetailsBasePositionFragment<*, *>)
            presenter.attachFragment(frag as ContractDetails4Fragment)
        }

        /**
         * Record listening is fully delegated to the presenter. subscribe and
         * unsubscribe must stay paired.
         */
        override fun subscribe() {
            presenter.registerListener()
        }

        override fun unsubscribe() {
            presenter.unregisterListener()
        }
    }
}
