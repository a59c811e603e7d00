/*
 * Hosts the editor for a one-cancels-another order group: a RecyclerView of child orders, a Done
 * button and guarded back navigation. State comes from OneCancelAnotherViewModel, and an
 * OrderSubscriptionCollector runs while the view is at least STARTED. render pushes changed orders
 * into the adapter and enables Done only when the group is modified. Adapter callbacks open order
 * screens for new or existing children, or ask to discard one through a dialog whose answer
 * returns via a child fragment result listener keyed by a tag. Done saves through OcaManager and
 * finishes the activity with a wasModified flag, while a back press with unsaved changes first
 * asks for confirmation.
 */
package sab.gt.activity.orders.oca

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.contract2.SecType
import app.config.AppServices
import control.Control
import control.Record
import dialog.TwsDialogFragmentParams
import kotlinx.coroutines.launch
import app.orders.oca.OcaManager
import app.orders.oca.OcaOrder
import app.orders.oca.OneCancelAnotherViewModel
import app.orders.oca.OneCancelAnotherViewState
import app.records.RecordListener
import ixrivik.IxriVik
import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import app.shared.activity.orders.LinkRouter
import sab.gt.shared.logos.CompanyLogoLoader
import app.trader.shared.options.OptionsUtils
import app.shared.util.RequestCodes
import app.shared.util.TradeUtils
import text.CoreUtils
import utils.BaseUtils
import utils.NumberUtils
import utils.dialog.TwsDialogFragment

class OneCancelsAnotherOrderFragment : BaseFragment<OneCancelAnotherViewModel>(), RecordListener,
    OneCancelsAnotherOrderAdapter.OcaActionListener {

    // region Constants
    companion object {

        const val LOGGER_NAME = "OneCancelsAnotherOrderFragment"

        const val DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG =
            "DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG"

        const val OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG =
            "OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
    }
    // endregion

    // region Variables
    private var ocaAdapter: OneCancelsAnotherOrderAdapter? = null
    private var btnDone: View? = null

    /**
     * Remembers, per conidExch key, that a record with a logo id was already handled, so each
     * contract's logo is requested at most once while this fragment lives; a missing entry counts
     * as false.
     */
    private val logoRequested = HashMap<String, Boolean>()
    // endregion

    // region Overridden Methods
    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ) = OneCancelAnotherViewModel(subscriptionKey)

    override fun loggerName() = LOGGER_NAME

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.oca_order_fragment, parent, false)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Obtains the view model in onCreate, before any view exists, so it is available when the
        // view callbacks below use it.
        getOrCreateSubscription()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Set up adapter
        ocaAdapter = OneCancelsAnotherOrderAdapter(this)
        val recycler: RecyclerView? = view.findViewById(R.id.recycler)
        if (recycler != null) {
            // With no item animator, the per-row notifyOrderChanged calls from record updates
            // redraw rows without change animations.
            recycler.setItemAnimator(null)
            recycler.setAdapter(ocaAdapter)
        }

        val btnDone: View? = view.findViewById(R.id.btnDone)
        this.btnDone = btnDone
        btnDone?.setOnClickListener {
            // Saves the group before returnWithResult, which reads isModified from the
            // subscription and finishes the activity.
            OcaManager.getInstance().saveState()
            returnWithResult()
        }

        childFragmentManager.setFragmentResultListener(
            DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG,
            this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // Only result code 1 cancels; the child order key comes back inside the EXTRA
                // bundle that discardOcaChildOrder attached when showing the dialog, and a missing
                // key is ignored.
                val orderKey = result.getBundle("EXTRA")?.getString("EXTRA")
                if (orderKey != null) {
                    getOrCreateSubscription().cancelOrder(orderKey)
                }
            }
        }

        childFragmentManager.setFragmentResultListener(
            OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG,
            this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // The callback is disabled first, so the re-dispatched back press skips this
                // handler and reaches the next one instead of reopening the dialog.
                onBackPressedCallBack.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        // repeatOnLifecycle starts the collector each time the view reaches STARTED and cancels it
        // when the view drops below, so no state is collected while stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(
                Lifecycle.State.STARTED,
                OrderSubscriptionCollector(this@OneCancelsAnotherOrderFragment)
            )
        }

        // Registered against the view lifecycle, so the callback is removed when the view is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            onBackPressedCallBack
        )
    }

    override fun onDestroyGuarded() {
        // Every adapter access in this class goes through a null check, so record or logo
        // callbacks arriving after this do nothing.
        ocaAdapter = null
        super.onDestroyGuarded()
    }

    override fun onPauseGuarded() {
        // The logo listener is registered only between resume and pause, so logo loads finishing
        // while paused do not refresh the list.
        CompanyLogoLoader.getInstance().removeListener(companyLogoCallback);
        super.onPauseGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.getInstance().addListener(companyLogoCallback);
    }

    override fun onGroupTypeUpdated() {
        // Asks the view model to recompute the modified state that render uses to enable Done.
        getOrCreateSubscription().refreshModifiedState()
    }

    override fun updateFromRecord(record: Record) {
        // Adapter work is posted to the UI thread, while the logo bookkeeping below runs on the
        // calling thread.
        runOnUiThread(Runnable {
            val adapter: OneCancelsAnotherOrderAdapter? = ocaAdapter
            if (adapter != null) {
                adapter.notifyOrderChanged(record.conidExch())
            }
        })

        // Example: the first record for a key with a non-blank logoId passes this check and sets
        // the map entry; every later record for that key fails it, whatever its security type.
        if (CoreUtils.isNotBlank(record.logoId) &&
            !BaseUtils.booleanValue(logoRequested[record.conidExch()], false)
        ) {
            // Only stock contracts have logos (as CompanyLogoLoader.loadLogo checks for providers).
            if (SecType.isStock(record.secTypeObj())) {
                val loader = CompanyLogoLoader.getInstance()
                loader.requestLogo(record.conid, CompanyLogoLoader.CompanyLogoType.MARK_SMALL, loader.language)
            }
            // Set even for non-stock contracts, so they are not rechecked on every update.
            logoRequested[record.conidExch()] = true
        }
    }

    override fun openOcaChildOrderScreen(orderSide: Char) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic.startIfAuthorized(fragmentActivity) { result ->
                // ResultCallback is raw here; the context to start from falls back to the host activity.
                val ctx: Context = result as? Context ?: fragmentActivity
                // Builds the contract-selection intent for a new child order on the given side,
                // titled for OCA and seeded with the parent order's contract, account link and
                // group key.
                val intent: Intent = app.shared.util.SelectContractIntents.orderEditIntent(
                    ctx,
                    orderSide,
                    null,
                    false,
                    OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION,
                );
                intent.putExtra(
                    "sab.gt.selectcontract.title",
                    AndroidResources.getString(R.string.SEARCH_TITLE_OCA)
                );
                val oneCancelsAnotherOrder: OcaOrder? = OcaManager.getInstance().getParentOrder();

                // pass the conid-exchange of the parent order's contract
                val record = Control.getInstance()
                    .getRecord(oneCancelsAnotherOrder?.getPrice()?.conidExchange())
                intent.putExtra(
                    "sab.gt.activity.conidExchange",
                    record.alternateConidExch() ?: record.conidExch()
                )

                intent.putExtra(
                    "sab.gt.form.selectcontract.companySearchSecTypes",
                    getArguments()?.getString("sab.gt.form.selectcontract.companySearchSecTypes")
                );

                // pass the order group Id to a order form
                intent.putExtra("sab.gt.act.order.oca_group_id", oneCancelsAnotherOrder?.key);

                // pass the account link data
                val orderData = oneCancelsAnotherOrder?.getOrderData();
                // Without parent order data no account link is sent; otherwise the LinkRouter
                // carries the account id, alias and the size text parsed as a number.
                if (orderData != null) {
                    intent.putExtra(
                        "sab.gt.act.order.account.data",
                        LinkRouter(
                            orderData.accountId(),
                            orderData.accountAlias(),
                            NumberUtils.parseNumber(orderData.sizeText())
                        )
                    );
                }

                ctx.startActivity(intent);
            }
        }
    }

    override fun editOcaChildOrder(childOrder: OcaOrder) {
        activity?.let { fragmentActivity ->
            RoRwSwitchLogic.startIfAuthorized(fragmentActivity) { result ->
                // ResultCallback is raw here; the context to start from falls back to the host activity.
                val ctx: Context = result as? Context ?: fragmentActivity
                // Opens the order editor for an existing child, carrying the group key, the child
                // key and the child's current and secondary price, side and order data, with the
                // secondary-edit flag set.
                val intent = Intent(ctx, AppServices.getInstance().orderEditActivityClass());

                val ocaGroup: OcaOrder? = OcaManager.getInstance().getParentOrder();
                intent.putExtra("sab.gt.act.order.oca_group_id", ocaGroup?.key);
                intent.putExtra("sab.gt.act.order.oca_child_order_id", childOrder.key);
                intent.putExtra("sab.gt.contractdetails.data", childOrder.getPrice());
                intent.putExtra("sab.gt.contractdetails.data.previous", childOrder.getSecondaryPrice());
                intent.putExtra("sab.gt.act.contractdetails.orderSide", childOrder.getOrderParams()?.getSide());
                intent.putExtra("sab.gt.act.order.orderData", childOrder.getOrderData());

                intent.putExtra("sab.gt.activity.intent.is_in_oca_secondary_order_edit_mode", true);

                // pass the account link data
                val orderData = ocaGroup?.getOrderData();
                // The account link comes from the parent group's order data, not the child's.
                if (orderData != null) {
                    intent.putExtra(
                        "sab.gt.act.order.account.data",
                        LinkRouter(
                            orderData.accountId(),
                            orderData.accountAlias(),
                            NumberUtils.parseNumber(orderData.sizeText())
                        )
                    );
                }

                ctx.startActivity(intent);
            }
        }
    }

    override fun discardOcaChildOrder(childOrder: OcaOrder) {
        // When tryShow succeeds the confirmation dialog is up and cancellation waits for its
        // result listener; when it fails, the child is cancelled at once without asking.
        if (TwsDialogFragment.tryShow(
                childFragmentManager,
                TwsDialogFragmentParams(
                    "214",
                    true,
                    AndroidResources.getString(R.string.DISCARD_OCA_ORDER),
                    AndroidResources.getString(R.string.DISCARDED_ORDERS_WILL_BE_LOST),
                    AndroidResources.getString(R.string.DISCARD),
                    AndroidResources.getString(R.string.CANCEL),
                    R.attr.bg_red
                ),
                DISCARD_OCA_ORDER_DIALOG_FRAGMENT_TAG,
                bundleOf("EXTRA" to childOrder.key)
            )
        ) {
            return
        }

        getOrCreateSubscription().cancelOrder(childOrder.key)
    }

    internal fun render(viewState: OneCancelAnotherViewState) {
        // The orders-updated event is consumed once: the adapter gets the new list and the event
        // is cleared, so states without it leave the list untouched.
        if (viewState.ordersUpdatedEvent != null) {
            ocaAdapter?.updateOrders(viewState.orders)
            getOrCreateSubscription().clearOrdersUpdatedEvent()
        }
        // Done stays disabled until the group is modified.
        btnDone?.isEnabled = viewState.isModified
    }

    private fun returnWithResult() {
        // Without a host activity the result cannot be set, so this only logs and returns.
        val activity = this.activity ?: run {
            logger().err("FragmentActivity was null inside " + loggerName())
            return
        }
        val resultIntent = Intent()
        resultIntent.putExtra(
            "sab.gt.act.order.orderData.oca.wasModified",
            getOrCreateSubscription().isModified()
        )
        // The caller learns through the wasModified extra whether the group changed.
        activity.setResult(RequestCodes.OCA_RESULT, resultIntent)
        activity.finish()
    }
    // endregion

    // region Listeners

    private val companyLogoCallback =
        IxriVik.LoaderListener { _, _ ->
            ocaAdapter?.notifyDataSetChanged()
        }

    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Without a context the back press is consumed and nothing happens, because the
            // callback stays enabled.
            if (context == null) {
                return
            }

            // Back is held only when there are unsaved changes and the dialog actually shows; a
            // result code 1 from it finishes the navigation through the listener registered in
            // onViewCreatedGuarded.
            if (getOrCreateSubscription().isModified() &&
                TwsDialogFragment.tryShow(
                    childFragmentManager,
                    TwsDialogFragmentParams(
                        "215",
                        true,
                        AndroidResources.getString(R.string.ARE_YOU_SURE),
                        AndroidResources.getString(R.string.OCA_CHANGES_WILL_BE_LOST),
                        AndroidResources.getString(R.string.GO_BACK),
                        alternativeOkColorAttr = R.attr.bg_red
                    ),
                    OCA_CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                )
            ) {
                return
            }

            // Otherwise the handler disables itself and re-dispatches, letting the next back
            // handler leave the screen.
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }
    // endregion

    override fun openFyiDialog(titleRes: Int, contentRes: Int) {
        FyiBottomSheet.show(childFragmentManager, titleRes, contentRes)
    }
}
