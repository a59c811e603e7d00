/*
 * Keeps an option record, its legs and, once known, its underlying record subscribed to
 * market-data fields, and forwards each update to the bound detail fragment on the UI thread. Each
 * of the three listeners names its fields through getConnection and pushes only while a fragment
 * is bound. The underlying record is not known at first: the first main-record update that carries
 * a non-empty underlying conid looks it up. The subscription is then cycled so the underlying
 * listener is attached. Swapping either record while subscribed toggles the subscribed state off
 * and on, so listeners leave the old record before the new one is stored.
 */
package impact.options

import app.flags.IntFlags
import app.flags.MarketDataField
import control.Control
import control.ControlProvider
import control.Record
import app.activity.base.ActivityHost2
import sab.gt.impact.options.details.ImpactOptionDetailBottomSheetFragment
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.ui.ImpactOptionGreekView

class OptionDetailSubscription(key: BaseSubscription.SubscriptionKey, record: Record) : ActivityStateHost(key) {

    private var record: Record
    private var underlyingRecord: Record? = null

    private val recordListener = object : ControlProvider {

        override fun onRecord(record: Record) {
            if (detailFragment != null) {
                runOnUiThread {
                    // The lookup runs once. It needs a non-empty conid and only happens while
                    // underlyingRecord is still null, so later updates reuse the record already
                    // found.
                    if (record.underlyingConid?.isNotEmpty() == true && underlyingRecord == null) {
                        setUnderlyingRecord(Control.getInstance().getRecordByConid(record.underlyingConid))
                    }
                    detailFragment?.updateFromRecordUi(record)
                }
            }
        }

        // The fields requested for the main record come from buildRecordKeys, so changing that
        // list changes what this listener receives.
        override fun getConnection(): IntFlags {
            return buildRecordKeys()
        }
    }

    private val legsListener = object : ControlProvider {
        override fun onRecord(record: Record) {
            if (detailFragment != null) {
                runOnUiThread {
                    underlyingRecord?.takeIf {
                        it.subscribeListener(underlyingListener, true)
                    }?.let {
                        Control.getInstance().sendRecordSnapshot(it)
                    }
                    // Legs share one listener, so the fragment gets each leg's record and has to
                    // tell the legs apart itself.
                    detailFragment?.updateLegsFromRecordUi(record)
                }
            }
        }

        override fun getConnection(): IntFlags? {
            return buildLegsKeys()
        }
    }

    private val underlyingListener = object : ControlProvider {

        override fun onRecord(record: Record) {
            if (detailFragment != null) {
                runOnUiThread {
                    detailFragment?.updateUiFromUnderlyingRecord(record)
                }
            }
        }

        override fun getConnection(): IntFlags? {
            // Four fields are requested for the underlying record, fewer than the option record
            // gets.
            return IntFlags(
                MarketDataField.FieldId36,
                MarketDataField.FieldId34,
                MarketDataField.FieldId35,
                MarketDataField.FieldId31
            )
        }
    }

    init {
        this.record = record
    }

    private fun buildLegsKeys(): IntFlags {
        return IntFlags(
            MarketDataField.FieldId18,
            MarketDataField.FieldId16,
            MarketDataField.FieldId6,
            MarketDataField.FieldId4,
            MarketDataField.FieldId162
        )
    }

    /**
     * The five leg fields (18, 16, 6, 4, 162) are a subset of these. The merge adds whatever
     * GREEK_STYLE holds so the greek view's fields arrive with the same subscription.
     */
    private fun buildRecordKeys(): IntFlags {
        return IntFlags(
            MarketDataField.FieldId7,
            MarketDataField.FieldId98,
            MarketDataField.FieldId18,
            MarketDataField.FieldId15,
            MarketDataField.FieldId16,
            MarketDataField.FieldId14,
            MarketDataField.FieldId447,
            MarketDataField.FieldId51,
            MarketDataField.FieldId181,
            MarketDataField.FieldId6,
            MarketDataField.FieldId4,
            MarketDataField.FieldId0,
            MarketDataField.FieldId2,
            MarketDataField.FieldId162,
            MarketDataField.FieldId102
        ).merge(ImpactOptionGreekView.GREEK_STYLE)
    }

    // While subscribed, the listeners are moved over to the new record.
    fun setRecord(value: Record) {
        if (isSubscribed()) {
            setSubscribedState(false)
            record = value
            setSubscribedState(true)
        } else {
            record = value
        }
    }

    /**
     * The order matters, as in setRecord: unsubscribing before the swap lets onUnsubscribe detach
     * from the old underlying record, not the new one.
     */
    private fun setUnderlyingRecord(r: Record?) {
        if (isSubscribed()) {
            setSubscribedState(false)
            underlyingRecord = r
            setSubscribedState(true)
        } else {
            underlyingRecord = r
        }
    }

    /**
     * Set and cleared only by the binding callbacks; while it is null, every listener drops its
     * updates without touching the UI.
     */
    internal var detailFragment: ImpactOptionDetailBottomSheetFragment? = null
        private set

    override fun onFragmentUnbound(frag: ActivityHost2) {
        super.onFragmentUnbound(frag)
        detailFragment = null
    }

    override fun onFragmentBinding(frag: ActivityHost2) {
        super.onFragmentBinding(frag)
        // A bound fragment of any other non-null type fails this cast with a ClassCastException.
        detailFragment = frag as ImpactOptionDetailBottomSheetFragment?

        detailFragment?.updateFromRecordUi(record)

    }

    override fun onSubscribe() {
        // A snapshot is requested only when subscribeListener returns true, so the fragment gets
        // current values without waiting for the next change.
        record.takeIf {
            it.subscribeListener(recordListener, true)
        }?.let {
            Control.getInstance().sendRecordSnapshot(it)
        }

        // Every leg gets the same legsListener and, again, a snapshot only when subscribing
        // returns true.
        record.legs.takeIf {
            it.isNotEmpty()
        }?.forEach { leg ->
            leg.takeIf { it.subscribeListener(legsListener, true) }?.let {
                Control.getInstance().sendRecordSnapshot(it)
            }
        }

        // On a new instance this is still null and is skipped; it only takes effect after
        // recordListener has resolved the underlying record and the subscription has been cycled.
        underlyingRecord?.takeIf {
            it.subscribeListener(underlyingListener, true)
        }?.let {
            Control.getInstance().sendRecordSnapshot(it)
        }

    }

    /**
     * Mirrors onSubscribe; the legs list is read again here, so it must match the one used
     * when subscribing.
     */
    override fun onUnsubscribe() {
        record.unsubscribeListener(recordListener, true)
        record.legs.takeIf {
            it.isNotEmpty()
        }?.forEach {
            it.unsubscribeListener(legsListener, true)
        }
        // A null underlying record is skipped, matching the null skip in onSubscribe.
        underlyingRecord?.unsubscribeListener(underlyingListener, true)
    }


}
