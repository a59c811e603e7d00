/*
 * Shows a bottom sheet that lists quote-info permission items for one contract, backed by a
 * QuoteInfoPermissionBottomSheet subscription. The subscription is found by key or built from the
 * fragment arguments. newInstance writes the conid/exchange, legs position and allowed sections
 * into those arguments, and getSubscription reads them back. Lifecycle callbacks forward to a
 * FragmentDelegate created in onCreate. onViewCreated attaches the adapter and collects the
 * subscription's state into it while the view is STARTED.
 */
package app.activity.contractdetails.quoteinfopermission

import ui.permissionbar.ItemsState
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import app.client.SubscriptionManager
import control.Record
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.activity.base.ActivityHost
import app.activity.base.AsyncUiHost
import app.activity.base.FragmentDelegate
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.ui.TwsBottomSheetDialogFragment

class QuoteInfoPermissionBottomSheetDialogFragment :
    TwsBottomSheetDialogFragment(),
    ActivityHost {

    private var subscription: QuoteInfoPermissionBottomSheet? = null
    override fun getFragment(): QuoteInfoPermissionBottomSheetDialogFragment = this

    /**
     * When attached, the key is nested under the host activity's key, so the lookup finds the
     * subscription tied to that activity. The cast assumes the host implements AsyncUiHost. When
     * detached, the key has no parent.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val hostActivity = activity
        if (hostActivity != null) {
            val parent = (hostActivity as AsyncUiHost).createSubscriptionKey()
            return BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialogFragment::class.java.name, parent)
        }
        return BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialogFragment::class.java.name)
    }

    private lateinit var logic: FragmentDelegate
    private lateinit var quoteInfoPermissionAdapter: QuoteInfoPermissionAdapter
    private lateinit var rvList: RecyclerView

    override fun getActivityIfSafe(): FragmentActivity? {
        return FragmentDelegate.getSafeActivity(this)
    }

    fun locateSubscription(): QuoteInfoPermissionBottomSheet? {
        return subscription
    }

    /**
     * Resolves in three steps: the cached field, then a SubscriptionManager lookup by key, then a
     * new instance built from the arguments. A missing conid/exchange or allowed-sections entry
     * throws IllegalArgumentException. A missing position falls back to "0".
     */
    override fun getSubscription(): QuoteInfoPermissionBottomSheet? {
        if (subscription == null) {
            subscription = SubscriptionManager.getSubscription(createSubscriptionKey()) as QuoteInfoPermissionBottomSheet?
        }
        if (subscription == null) {
            val conidExchange = requireArguments().getString("sab.gt.activity.conidExchange")
                ?: throw IllegalArgumentException("Conid is missed")
            val position = requireArguments().getString("sab.gt.activity.legs.position") ?: "0"
            val allowedSections = requireArguments().getStringArray(ALLOWED_SECTIONS)
                ?: throw IllegalArgumentException("Allowed sections are missed")
            subscription = QuoteInfoPermissionBottomSheet(
                createSubscriptionKey(),
                conidExchange,
                position,
                allowedSections
            )
        }
        return subscription
    }

    /**
     * Replaces the adapter's list with the state's items, so it must only run after onViewCreated
     * has assigned the adapter.
     */
    fun render(items: ItemsState) {
        quoteInfoPermissionAdapter.submitList(items.items)
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The subscription is stopped after the base class has written its state.
        logic.onStopSubscription()
    }

    override fun onResume() {
        super.onResume()
        logic.onResumeSubscription()
    }

    override fun onPause() {
        super.onPause()
        logic.onSaveState()
    }

    override fun onDestroy() {
        super.onDestroy()
        logic.releaseSubscription()
    }

    override fun onStop() {
        super.onStop()
        logic.onDestroyHook()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned here because every lifecycle override in this class dereferences this
        // lateinit field.
        logic = FragmentDelegate(this)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.quote_info_permission_bottom_sheet_dialog_fragment, container, false)
    }

    override fun findViewById(id: Int): View? {
        // The sheet's content view (TwsBottomSheetDialogFragment has no lookup of its own).
        return view?.findViewById(id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getSubscription either returns an instance or throws on missing arguments.
        val subscription = getSubscription()!!
        rvList = view.findViewById(R.id.rvList)
        quoteInfoPermissionAdapter = QuoteInfoPermissionAdapter(subscription)
        // With no item animator, no change animations run when a new list is submitted.
        rvList.itemAnimator = null
        rvList.adapter = quoteInfoPermissionAdapter
        // repeatOnLifecycle cancels collection when the view drops below STARTED and restarts it
        // on return. collectLatest cancels a render still running when a newer state arrives.
        this.viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.state.collectLatest { items ->
                    render(items)
                }
            }
        }
    }

    companion object {
        const val TAG = "QuoteInfoPermissionBottomSheetDialogFragment"
        const val ALLOWED_SECTIONS = "$TAG.ALLOWED_SECTIONS"

        /**
         * These argument keys must match the ones getSubscription reads. Otherwise it throws or
         * uses the default position.
         */
        @JvmStatic
        fun newInstance(record: Record, allowedSections: Set<String>): QuoteInfoPermissionBottomSheetDialogFragment {
            return QuoteInfoPermissionBottomSheetDialogFragment().apply {
                val bundle = Bundle().apply {
                    putString("sab.gt.activity.conidExchange", record.getConidEx())
                    putString("sab.gt.activity.legs.position", record.getLegsPosition())
                    putStringArray(ALLOWED_SECTIONS, allowedSections.toTypedArray())
                }
                arguments = bundle
            }
        }
    }
}
