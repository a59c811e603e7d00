/*
 * Shows the complete-application sheet with a headline given by the caller when the login or order
 * counters call for it. Callers go through displayIfNeeded, which skips a sheet that is already
 * present, checks canBeShown, marks a triggering order count as processed and then calls display.
 * While attached, the sheet listens for a local broadcast and closes itself when startup
 * parameters can be parsed from it. It also closes on resume once the shared login flag is set.
 */
package sab.gt.impact.dialogs.openaccount

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import control.Control

import res.LayoutIds
import res.StringIds2
import res.ViewIds

import shared.app.AppStartupParamsMgr
import shared.app.CounterMgr

/**
 * Offers to complete the account application:
 * - on every 3rd login;
 * - after the 1st or 5th submitted order, once per such order count.
 */
internal class ImpactCompleteApplicationBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {

    private var broadcastManager: LocalBroadcastManager? = null

    /**
     * dismissAllowingStateLoss is used because the broadcast can arrive after the fragment's state
     * has been saved, when a plain dismiss would throw.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AppStartupParamsMgr.parseStartupParams(intent) != null) {
                dismissAllowingStateLoss()
            }
        }
    }

    @LayoutRes
    override fun layoutId(): Int = LayoutIds.z0

    @StringRes
    override fun actionButtonLabel(): Int = StringIds2.Yb

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val intentFilter = IntentFilter("sab.gt.startup-mode.removed")
        // The manager is fetched once and reused. Each attach registers the receiver and onDetach
        // unregisters it, so registrations stay paired.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context)
        }
        broadcastManager?.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDetach() {
        broadcastManager?.unregisterReceiver(broadcastReceiver)
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // The base class's onDismiss sets this flag for logged-in users, and once it is set the
        // sheet closes whenever it resumes.
        if (Control.instance().isLoginFlag) {
            dismissAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val headline = view.findViewById<TextView>(ViewIds.wb)

        // Without arguments the headline keeps the text from the layout; display always supplies
        // one.
        arguments?.run {
            headline.setText(getInt(HEADLINE_KEY))
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "OPEN_ACCOUNT"
        private const val HEADLINE_KEY = "HEADLINE_KEY"

        /**
         * @return `true` if the order or login counters call for the dialog and the user can finish the application
         */
        @JvmStatic
        fun canBeShown(): Boolean {

            fun shouldShowForOrder(): Boolean {
                val counterType = CounterMgr.CounterType.ORDER_SUBMIT
                val orderCount = CounterMgr.getCount(counterType)

                // Only counts of exactly 1 or 5 qualify, and only while the counter is not marked
                // processed.
                return when {
                    (orderCount == 1 || orderCount == 5) && !CounterMgr.isProcessed(counterType) -> true
                    else -> false
                }
            }

            fun shouldShowForLogin(): Boolean {
                val counterType = CounterMgr.CounterType.LOGIN
                val loginCount = CounterMgr.getCount(counterType)
                // The zero check is needed because 0 % 3 is 0. Counts 3, 6 and 9 qualify, while 4
                // does not.
                return loginCount != 0 && loginCount % 3 == 0
            }

            // No user profile (not received yet) means the application cannot be finished, so the
            // dialog is not shown.
            fun userCanFinishApplication() = Control.instance().getUserProfile()?.canFinishApplication() ?: false

            val showForOrder = shouldShowForOrder()
            val showForLogin = shouldShowForLogin()
            val userCanFinish = userCanFinishApplication()

            return (showForLogin || showForOrder) && !Control.instance().isLoginFlag && userCanFinish
        }

        /**
         * Shows the dialog unless one is already shown; an order count that triggered it is marked as processed.
         */
        @JvmStatic
        fun displayIfNeeded(fragmentManager: FragmentManager, headline: Int) {
            val dialog = fragmentManager.findFragmentByTag(FRAGMENT_TAG)

            // Any base-class sheet under the same tag blocks a second one, so repeated calls do
            // not stack sheets.
            if (dialog is ImpactBaseFinishApplicationBottomSheet) {
                return
            }

            if (canBeShown()) {
                val counterType = CounterMgr.CounterType.ORDER_SUBMIT
                val orderCount = CounterMgr.getCount(counterType)
                // Repeats the order condition so that only an order trigger marks the counter. A
                // login-only trigger, such as login count 3 with order count 2, leaves the counter
                // untouched.
                if ((orderCount == 1 || orderCount == 5) && !CounterMgr.isProcessed(counterType)) {
                    CounterMgr.markProcessed(counterType, true)
                }

                display(fragmentManager, headline)
            }
        }

        @JvmStatic
        fun display(fragmentManager: FragmentManager, headline: Int) {
            ImpactCompleteApplicationBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putInt(HEADLINE_KEY, headline)
                }
            }.show(fragmentManager, FRAGMENT_TAG)
        }
    }
}
