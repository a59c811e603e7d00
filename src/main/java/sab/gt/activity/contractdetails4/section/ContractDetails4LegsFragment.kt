/*
 * Shows a combo contract's legs and a button to flip to another contract. Each record update
 * re-binds ContractDetails4LegsView with the parent record, and a leg row's click opens that leg.
 * If the record has a flipConidExch, the flip record is fetched once per view and a one-shot
 * listener waits for a non-blank flipTarget. Any value other than "-" reveals the button, and
 * clicking it opens the flip contract and finishes the activity. LegsDetailsSubscription
 * subscribes a listener to every leg while active and reports each leg change as a change of the
 * parent. The flip record and listener are kept so that view destruction can detach them.
 */
package sab.gt.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.contract2.ContractDescriptor
import control.Control
import control.ControlProvider
import control.MarketDataChanges
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors
import java.util.stream.Stream
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.contractdetails.section.ContractDetails4Subscription
import text.CoreUtils

class ContractDetails4LegsFragment : ContractDetails4BaseFragment<ContractDetails4LegsFragment.LegsDetailsSubscription>() {

    /**
     * View references are set in onCreateViewGuarded and cleared in onDestroyViewGuarded, so they
     * are null outside the view's lifetime.
     */
    private var contentView: View?= null
    private var legsDetailsView: ContractDetails4LegsView?= null
    /**
     * A single listener instance is passed to every row on each bind.
     */
    private val legClickListener = object: ContractDetails4LegsView.LegClickListener {
        override fun onLegClick(legRecord: Record) {
            // Reading the property into a local val means the null-safe call below acts on one
            // consistent value.
            val subscription = subscription
            // Opens the leg itself, by the leg's own conidExch and sec type.
            subscription?.openContract(legRecord.conidExch(), legRecord.secType)
        }
    }

    private var flipView: View?= null
    /**
     * This flag makes the flip record request happen at most once per view. It is set by getAndSet
     * in updateFromRecordUi and cleared on view destruction.
     */
    private val dataForFlipContractRequested = AtomicBoolean(false)
    private var flipRecord: Record? = null
    /**
     * Both the record and the listener are kept so onDestroyViewGuarded can unsubscribe a listener
     * that never saw a flip target.
     */
    private var flipListener: ControlProvider? = null

    /* ContractDetails4BaseFragment */
    override fun loggerName(): String {
        return "ContractDetails4LegsFragment"
    }

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsState,
        vararg extraData: Any?
    ): LegsDetailsSubscription {
        // The section descriptor is read from fragmentLogic() rather than from the fragLogic
        // argument.
        return LegsDetailsSubscription(key, fragLogic, contractDetailsData, fragmentLogic().sectionDescriptor)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.contract_details4_section_legs, container, false)
            ?: throw IllegalStateException("Can't inflate layout")
        legsDetailsView = view.findViewById(R.id.legsView)
        val flipView = view.findViewById<View>(R.id.flip)
        // A click calls flipLegs, which acts only when the current record has a non-blank
        // flipConidExch.
        flipView.setOnClickListener {
            flipLegs()
        }
        flipView.visibility = View.GONE // no flip target yet
        this.flipView = flipView
        this.contentView = view
        return view
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        legsDetailsView = null
        flipView = null
        // The listener may already have removed itself after seeing a flip target. Otherwise it is
        // detached here, so a late snapshot cannot touch the view after destruction.
        flipListener?.let { flipRecord?.unsubscribeListener(it) }
        flipListener = null
        flipRecord = null
        // Clearing the flag lets a recreated view request the flip record again.
        dataForFlipContractRequested.set(false)
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, changes: MarketDataChanges?) {
        val legs = record.legsList

        // An empty legs list hides the legs view and skips binding. For a record with no legs,
        // only the flip logic below runs.
        val legsVisible = legs.isNotEmpty()
        BaseUIUtil.setVisibleOrGone(legsDetailsView, legsVisible)
        if (legsVisible) {
            legsDetailsView?.bindLegs(record, legClickListener)
        }

        val flipConidExch = record.flipConidExch
        // updateFromRecordUi runs on every update, but getAndSet makes the flip record request
        // happen at most once per view. The flag is reset only when the view is destroyed, so a later
        // change of flipConidExch within the same view is not requested again.
        if (flipConidExch != null && !dataForFlipContractRequested.getAndSet(true)) {
            val flipRecord = Control.instance().ensureLiveRecords().getRecord(ContractDescriptor(flipConidExch), null, null)
            // The listener is attached before the snapshot is sent, so the snapshot's update
            // reaches onRecord.
            val flipListener = object : ControlProvider {
                override fun onRecord(record: Record) {
                    // Blank values are ignored and the listener stays attached. The first
                    // non-blank value, "-" included, ends the wait, but "-" leaves the button
                    // hidden.
                    val flipTarget = record.flipTarget
                    if (CoreUtils.isNotBlank(flipTarget)) {
                        // The fragment's flipView is read when the callback fires, so nothing is
                        // shown if the view was destroyed meanwhile.
                        val flipView = flipView
                        if (flipView != null && "-" != flipTarget) {
                            runOnUiThread {
                                flipView.visibility = View.VISIBLE
                            }
                        }
                        record.unsubscribeListener(this)
                    }
                }

                // The two fields requested for the flip record.
                override fun getConnection(): IntFlags? {
                    return IntFlags(MarketDataField.FieldId18, MarketDataField.FieldId14)
                }
            }
            this.flipRecord = flipRecord
            this.flipListener = flipListener
            flipRecord.subscribeListener(flipListener, true)
            Control.instance().sendRecordSnapshot(flipRecord)
        }
    }

    private fun flipLegs() {
        // The flip contract comes from the fragment's current record at click time, not from the
        // flip record that revealed the button.
        val fromRecord = fragmentLogic().record
        val flipConidExch = fromRecord.flipConidExch
        if (CoreUtils.isNotBlank(flipConidExch)) {
            val subscription = subscription
            // Opens the flip contract's conidExch with the current record's sec type. The
            // current screen is then finished, so the flipped view replaces it.
            subscription?.openContract(flipConidExch, fromRecord.secType)

            activity?.finish()
        }
    }

    class LegsDetailsSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsState,
        sectionDescriptor: ContractDetails4SectionDescriptor
    ) : ContractDetails4Subscription(key, fragLogic, cdData, sectionDescriptor) {

        /** Opens the given contract (the base's protected openContractDetails, no completion, section not expanded). */
        fun openContract(conidEx: String, secType: String?) {
            openContractDetails(conidEx, secType, null, false)
        }

        /**
         * Returning false reports the presenter as disabled for this subscription, although
         * legsStream and refreshListener still read presenter.record.
         */
        override fun isPresenterEnabled(): Boolean {
            return false
        }

        override fun loggerName(): String {
            return "LegsDetailsSubscription"
        }

        override fun onActivate() {
            // filter keeps only legs for which subscribeListener returned true, and collecting
            // forces every subscription to run. Only those legs go to sendRecordList, and nothing
            // is sent when the list is empty.
            legsStream().filter { leg -> leg.subscribeListener(refreshListener, true) }
                .collect(Collectors.toList())
                .also { legs ->
                    if (legs.isNotEmpty()) {
                        Control.instance().sendRecordList(legs)
                    }
                }
        }

        override fun onDeactivate() {
            // This mirrors onActivate. Only the legs whose unsubscribeListener returned true are
            // sent.
            legsStream().filter { leg -> leg.unsubscribeListener(refreshListener, true) }
                .collect(Collectors.toList())
                .also { legs ->
                    if (legs.isNotEmpty()) {
                        Control.instance().sendRecordList(legs)
                    }
                }
        }

        private val refreshListener = object: ControlProvider {
            override fun onRecordChange(record: Record, changes: MarketDataChanges?) {
                // Any leg change is passed on as a change of the parent record with null changes,
                // so the callback redraws from the parent. The leg's own record and changes are
                // dropped.
                presenter.callback.onRecordChange(presenter.record /*parent*/, null)
            }

            override fun getConnection(): IntFlags {
                // The seven fields requested for each leg record.
                return IntFlags(
                    MarketDataField.FieldId15,
                    MarketDataField.FieldId16,
                    MarketDataField.FieldId51,
                    MarketDataField.FieldId0, MarketDataField.FieldId7, MarketDataField.FieldId2, MarketDataField.FieldId102)
            }
        }

        fun legsStream(): Stream<Record> {
            // The leg list is read from presenter.record on each call, so activation and
            // deactivation act on the legs present at that moment.
            return presenter.record.legsList.stream()
        }
    }
}
