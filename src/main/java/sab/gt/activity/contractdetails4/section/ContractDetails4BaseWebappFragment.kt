/*
 * Base for contract-details sections that render as a REST web app in a WebView. onAttach builds
 * the section logic from the fragment arguments. Creating the subscription key, building the
 * subscription and binding the root view all read that logic, so they depend on onAttach having
 * run. newSubscriptionInstance sets standardFields from the record's security type and hands
 * construction to the subclass factory. The nested subscription registers itself with the section
 * subscription manager. When standardFields is set, it drives a RecordFragmentController helper
 * whose listener follows tab attach, pause and release. A shared per-security-type cache
 * accumulates the market-data flags. ChromeClientProcessor supplies a chrome client that places
 * JSInjector scripts ahead of the base injections.
 */
package sab.gt.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import app.contract2.ContractDescriptor
import app.contract2.SecType
import control.Control
import control.MarketDataChanges
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import java.util.concurrent.ConcurrentHashMap
import app.activity.base.ActivityHost
import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.contractdetails4.RecordFragmentController
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.web.JSInjector
import app.shared.web.WebAppParams
import app.shared.web.WebChromeClientWithInjections
import text.CoreUtils
import webdriver.WebAppType

abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.ContractDetails4Subscription>
    : RestWebAppFragment<SubsT>(), ContractDetails4Fragment {

    /**
     * Null until onAttach; fragmentLogic() throws IllegalStateException if it is called before
     * then.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun isWebViewHScrollVisible(): Boolean = false
    override fun isWebViewVScrollVisible(): Boolean = false

    override fun supportsAccountChange(): Boolean = false

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_webview_in_nestedscrollview

    override fun onAttach(context: Context) {
        // Built before the superclass attach step runs, so every later fragmentLogic() call finds
        // it set.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val sub = getOrCreateSubscription()
        // On a fresh creation, a ready flag left on an existing subscription is cleared and
        // readiness must be reached again; after a state restore the flag is kept.
        if (savedInstanceState == null && sub.isDataReady()) {
            sub.setDataReady(false)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragmentLogic().bindRootView(view)
    }

    override fun onBackPressed(): Boolean = false

    override fun subscriptionManager(): SubscriptionRegistry? {
        val activity_ = activity
        return when {
            // The safe cast also yields null when the activity does not implement
            // SubscriptionRegistry.
            activity_ == null -> null
            else -> activity_ as? SubscriptionRegistry
        }
    }

    fun fragmentLogic() = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun createSubscriptionKeyImpl(className: String, origin: SubscriptionKey?, carouselIndex: Int): SubscriptionKey {
        // The key gets the class name joined by "_" to the contract's conidExchange, so each
        // section class and contract pair gets its own subscription key.
        val result = super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, origin, carouselIndex)
        return result
    }

    abstract fun createSubscriptionInstance(subscriptionKey: SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, standardFields: Boolean): SubsT

    final override fun newSubscriptionInstance(templSubKey: SubscriptionKey, input: WebAppParams?): SubsT {
        val fragLogic = fragmentLogic()
        val record = fragLogic.record
        val secType = record.secTypeObj()
        // For types in the hint list, or for BAG, the section waits for market data and uses the
        // flag-driven helper.
        val standardFields = secType.isInHintList() || secType == SecType.BAG
        return createSubscriptionInstance(templSubKey, fragLogic, fragLogic.sectionDescriptor, record, standardFields)
    }

    abstract class ContractDetails4Subscription(
            subscriptionKey: SubscriptionKey,
            val sectionDescriptor: ContractDetails4SectionDescriptor,
            val record: Record,
            fragLogic: ContractDetails4SectionFragLogic,
            val standardFields: Boolean)
        : RestWebAppSubscription(subscriptionKey, sectionDescriptor.restWebAppDataHolder(record)) {

        init {
            // This init runs before the properties declared below it are initialized. If the safe
            // call yields null, for example because no manager was found, only an error is logged.
            fragLogic.subscriptionManager?.registerSubscription(this, fragLogic.carouselIndex)
                    ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }

        private val contractData = fragLogic.contractData
        private val accountId = fragLogic.legsPosition
        /**
         * Null unless standardFields is true.
         */
        private val sectionHelper = createSectionHelper()

        companion object {
            val DEFAULT_FLAGS = IntFlags(
                    MarketDataField.FieldId564,
                    MarketDataField.FieldId570)
            // Shared by all subscriptions and keyed by security type. The STOCK entry is the
            // DEFAULT_FLAGS object itself, so merges into that entry change DEFAULT_FLAGS too.
            val FLAGS_CACHE = ConcurrentHashMap<SecType, IntFlags>()

            init {
                FLAGS_CACHE.put(SecType.STOCK, DEFAULT_FLAGS)
            }
        }

        open fun shouldForwardRender(): Boolean = false

        /**
         * The section shows the underlying's data (news, fundamentals, calendar) instead of the
         * contract's own: for options and futures options (the sections resolve the underlying's
         * conid with it, ContractDetailsActUtils.resolveConidEx).
         */
        val isSectionFlagsEnabled: Boolean
            get() = SecType.isOptionsOrFop(record.secTypeObj())

        /**
         * Record lookups are scoped by the legsPosition value held in accountId.
         */
        override fun recordForConid(conidExStr: String): Record = Control.getInstance().getRecordWithSuffix(ContractDescriptor(conidExStr), accountId)

        override fun addRequiredFlags(record: Record, requiredFlags: IntFlags) {
            val secType = record.secTypeObj()
            // compute updates one key atomically. The first request for a type stores a copy of
            // requiredFlags; later requests merge into the cached object in place.
            FLAGS_CACHE.compute(secType) { _, flags ->
                if (flags == null) {
                    IntFlags(requiredFlags)
                } else {
                    flags.merge(requiredFlags)
                    flags
                }
            }
        }

        override fun onDetachTab(fragment: ActivityHost) {
            // The helper is detached before the superclass step and attached after it. Its
            // listener is registered on attach and unregistered on pause and on release.
            sectionHelper?.detachFragment()
            super.onDetachTab(fragment)
        }

        override fun onAttachTab(fragment: ActivityHost) {
            super.onAttachTab(fragment)
            sectionHelper?.also { sectionHelper ->
                sectionHelper.attachFragment(fragment as ContractDetails4Fragment)
                sectionHelper.registerListener()
            }
        }

        override fun onRelease() {
            sectionHelper?.unregisterListener()
            super.onRelease()
        }

        override fun onPauseTab(t: ActivityHost?) {
            sectionHelper?.unregisterListener()
            super.onPauseTab(t)
        }

        override fun shouldShowContent(): Boolean {
            // With standard fields nothing is shown until market data has arrived
            if (standardFields && CoreUtils.isEmpty(record.lastPrice)) {
                return false
            }
            return super.shouldShowContent()
        }

        private inner class FlagsSectionHelper(
                record: Record,
                flags: IntFlags?)
            : RecordFragmentController(record, flags!!, null) {

            override fun updateFragmentUi(fragment: ContractDetails4Fragment, record: Record, changes: MarketDataChanges?) {
                // The first market-data update marks the subscription ready.
                if (standardFields && !isDataReady()) {
                    setDataReady(true)
                }
                // With the default false, the helper only signals readiness; a subclass must
                // override shouldForwardRender to have the fragment UI updated.
                if (shouldForwardRender()) {
                    super.updateFragmentUi(fragment, record, changes)
                }
            }
        }

        fun createSectionHelper(): RecordFragmentController? {
            if (!standardFields) {
                return null
            }
            val flags = sectionDescriptor.sectionMktDataFlags(contractData)
            return FlagsSectionHelper(record, flags)
        }
    }

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        return ChromeClientProcessor()
    }

    inner class ChromeClientProcessor : WebAppProcessor(this@ContractDetails4BaseWebappFragment) {
        override fun createChromeClient(): WebChromeClient {
            val chromeClient = object : WebChromeClientWithInjections(this, logger) {
                override fun getInjections(): MutableList<Any> {
                    val list = mutableListOf<Any>()
                    // JSInjector injections come first and the base client's injections follow;
                    // null entries are dropped from both.
                    list.addAll(JSInjector.prepareInjections(this@ChromeClientProcessor, null, getLogger()).filterNotNull())
                    list.addAll(super.getInjections().filterNotNull())
                    return list
                }
            }
            // The processor keeps the client it created, so its chromeClient refers to this
            // instance.
            this@ChromeClientProcessor.chromeClient = chromeClient
            return chromeClient
        }
    }
}
