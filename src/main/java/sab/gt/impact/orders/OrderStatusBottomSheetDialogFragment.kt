/*
 * A bottom sheet dialog that hosts post-trade child fragments and owns one
 * PostTradeExperienceSubscription. The subscription's key is built from the swapped-contract
 * argument. onCreate creates the subscription, so arguments must be set first, as create and
 * newInstance do. Each attached ImpactPostTradeExperienceFragment gets this fragment as its
 * provider and shares its arguments. attachAsDelegateToParent either adopts a parent's existing
 * subscription with the same key or registers its own. On dismissal it bumps the order-submit
 * counter and may offer to finish an incomplete application.
 */
package sab.gt.impact.orders

import app.config.AppServices
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import posttrade.PostTradeExperienceSubscription
import app.activity.base.ActivityHost
import app.activity.base.BaseActivity
import app.activity.base.FragmentDelegate
import sab.gt.app.R
import sab.gt.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import sab.gt.impact.orders.posttrade.ActivityHost as ActivityHostHelper
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceFragment
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import shared.app.CounterMgr
import app.shared.ui.TwsBottomSheetDialogFragment

class OrderStatusBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), ActivityHost,
    ActivityHostHelper {

    private var m_subscription: PostTradeExperienceSubscription? = null
    private var m_subscriptionKey: SubscriptionKey? = null
    private lateinit var m_content: View
    /**
     * Read from the arguments; stays false when there are none.
     */
    private var m_openedFromSwapOrder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the subscription here calls requireArguments, which throws if no arguments were
        // set.
        getSubscription() // initialize
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean("sab.gt.activity.impact.preview.opened_from_swap_order")
        }
    }

    override fun onCreateDialog(id: Int,
                                state: Bundle?,
                                owner: Activity): Dialog? {
        // Children are asked in fragment-manager order, and the first ActivityHost child that
        // returns a non-null dialog wins; with none, the result is null.
        val childFragments = this.childFragmentManager.fragments
        if (childFragments.isNotEmpty()) {
            for (f in childFragments) {
                if (f is ActivityHost) {
                    val dlg = f.onCreateDialog(id, state, owner)
                    if (dlg != null) {
                        return dlg
                    }
                }
            }
        }
        return null
    }

    override fun onPrepareDialog(id: Int,
                                 dialog: Dialog,
                                 args: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View {
        val contentView =
            inflater.inflate(R.layout.impact_order_status_bottom_sheet_dialog, container, false)
        this.m_content = contentView
        return contentView
    }

    /**
     * References are dropped first, then each child post-trade fragment's subscription is cleaned
     * up with true.
     */
    override fun onDestroy() {
        super.onDestroy()

        m_subscriptionKey = null
        m_subscription = null

        childFragmentManager.fragments.forEach {
            (it as? ImpactPostTradeExperienceFragment)?.getSubscription()?.cleanUp(true)
        }
    }

    override fun onDismiss() {
        // Dismissing here leads the dialog to onDismiss(dialog) below.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        val parentActivity = activity()
        // The counter and follow-up sheet are skipped while the host activity is finishing or
        // destroyed, but super.onDismiss still runs. activity() throws if the host is not a
        // BaseActivity.
        if (!(parentActivity.isDestroyed || parentActivity.isFinishing)) {
            CounterMgr.increaseCount(CounterMgr.CounterType.ORDER_SUBMIT)
            val sessionController = if (AppServices.isSessionAvailable()) AppServices.sessionController() else null
            // An incomplete application: the user profile says it can still be finished.
            if (sessionController != null && control.Control.instance().getUserProfile()?.canFinishApplication() == true) {
                ImpactCompleteApplicationBottomSheetDialog.displayIfNeeded(parentActivity.supportFragmentManager,
                                                                       R.string.IMPACT_COMPLETEAPP_HEADLINE_1)
            }
        }
        super.onDismiss(dialog)
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return FragmentDelegate.getSafeActivity(this)
    }

    override fun activity(): BaseActivity<*> {
        return activity as BaseActivity<*>
    }

    override fun getFragment(): Fragment = this

    override fun findViewById(id: Int): View? {
        return m_content.findViewById(id)
    }

    /**
     * Created lazily and cached, so later calls return the same instance until onDestroy clears it
     * or a parent's subscription replaces it.
     */
    override fun getSubscription(): PostTradeExperienceSubscription {
        return m_subscription ?: PostTradeExperienceSubscription(subscriptionKey(), requireArguments())
            .also {
                m_subscription = it
            }
    }

    fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val myKey = subscriptionKey()

        var sub: PostTradeExperienceSubscription? = null
        // Every child is scanned and the last one with an equal key wins; a match that is not a
        // PostTradeExperienceSubscription makes the cast throw.
        for (child in parentSubscription.childSubscriptions()) {
            if (child.key() == myKey) {
                sub = child as PostTradeExperienceSubscription
            }
        }
        // With no match, this fragment's own subscription becomes a delegate of the parent;
        // otherwise the parent's existing one replaces the cached one.
        if (sub == null) {
            parentSubscription.addDelegate(getSubscription())
        } else {
            m_subscription = sub
        }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        (childFragment as? ImpactPostTradeExperienceFragment)?.let {
            // The child shares the same arguments Bundle, so it sees the same contract strings
            // used for the key.
            it.m_provider = this
            it.arguments = this.arguments
        }
    }

    fun subscriptionKey(): SubscriptionKey {
        if (m_subscriptionKey == null) {
            // Both values come from the same argument key, so a value "X" gives the key
            // "OrderStatusBottomSheetDialogFragment:X:X"; a missing value appears as "null".
            val fullContractDesc =
                requireArguments().getString("sab.gt.activity.impact.swap.swapped_contracts")
            val shortContractDesc =
                requireArguments().getString("sab.gt.activity.impact.swap.swapped_contracts")

            m_subscriptionKey = SubscriptionKey("$TAG:$fullContractDesc:$shortContractDesc")
        }
        // The key is built once per instance and is not null once the branch above has run.
        return m_subscriptionKey!!
    }

    fun show(manager: FragmentManager) {
        // TAG is used as the fragment tag.
        super.show(manager, TAG)
    }

    companion object {
        const val TAG = "OrderStatusBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(bundle: Bundle): OrderStatusBottomSheetDialogFragment =
            create(bundle)

        /**
         * newInstance delegates here; the bundle becomes the arguments that onCreate and
         * subscriptionKey need.
         */
        fun create(bundle: Bundle): OrderStatusBottomSheetDialogFragment {
            val frag = OrderStatusBottomSheetDialogFragment()
            frag.arguments = bundle
            return frag
        }
    }
}
