package sab.gt.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import alrafen.AlraFenSubscription2
import app.alrafen.ui.AlraFenPanel
import app.alrafen.ui.AlraFenView
import common.ObjectUtils
import app.activity.base.ActivityHost
import app.activity.contractdetails.ContractDetailsData
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import shared.app.DefaultTradeAccountManager
import utils.BackPressAction

/**
 * Book-trader section of contract details. The fragment is the AlraFenView, and its panel is
 * bound to the shared BookSubscription.
 */
class ContractDetails4BookFragment : ContractDetails4BaseFragment<ContractDetails4BookFragment.BookSubscription>(), AlraFenView {

    override fun createSubscriptionImpl(subscriptionKey: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractInfo: ContractDetailsData, vararg args: Any?): BookSubscription {
        // The book is keyed by the contract's conid-and-exchange string, taken from the record at
        // creation time.
        return BookSubscription(subscriptionKey, fragLogic, contractInfo.record.conidExch())
    }

    override fun closeScreenWhenError(): Boolean {
        // An error in this section leaves the enclosing contract details screen open.
        return false
    }

    override fun getIntent(): Intent? {
        return activity?.intent
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.alrafen_levels_new, container, false)
        // The panel must exist before onViewCreatedGuarded and the subscription callbacks, which
        // reach it only through m_logic and skip silently while it is null.
        m_logic = AlraFenPanel(this, view, inflater, getOrCreateSubscription())
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The contract header and watermark are hidden here. Both lookups are null-safe, so a
        // layout without these ids still works.
        view.findViewById<View>(R.id.contract_panel)?.visibility = View.GONE
        view.findViewById<View>(R.id.watermark_sub_panel_id)?.visibility = View.GONE
    }

    /**
     * Left empty, so this section never opens live orders.
     */
    override fun openJaltaVio() {}

    override fun recenterTable(row: Int) {
        m_logic?.scrollToRow(row)
    }

    override fun startActivityRWMode(intent: Intent) {
        roRwSwitchLogic().startActivity(intent)
    }

    class BookSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        conidEx: String
    ) : AlraFenSubscription2(subscriptionKey, conidEx) {

        /**
         * Registration happens during construction, under the section index. Without a manager the
         * subscription is only logged, never registered.
         */
        init {
            val registry = fragLogic.subscriptionManager
            if (registry != null) {
                registry.registerSubscription(this, fragLogic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        override fun onFragmentBinding(fragmentHost: ActivityHost) {
            super.onFragmentBinding(fragmentHost)
            // Book data is started each time a host attaches, not only on the first attach.
            startAlrafen()
        }

        override fun getView(): AlraFenView? = fragment as AlraFenView?

        override fun loggerName(): String = "ContractDetails4BookSubscription"

        override fun onFragmentDetached(fragment: ActivityHost) {
            super.onFragmentDetached(fragment)
            if (fragment is ContractDetails4BookFragment) {
                // On detach the panel's adapter is released, so a detached view gets no updates.
                // Only this fragment type is touched, and only if its panel was created.
                fragment.m_logic?.adapter?.release()
            }
        }

        override fun onFragmentAttached(fragment: ActivityHost) {
            super.onFragmentAttached(fragment)
            // getDefaultAccount() holds the manager only where a preferred account applies; the
            // check acts only while the subscription is still active.
            val defaultAccount = DefaultTradeAccountManager.getDefaultAccount() as BackPressAction<DefaultTradeAccountManager>
            defaultAccount.ifPresent { accountManager ->
                if (isActive()) {
                    val response = rulesResponse
                    // check if account id "default" is valid if orders has assigned accountId
                    val accInfoById = accountManager.resolveAccount(BackPressAction.ofNullable(response))
                    // The book keeps running only if the account resolved for the rules is
                    // non-empty and equals the rules' allocation account. Any other case,
                    // including null rules, stops the book.
                    if (accInfoById != DefaultTradeAccountManager.DEFAULT_ACCOUNT &&
                        ObjectUtils.objectsEqual(accInfoById.account, response?.priceIncrementRules?.allocationData)) {
                    } else {
                        // the default account does not match the order rules' account
                        stopAlrafen()
                    }
                }
            }
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.resumeAdapter()
            }
        }
    }

    private var m_logic: AlraFenPanel? = null
}
