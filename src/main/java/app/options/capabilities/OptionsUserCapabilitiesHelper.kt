/*
 * Decides which of three callbacks to run when the user asks for options trading permissions, and
 * shows the related promo and ad bottom sheets. With the options promo feature enabled, the
 * current account is used directly when isAccount() holds; otherwise the user picks one, and on
 * internal builds that pick starts a capabilities fetch through ImpactRemoteApi. A pending OPT
 * capability in the response, or a forced simulation state, selects pendingCallback; otherwise
 * capabilityRequestCallback runs, and failures run fallback. A process-wide flag in the companion
 * drops new fetches while one is outstanding, and it is cleared when the fetch completes either
 * way.
 */
package app.options.capabilities

import account.Account
import account.AllocationDataHolder
import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import control.AllowedFeatures
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.activity.base.FragmentDelegate
import sab.gt.impact.contractdetails3.ContractDetailsFragment
import app.impact.options.OptionsTradingPermissionAdBottomSheetDialogFragment
import sab.gt.impact.promo.ImpactPromoBottomSheetDialogFragment
import sab.gt.impact.promo.ImpactPromoWebAppType
import app.shared.account.AllocationCallbacks
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import app.shared.ui.component.AccountPickerPopup
import app.shared.web.ImpactRemoteApi
import text.CoreUtils
import utils.BaseLogger
import utils.SimulationState
import utils.StringCallback

class OptionsUserCapabilitiesHelper {
    /**
     * A fetch dropped because another is still in flight runs none of these callbacks.
     */
    data class Callbacks(
        // Callback to be run when the response shows no pending options capability
        val capabilityRequestCallback: Runnable,
        // Callback to be run when an options capability request is already pending
        val pendingCallback: Runnable,
        // Callback to be run when the request cannot be made or the backend call fails
        val fallback: Runnable,
    )
    companion object {
        private val logger =
            BaseLogger("OptionsUserCapabilitiesHelper->")

        /**
         * It lives in the companion, so all callers share it; it is set before the fetch and reset
         * in onFailure or after parsing, and that reset lets the next request through.
         */
        private val inProgress = AtomicBoolean(false)
        /**
         * When its state reads true, handleCapabilities takes the pending branch whatever the
         * response holds; getLogger exposes it to other code.
         */
        private val pendingLogger = SimulationState.AlwaysOffSimulation("Pending Options Trading Permissions")
        
        /**
         * With the feature off, fallback is posted to the UI thread and nothing else happens. A
         * null current account only logs an error, so no callback runs.
         */
        fun requestOptionsTradingPermissions(activity: AppCompatActivity, callbacks: Callbacks) {
            val fragmentMgr = activity.supportFragmentManager

            if (AllowedFeatures.isOptionsPromoEnabled()) {
                val account = ContractDetailsFragment.control().currentAccount
                if (account != null) {
                    if (account.isAccount()) {
                        // User has correct account selected, so use it
                        val accountId = account.accountId()
                        requestCapabilities(activity, accountId, callbacks)
                    } else {
                        // Otherwise ask which account to use
                        showOptionsDialog(activity, fragmentMgr, callbacks)
                    }
                } else {
                    logger.err("requestOptionsTradingPermissions account is null")
                }
            } else {
                activity.runOnUiThread(callbacks.fallback)
            }
        }

        private fun runFallback(callbacks: Callbacks, account: Account?) {
            callbacks.fallback.run()
        }

        private fun showOptionsDialog(activity: Activity, fragmentMgr: FragmentManager, callbacks: Callbacks) {
            if (AllowedFeatures.isInternalBuild()) {
                // Internal builds use the system chooser: picking a non-null account fetches
                // capabilities with its accountCode, and a null pick does nothing.
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                    fragmentMgr,
                    false,
                    object : AllocationCallbacks {
                        override fun setAccount(account: Account?) {
                            if (account != null) {
                                val accountCode = account.accountCode
                                requestCapabilities(activity, accountCode, callbacks)
                            }
                        }
    
                        override fun getItems(): MutableList<String>? {
                            val items = ArrayList<String>()
                            // Each allocation's accountId becomes one chooser item, in the order
                            // getAllocations returns them.
                            val accounts = AllocationDataHolder.getAllocations(2L)
                            for (a in accounts) {
                                items.add(a.accountId())
                            }
                            return items
                        }
    
                        override fun refresh() {
                            // no-op
                        }
                    }
                )
            } else {
                // If the content view has no root or no first child, no popup appears and no
                // callback runs.
                val rootView: ViewGroup? = activity.findViewById(android.R.id.content)
                if (rootView != null) {
                    val v = rootView.getChildAt(0)
                    if (v != null) {
                        val chooser = AccountPickerPopup(v)
                        chooser.setTimeoutMillis(2L)
                        chooser.setShowDivider(true)
                        // In this path any selection runs fallback through runFallback, directly
                        // on the listener's thread, rather than fetching capabilities.
                        chooser.addListener {
                            runFallback(callbacks, it)
                        }
                        chooser.show()
                    }
                }
            }
        }

        /**
         * A call made while the flag is set returns at once without running any callback.
         */
        private fun requestCapabilities(activity: Activity, accountCode: String, callbacks: Callbacks) {
            if (inProgress.get()) {
                return
            }

            inProgress.compareAndSet(false, true)

            ImpactRemoteApi.getAccountCapabilities(
                activity, accountCode,
                object : StringCallback<Any> {
                    override fun onSuccess(result: Any?) {
                        // A null result is cast to null and leads to capabilityRequestCallback,
                        // unless the simulation state forces the pending branch.
                        parseResponse(result as JSONObject?)
                    }

                    override fun onFailure(errorMessage: String) {
                        activity.runOnUiThread(callbacks.fallback)
                        inProgress.compareAndSet(true, false)
                    }

                    fun parseResponse(response: JSONObject?) {
                        try {
                            if (logger.extLogEnabled()) {
                                logger.log("requestUserAccountCapabilities response: $response")
                            }
                            handleCapabilities(activity, response, callbacks)
                        } catch (e: JSONException) {
                            logger.err("Failed to parse client capabilities response", e)
                            activity.runOnUiThread(callbacks.fallback)
                        } finally {
                            // This runs after either branch, so a parse error still releases the
                            // flag for the next request.
                            inProgress.compareAndSet(true, false)
                        }
                    }
                }
            )
        }

        private fun handleCapabilities(activity: Activity, response: JSONObject?, callbacks: Callbacks) {
            // Example: pendingCapabilities [{"capability":"OPT"}] posts pendingCallback, while an
            // empty array or a null response posts capabilityRequestCallback.
            if (pendingLogger.stateOr(false) || hasPendingOptionsCapability(response)) {
                activity.runOnUiThread(callbacks.pendingCallback)
            } else {
                activity.runOnUiThread(callbacks.capabilityRequestCallback)
            }
        }

        private fun hasPendingOptionsCapability(response: JSONObject?): Boolean {
            if (response != null) {
                // A missing payload, account or pendingCapabilities key makes getJSONObject or
                // getJSONArray throw JSONException, which parseResponse turns into fallback.
                val capabilities = response.getJSONObject("payload")
                    .getJSONObject("account")
                    .getJSONArray("pendingCapabilities")!!
                return hasOptionsCapability(capabilities)
            }
            return false
        }

        private fun hasOptionsCapability(capabilities: JSONArray): Boolean {
            // The loop stops at the first entry whose capability equals OPT, so [STK, OPT] returns
            // true at index 1; an entry without a capability key throws JSONException.
            for (i in 0 until capabilities.length()) {
                val capabilityObj = capabilities.getJSONObject(i)
                val capabilityStr = capabilityObj.getString("capability")
                if (CoreUtils.stringsEqual(capabilityStr, "OPT")) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun showPromoDialog(fragmentManager: FragmentManager, type: ImpactPromoWebAppType) {
            // Flushing pending transactions first makes a just-committed promo sheet visible to
            // findFragmentByTag, so repeated calls show it only once.
            if (FragmentDelegate.isManagerUsable(fragmentManager)) {
                // Complete any previously loaded fragment transactions synchronously
                fragmentManager.executePendingTransactions()
    
                val frag = fragmentManager.findFragmentByTag("promo")
                if (frag == null) {
                    ImpactPromoBottomSheetDialogFragment.newInstance(type)
                        .show(fragmentManager, "promo")
                }
            } else {
                logger.log(
                    "OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog: fragment mgr already destroyed"
                )
            }
        }

        @JvmStatic
        fun showAdDialog(fragmentManager: FragmentManager) {
            // This uses the same guard as showPromoDialog, keyed on the class-name tag, so
            // repeated calls do not add a second ad sheet.
            if (FragmentDelegate.isManagerUsable(fragmentManager)) {
                // Complete any previously loaded fragment transactions synchronously
                fragmentManager.executePendingTransactions()
    
                val frag = fragmentManager.findFragmentByTag("OptionsTradingPermissionAdBottomSheetDialogFragment")
                if (frag == null) {
                    OptionsTradingPermissionAdBottomSheetDialogFragment.create()
                        .show(fragmentManager, "OptionsTradingPermissionAdBottomSheetDialogFragment")
                }
            } else {
                logger.log(
                    "OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog: fragment mgr already destroyed"
                )
            }
        }

        @JvmStatic
        fun getLogger(): SimulationState {
            return OptionsUserCapabilitiesHelper.pendingLogger
        }
    }
}
