/*
 * Shows a bottom sheet for one transaction-history order, with buttons that call
 * openATWSorGooglePlay and a button that cancels the order. createFragment packs an OrderRecord2
 * into an ImpactTransaction parcelable under a single argument key. onViewCreated reads that
 * parcelable back, stores it on the lazily created UnsupportedOrderSubscription and fills the
 * views from it. The subscription is keyed by TAG plus a key from the host activity, and lifecycle
 * callbacks are forwarded to a FragmentDelegate. Cancelling goes through ManualCancelHandler with
 * this fragment as its CancelHost, and the listener from cancelOrderProcessor reports errors in an
 * alert and closes the sheet.
 */
package sab.gt.impact.transactionhistory

import account.AllocationDataHolder

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import app.orders.row.UnsupportedOrderSubscription

import text.CoreUtils

import orders.OrderError
import orders.OrderRecord2
import orders.OrdersListener

import app.activity.base.ActivityHost
import app.activity.base.AsyncUiHost
import app.activity.base.BaseActivity
import app.activity.base.FragmentDelegate
import sab.gt.app.R
import sab.gt.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.activity.orders.ManualCancelHandler
import sab.gt.shared.orders.OrderStatus
import app.shared.ui.AlertDialogFragment
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil

import app.options.capabilities.OrderRowHolder

import app.contract2.ContractDescriptor
import app.contract2.ContractDescription2

import app.compat.AndroidResources

class UnsupportedOrderBottomSheetFragment : TwsBottomSheetDialogFragment(), ActivityHost,
    ManualCancelHandler.CancelHost {

    /**
     * Receives every lifecycle callback below, each forwarded after the matching super call.
     */
    private val m_logic = FragmentDelegate(this)
    /**
     * Tag for the alert dialogs that the cancel listener shows on the activity's support fragment
     * manager.
     */
    private val ALERT_TAG = "ALERT"

    /**
     * Assigned in onCreateViewGuarded; findViewById and onViewCreated read it, so calling either
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var m_content: View
    private var m_title: TextView? = null
    private var m_subtitle: TextView? = null
    private var m_message: TextView? = null
    private var m_openIBKRMobilePrimary: Button? = null
    private var m_openIBKRMobileSecondary: Button? = null
    private var m_cancelOrder: Button? = null

    /**
     * Both caches are built lazily and cleared in onDestroy.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private var m_subscription: UnsupportedOrderSubscription? = null

    companion object {
        /**
         * Used as the subscription key prefix, as the tag in show(), and as the tag the cancel
         * path searches for.
         */
        private const val TAG = "ImpactSwapBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(record: OrderRecord2): UnsupportedOrderBottomSheetFragment {

            return createFragment(record)
        }

        /**
         * The time argument is the .time of ORDER_TIME_FORMAT.parse applied to getAlgoCode(), so
         * that string must be in the format's pattern.
         */
        fun createFragment(orderDataRecord: OrderRecord2): UnsupportedOrderBottomSheetFragment {
            val fragment = UnsupportedOrderBottomSheetFragment()
            val args = Bundle()

            // The same key is read back by orderId, allocationId, cancelIsAllowed and
            // onViewCreated, so all five places must match.
            args.putParcelable(
                "impact.unsupported.order.data", ImpactTransaction.create(
                    orderDataRecord.key,
                    orderDataRecord.getInstrumentKey(),
                    orderDataRecord.getSecurityType(),
                    orderDataRecord.getDisplayName(),
                    orderDataRecord.getTradingCurrency(),
                    orderDataRecord.getSecurityType(),
                    orderDataRecord.getPortfolioCode(),
                    orderDataRecord.getAccountId(),
                    orderDataRecord.getInstrument(),
                    OrderRowHolder.ORDER_TIME_FORMAT.parse(orderDataRecord.getAlgoCode()).time,
                    orderDataRecord.orderStatus,
                    orderDataRecord.isCancelable()
                )
            )
            fragment.setArguments(args)
            return fragment
        }

    }

    /**
     * Builds the key once: with an activity it combines TAG with the host's key, which requires
     * the activity to be an AsyncUiHost or the cast throws. Without an activity it uses TAG alone,
     * and that key stays cached until onDestroy even after the fragment attaches.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {

        if (m_subscriptionKey == null) {
            val activity = getActivity()
            if (activity != null) {
                m_subscriptionKey = BaseSubscription.SubscriptionKey(
                    TAG, (activity as AsyncUiHost).createSubscriptionKey()
                )
            } else {
                m_subscriptionKey = BaseSubscription.SubscriptionKey(TAG)
            }
        }

        // Both branches above assign the field, so the !! holds.
        return m_subscriptionKey!!
    }

    /**
     * Lazily creates the subscription with the cached key; onCreateViewGuarded calls this so the
     * subscription exists before onViewCreated fills it.
     */
    override fun getSubscription(): UnsupportedOrderSubscription {
        if (m_subscription == null) {
            m_subscription = UnsupportedOrderSubscription(subscriptionKey())
        }

        return m_subscription!!
    }

    /**
     * Prefers the subscription's copy of the transaction and falls back to the arguments. Once a
     * subscription exists, its transactionHistory must already be set, because it is read with !!.
     */
    override fun orderId(): Long? {
        return if (m_subscription != null) m_subscription!!.transactionHistory!!.id else {
            val arguments = getArguments()
            arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data")?.id
        }
    }

    /**
     * Supplies the account value that the cancel click passes to findAccountByIdOrName.
     */
    private fun allocationId(): String? {
        return if (m_subscription != null) m_subscription!!.transactionHistory!!
            .orderAccount else {
            val arguments = getArguments()
            arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data")
                ?.orderAccount
        }
    }

    /**
     * Returns the current subscription, or null, without creating one.
     */
    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    override fun cancelStarted() {

    }

    /**
     * True only for a working status; with no subscription and no parcelable in the arguments, the
     * answer is false.
     */
    override fun cancelIsAllowed(): Boolean {
        return if (m_subscription != null) OrderStatus.isWorking(m_subscription!!.transactionHistory!!.status)
        else {
            val arguments = getArguments()
            arguments?.getParcelable<ImpactTransaction>("impact.unsupported.order.data")
                ?.let { OrderStatus.isWorking(it.status) } ?: false
        }
    }

    /**
     * Both callbacks behave the same way. If the fragment still has an activity and the text is
     * non-empty, they show an OK-only alert with that text; then they dismiss the sheet in every
     * case.
     */
    override fun cancelOrderProcessor(): OrdersListener {
        return object : OrdersListener {
            override fun onResponse(y: OrderError?) {
                val activity = getActivity()
                if (activity != null) {
                    // A non-empty y?.message implies y is non-null, which is what lets the !!
                    // below hold.
                    if (CoreUtils.isNotEmpty(y?.message)) {
                        val dialog = AlertDialogFragment()
                        dialog.setArguments(
                            AlertDialogFragment.createFragmentBundle(
                                0,
                                null,
                                y!!.message,
                                AndroidResources.getString(R.string.OK),
                                null
                            )
                        )
                        dialog.show((getActivity() as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                    }
                }

                // Runs whether or not an alert was shown.
                dismiss()
            }

            override fun onError(s: String?) {
                val activity = getActivity()
                if (activity != null) {
                    if (CoreUtils.isNotEmpty(s)) {
                        val dialog = AlertDialogFragment()
                        dialog.setArguments(
                            AlertDialogFragment.createFragmentBundle(
                                0, null, s,
                                AndroidResources.getString(R.string.OK), null
                            )
                        )
                        dialog.show((getActivity() as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                    }
                }


                dismiss()
            }
        }
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun activity(): BaseActivity<*>? {
        return getActivity() as? BaseActivity<*>
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return m_logic.getFragmentActivity()
    }

    /**
     * Searches only the inflated sheet content.
     */
    override fun findViewById(i: Int): View? {
        return m_content.findViewById(i)
    }

    override fun onPrepareDialog(i: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {

    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    /**
     * Hands subscription binding to the delegate as soon as the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachSubscription()
    }

    /**
     * Looks among the parent's delegates for one with an equal key. If several match, the last one
     * wins, and a match must be an UnsupportedOrderSubscription or the cast throws. A match
     * replaces this fragment's own subscription; otherwise this fragment's subscription is
     * registered as a new delegate.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        var foundSubscription: UnsupportedOrderSubscription? = null
        val key = subscriptionKey()
        for (subscription in parentSubscription.delegates()) {
            if (subscription.subscriptionKey() == key) {
                foundSubscription = subscription as UnsupportedOrderSubscription
            }
        }

        if (foundSubscription == null) {
            parentSubscription.addDelegate(getSubscription())
        } else {
            m_subscription = foundSubscription
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        getSubscription()
        m_content =
            inflater.inflate(R.layout.impact_unsupported_order_bottom_sheet, container, false)
        return m_content
    }

    /**
     * Clearing both caches makes the next use rebuild the key from whatever activity is current
     * then.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    /**
     * Releases the subscription when the view goes, while onDestroy only drops the cached
     * references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.releaseSubscription()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onSaveState()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResumeSubscription()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onDestroyHook()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onStopSubscription()
    }

    /**
     * requireArguments throws without arguments, and the !! requires the parcelable that
     * createFragment writes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = requireArguments()
        val order = bundle.getParcelable<ImpactTransaction>("impact.unsupported.order.data")!!
        // Later calls to orderId, allocationId and cancelIsAllowed read from here instead of the
        // arguments.
        getSubscription().transactionHistory = order



        m_title = m_content.findViewById(R.id.uo_title)
        m_subtitle = m_content.findViewById(R.id.uo_subtitle)
        m_message = m_content.findViewById(R.id.uo_message)
        m_openIBKRMobilePrimary = m_content.findViewById(R.id.uo_open_ibkr_primary)
        m_openIBKRMobileSecondary = m_content.findViewById(R.id.uo_open_ibkr_secondary)
        m_cancelOrder = m_content.findViewById(R.id.uo_cancel_order)

        m_title!!.text = order.impactPrimaryDescription
        m_subtitle!!.text = order.formattedDateTime()
        // status is true only for a working order. The message is chosen in this order: a working
        // order gets the ORDER text, a non-working order whose status equals FILLED.id gets the
        // TRADE text, and anything else gets the FINISHED text.
        val status = OrderStatus.isWorking(order.status)
        m_message!!.text = AndroidResources.getFormattedString(
            if (status)
                R.string.IMPACT_UNSUPPORTED_ORDER_MESSAGE
            else if (order.status == OrderStatus.FILLED.id) R.string.IMPACT_UNSUPPORTED_TRADE_MESSAGE else R.string.IMPACT_UNSUPPORTED_FINISHED_ORDER_MESSAGE,
            ContractDescription2.buildShortDescription(
                ContractDescriptor(order.conidEx),
                order.secType,
                order.symbol,
                order.exchange,
                order.market,
                order.currency,
                order.active
            )
        )

        // Both buttons share the same text and action; the visibility rules at the end decide
        // which one, if any, appears.
        m_openIBKRMobilePrimary!!.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobilePrimary!!.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(getActivity())
            dismissAllowingStateLoss()
        }

        m_openIBKRMobileSecondary!!.text = ImpactBaseUnsupportedBottomSheetDialog.openATWSText()
        m_openIBKRMobileSecondary!!.setOnClickListener {
            ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay(getActivity())
            dismissAllowingStateLoss()
        }

        // The cancel runs only through startIfAuthorized, which calls the block with a context.
        m_cancelOrder!!.setOnClickListener {

            val activity = getActivity()
            if (activity != null) {
                RoRwSwitchLogic.startIfAuthorized(activity) { context ->
                    val manualCancelHandler = ManualCancelHandler(this)
                    // The account is looked up from allocationId(), which may be null when neither
                    // the subscription nor the arguments supply one.
                    manualCancelHandler.handleCancel(AllocationDataHolder.findAccountByIdOrName(allocationId()))
                    // While still added, the sheet dismisses itself; otherwise it is looked up by
                    // TAG in the child manager of the activity's first fragment.
                    if (isAdded()) {
                        dismissAllowingStateLoss()
                    } else {
                        // No longer attached: look the sheet up under the host's first fragment
                        val activity = context as? FragmentActivity
                        if (activity != null) {
                            // The size check keeps fragments[0] from indexing an empty list.
                            if (activity.supportFragmentManager.fragments.size > 0) {
                                val fragment: Any = activity.supportFragmentManager.fragments[0]
                                val dialog: Any? =
                                    (fragment as Fragment).getChildFragmentManager()
                                        .findFragmentByTag(TAG)
                                // The lookup finds a sheet only if one was registered under TAG in
                                // that child manager.
                                if (dialog != null) {
                                    (dialog as BottomSheetDialogFragment).dismissAllowingStateLoss()
                                }
                            }
                        }
                    }
                }



            } else {
                logger().err(" m_cancelOrder.clickListener can't cancel order. Activity is null")
            }
        }

        // The primary button shows for a finished order and the secondary one for a working order,
        // and each needs hasParentATWSPackage(), so at most one of them is visible. Cancel shows
        // only for a working order.
        BaseUIUtil.setVisibleOrGone(
            m_openIBKRMobilePrimary,
            status != true && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage()
        )
        BaseUIUtil.setVisibleOrGone(
            m_openIBKRMobileSecondary, status && ImpactBaseUnsupportedBottomSheetDialog.hasParentATWSPackage()
        )
        BaseUIUtil.setVisibleOrGone(m_cancelOrder, status)
    }



    /**
     * Registers the sheet under TAG, the same tag the cancel path uses in its lookup.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }
}
