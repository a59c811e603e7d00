/*
 * Drives a dropdown-style account chooser built on ExpandableAllocationDialog, positioned relative
 * to a target view. Setters store configuration in fields, and show() copies them into a Bundle
 * through saveState() when it creates the dialog. The dialog gets the shared callback object,
 * which builds the list of account ids it offers and reports picks. A pick goes to every
 * registered listener and then becomes the stored selection. At most one dialog is kept at a time,
 * and its reference is cleared when it is dismissed. The companion function makes an account
 * current through Control, but only if the holder allows its type.
 */
package app.shared.ui.component

import account.Account
import account.AccountListener
import account.AllocationDataHolder
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import control.Control
import res.StringIds2
import app.shared.account.AllocationCallbacks
import app.shared.account.ExpandableAllocationDialog
import app.shared.account.ExpandableAllocationDisplayMode
import utils.MessageUtils

open class AccountPickerPopup(private val m_targetView: View) {

    private val listeners = mutableListOf<AccountListener>()
    private var dialog: ExpandableAllocationDialog? = null
    /**
     * Passed to AllocationDataHolder.getAllocations through getTimeoutMillis() each time the
     * account list is built.
     */
    private var timeoutMillis: Long = 65L
    private var selectedAccount: Account? = null
    private var showAll: Boolean = true
    private var allowDismiss: Boolean = true
    private var showDivider: Boolean = false
    private var allowExpand: Boolean = true
    private var displayMode: ExpandableAllocationDisplayMode =
        ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
    /**
     * Empty means no filter; otherwise only accounts whose id is listed are offered.
     */
    private val selectedIds: MutableList<String> = java.util.ArrayList(1)

    private val callback = object : AllocationCallbacks {

        // Listeners are notified before the selection is stored, so a listener calling
        // getSelectedAccount() still gets the previous account.
        override fun setAccount(account: Account?) {
            listeners.forEach { it.accountSelected(account) }
            setSelectedAccount(account)
        }

        // Keeps the order of getAccounts(). For example, with selectedIds ["A"] and accounts A and
        // B, the result is ["A"]; with selectedIds empty it is ["A", "B"].
        override fun getItems(): List<String> {
            val items = mutableListOf<String>()
            val accounts = getAccounts()
            accounts.forEach {
                val id = it.accountId()
                // without a selection every account is offered
                if (MessageUtils.isEmpty(selectedIds) || selectedIds.contains(id)) {
                    items.add(id)
                }
            }
            return items
        }

        override fun refresh() {
        }
    }

    open fun getAccounts(): List<Account> {
        return AllocationDataHolder.getAllocations(getTimeoutMillis())
    }

    fun addListener(rl: AccountListener?) {
        if (rl != null) listeners.add(rl)
    }

    fun setDisplayMode(mode: ExpandableAllocationDisplayMode) {
        this.displayMode = mode
    }

    fun setSelectedIds(ids: List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
    }

    fun setAllowExpand(allowExpand: Boolean) {
        this.allowExpand = allowExpand
    }

    /**
     * Goes through the callback, so a selection made in code notifies listeners the same way a
     * pick in the dialog does.
     */
    fun selectAccount(account: Account?) {
        callback.setAccount(account)
    }

    open fun show() {
        dialog?.let { return } // a dialog is already showing

        // The Bundle is a snapshot, so setter calls made while the dialog is open do not reach
        // this dialog.
        val newDialog = ExpandableAllocationDialog(m_targetView.context, saveState(), callback)
        dialog = newDialog;
        newDialog.show()

        // Clearing the reference lets the next show() build a fresh dialog.
        newDialog.setOnDismissListener {
            dialog = null
        }

        // place the dialog at the target view's position
        val location = IntArray(2)
        m_targetView.getLocationOnScreen(location)
        val cW = newDialog.window
        // Throws if the dialog has no window.
        val lp = cW!!.attributes

        val dialogLp = WindowManager.LayoutParams()
        // Copying keeps every other window attribute and changes only the vertical offset and
        // gravity.
        dialogLp.copyFrom(lp)
        // This is the target's top edge on screen minus its height. For example, a view at y=500
        // with height 80 gives y=420.
        val bottom = location[1] - m_targetView.height
        dialogLp.y = bottom
        dialogLp.gravity = Gravity.TOP
        cW.attributes = dialogLp
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun removeListener(rl: AccountListener?) {
        if (rl != null) listeners.remove(rl)
    }

    open fun saveState(): Bundle {
        val bundle = Bundle()
        // The flags are stored under the dialog's keys as they stand: showAll under
        // KEY_SEND_CHANGE_REQUEST and allowExpand under KEY_CHANGE_ACCOUNT.
        bundle.putBoolean(ExpandableAllocationDialog.KEY_SEND_CHANGE_REQUEST, showAll)
        bundle.putBoolean(ExpandableAllocationDialog.KEY_CHANGE_ACCOUNT, allowExpand)
        bundle.putString("expandable_allocation_display_mode", displayMode.name)
        // The key is omitted entirely when nothing is selected.
        selectedAccount?.let {
            bundle.putString(ExpandableAllocationDialog.KEY_SELECTED_ALLOCATION, it.accountId())
        }
        bundle.putBoolean(
            ExpandableAllocationDialog.KEY_RESPECT_PRIVACY_MODE,
            allowDismiss
        )
        bundle.putBoolean(
            ExpandableAllocationDialog.KEY_SHOW_ALLOCATIONS_HEADER,
            showDivider
        )
        return bundle
    }

    fun isAllowDismiss(): Boolean {
        return allowDismiss
    }

    fun setAllowDismiss(allowDismiss: Boolean) {
        this.allowDismiss = allowDismiss
    }

    fun getSelectedAccount(): Account? {
        return selectedAccount
    }

    fun setSelectedAccount(selectedAccount: Account?) {
        this.selectedAccount = selectedAccount
    }

    fun isShowAll(): Boolean {
        return showAll
    }

    fun setShowAll(showAll: Boolean) {
        this.showAll = showAll
    }

    fun setShowDivider(showDivider: Boolean) {
        this.showDivider = showDivider
    }

    fun getTimeoutMillis(): Long {
        return timeoutMillis
    }

    fun setTimeoutMillis(timeoutMillis: Long) {
        this.timeoutMillis = timeoutMillis
    }

    fun isAllowExpand(): Boolean {
        return allowExpand
    }

    companion object {

        /**
         * Exposed as a static method to Java callers.
         */
        @JvmStatic
        fun switchAllocation(
            selected: Account?,
            useAutomaticTimeout: Boolean,
            context: Context?
        ) {
            val control = Control.instance()
            val holder = Control.instance().allocationHolder()
            //check allocation type and warn for some of them
            if (holder.isTypeAllowed(selected)) {
                control.setCurrentAccount(selected)
                // The switch happens even without a context; only the toast is skipped.
                context?.let {
                    Toast.makeText(
                        context,
                        StringIds2.allocation_switched,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // A null selection is logged with the type "none".
                MessageUtils.logError("Ignored to switch application to allocation " + selected + " since " + (selected?.type ?: "none") + " isn't allowed")
            }
        }
    }
}
