package sab.gt.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import control.Control
import control.Record
import app.activity.contractdetails.ContractDetailsState
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor.SectionPosition
import sab.gt.app.TwsApp
import app.shared.util.ContractUiUtils
import app.contract2.ContractDescriptor

/**
 * Logic contains all fragment objects, preparing them to be used in fragment.
 */
class ContractDetails4SectionFragLogic(
        /** Section fragment arguments. */
        private val arguments: Bundle?,
        fragment: ContractDetails4Fragment?) {
    /** Fragment contains section logic. */
    var fragment: ContractDetails4Fragment? = fragment
        /**
         * Only clearFragment may null this. The refresh receiver reads it on every broadcast, so a
         * cleared logic ignores refreshes.
         */
        private set

    /** Contract details data, created on first access. */
    private var cachedContractData: ContractDetailsState? = null

    /** Contract id and exchange passed in the arguments. */
    val conidExchange: String? = arguments?.getString("sab.gt.activity.conidExchange")

    /** Fragment carousel counter. */
    val counter = arguments?.getInt("sab.gt.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE

    /** Carousel index in case of CD. */
    val carouselIndex: Int = arguments?.getInt("sab.gt.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE

    /**
     * Section descriptor represents some visual block, which can be combined with other components
     * to form CD4 fragments.
     */
    private val descriptor: ContractDetails4SectionDescriptor? = arguments?.getString("contract_detail4_section_name")?.let { ContractDetails4SectionDescriptor.byCodeName(it) }
    /** Broadcast receiver to call refresh when tab is displayed. */
    private val refreshReceiver: BroadcastReceiver? = if (fragment?.notifyRefresh() == true) {
        // fragment should be refreshed on tab visible callback
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Action names are re-checked here because the receiver sees only what its filter
                // from getRefreshAction allows. A changed counter would make them mismatch.
                if (intent?.action == getRefreshAction()) {
                    this@ContractDetails4SectionFragLogic.fragment?.onTabRefresh()
                }
            }
        }
    } else {
        // Fragments that do not ask for refresh notifications get no receiver. Both register and
        // unregister then do nothing.
        null
    }

    /** Legs position passed in the arguments. */
    val legsPosition: String? = arguments?.getString("sab.gt.activity.legs.position")

    /** Record. */
    private val liveRecord: Record? = if (conidExchange != null) {
        // The record is looked up once, at construction. Later argument changes are not reflected,
        // and no conidExchange leaves it null.
        Control.getInstance()
                .ensureLiveRecords()
                .getRecord(ContractDescriptor(conidExchange), null, legsPosition)
    } else {
        null
    }
    /**
     * Bundle.getInt returns 0 for a missing key. This value is null only when there are no
     * arguments, so it can differ from counter, which defaults to Int.MAX_VALUE.
     */
    private val counterValue = arguments?.getInt("sab.gt.intent.counter")

    /**
     * Creates contract details data object.
     * @return created contract details data
     */
    val contractData: ContractDetailsState
        get() {
            // Built lazily once and reused on every later access. A logic without arguments throws
            // on the first access.
            val cached = cachedContractData
            if (cached != null) {
                return cached
            }
            if (arguments == null) {
                throw IllegalArgumentException("ContractDetailsData object can't be created. Fragment has no arguments")
            }
            val created = ContractDetailsState(arguments)
            cachedContractData = created
            return created
        }

    val record: Record
        get() {
            // Reading record when the arguments had no conidExchange, or the lookup returned
            // nothing, throws instead of yielding null.
            if (liveRecord == null) {
                throw IllegalStateException("Record was not found")
            }
            return liveRecord
        }

    val sectionDescriptor: ContractDetails4SectionDescriptor
        get() {
            if (descriptor == null) {
                throw IllegalStateException("Section descriptor was not found")
            }
            return descriptor
        }

    /**
     * Clears fragments.
     */
    fun clearFragment() {
        fragment = null
    }

    fun unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).unregisterReceiver(refreshReceiver)
        }
    }

    /**
     * Response on fragment root view creation. This is the moment when fragment controller can apply specific settings to the fragment.
     * @param rootView fragment creates its root view and passes it to the controller
     */
    fun bindRootView(rootView: View) {
        if (descriptor != null) {
            // Margins are applied only when the section name resolved to a descriptor. Otherwise
            // the root view keeps its layout margins.
            ContractUiUtils.applyMargins(rootView, descriptor.sideMargins(), descriptor.topBottomMargins())
        }
        // A receiver is registered on every bindRootView call. Each view creation needs a matching
        // unregisterRefreshReceiver, or refreshes keep reaching a stale fragment.
        if (refreshReceiver != null) {
            LocalBroadcastManager
                    .getInstance(TwsApp.getInstance().applicationContext)
                    .registerReceiver(refreshReceiver, IntentFilter(getRefreshAction()))
        }
    }

    val sectionPosition: SectionPosition
        get() = SectionPosition.byCodeName(arguments?.getString("CD4_FRAGMENT_UI_POSITION"))

    fun getRefreshAction(): String {
        // The suffix scopes broadcasts to one carousel, so with counter 3 only "cd4_tabs_refresh3"
        // refreshes this section. The sender must use the same counter.
        return if (counterValue != null) "cd4_tabs_refresh" + counterValue else "cd4_tabs_refresh"
    }

    /**
     * Internal use - try to cast the fragment context into a subscription registry.
     * @return subscription registry object, null in case if context can't be casted.
     */
    val subscriptionManager: SubscriptionRegistry?
        get() {
            // After clearFragment, or before the fragment has a context, this yields null.
            // Registration then fails and is only logged.
            val context = if (fragment != null) {
                fragment!!.context
            } else {
                null
            }
            return if (context is SubscriptionRegistry) {
                context
            } else {
                null
            }
        }
}
