/*
 * Runs an account chooser sheet in two modes. In select mode a tap switches the shown account, and
 * in set-default mode taps only change the summary until selectAccount sends the choice to
 * DefaultTradeAccountManager. The owning fragment builds it from its arguments, sets the provider
 * and anchor view, calls onViewCreated, forwards saveState and calls dispose at the end. Account
 * changes from Control post a list rebuild, and that rebuild is skipped once disposed. The mode
 * setter keeps the adapter and the visibility of both containers in step.
 */
package sab.gt.shared.account.oe2

import account.Account
import account.AccountChangeListener
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import res.StringIds2
import res.ViewIds
import app.shared.account.AccountOperationMode
import app.shared.account.AllocationCallbacks
import app.shared.account.ExpandableAllocationAccountItem
import app.shared.account.ExpandableAllocationBaseItem
import app.shared.account.ExpandableAllocationListAdapter
import app.shared.account.chooser.AccountSelectAdapter
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import shared.app.BaseTwsPlatform
import shared.app.DefaultTradeAccountManager
import app.shared.ui.component.AccountPickerPopup
import app.shared.ui.component.FormattedTextView
import app.shared.ui.component.PrivacyDisplayMode
import app.shared.util.BaseUIUtil
import sso.AssoAuthenticator
import sso.DialogTask
import ssoserver.SsoAction
import text.CoreUtils
import app.uar.UarDataManager
import utils.BackPressAction
import utils.MessageUtils
import utils.StringCallback

/**
 * Account chooser logic used by Oe2AccountBottomSheetDialogFragment.
 * Handles view setup, adapter management, account selection callbacks,
 * and state persistence.
 */
class AccountChooserLogic(arguments: Bundle) {

    /**
     * Holds the default-account row from onViewCreated; it is visible only in expanded select
     * mode.
     */
    private var selectContainer: ViewGroup? = null
    /**
     * The editor with the set and clear buttons; it is visible only when expanded and in
     * set-default mode.
     */
    private var setDefaultContainer: ViewGroup? = null
    /**
     * Shows the default account's name, the no-default text, or the updating text while a change
     * is pending.
     */
    private var summaryView: FormattedTextView? = null
    /**
     * Its context is used to switch allocation, find the activity for dismissal and build the
     * confirm dialog.
     */
    private var anchorView: View? = null
    /**
     * Holds the primary (shown) and secondary (default) accounts plus flags; onViewCreated may
     * replace it from saved state, and saveState writes it back.
     */
    private var dialogData: Oe2AccountBottomSheetDialogFragment.ChooserArgs
    /**
     * Stays null until onViewCreated, so each user of it checks for null first.
     */
    var adapter: AccountSelectAdapter? = null
        private set
    private var accountProvider: AllocationCallbacks? = null
    /**
     * dispose sets it and onViewCreated clears it; while it is true, refreshAdapter ignores late
     * account events.
     */
    private var disposed = false

    fun setAnchorView(view: View?) {
        anchorView = view
    }

    fun setAccountProvider(provider: AllocationCallbacks?) {
        accountProvider = provider
    }

    /**
     * Also handed to the adapter, so the adapter can trigger the same rebuild.
     */
    private val refreshTask = Runnable { refreshAdapter() }
    private val accountListener: AccountChangeListener = object : AccountChangeListener() {
        override fun onRefresh() {
            // The rebuild is posted through BaseTwsPlatform instead of running inside the listener
            // call.
            BaseTwsPlatform.post { refreshTask.run() }
        }
    }
    /**
     * A single instance serves as the manager's completion callback and is also called directly
     * when the default is unchanged.
     */
    private val defaultCallback: DefaultAccountCallback = DefaultAccountCallback()

    var mode: AccountOperationMode = AccountOperationMode.SELECT_ACCOUNT
        set(value) {
            // Acts only on a real change: setting SET_DEFAULT_ACCOUNT twice updates the adapter
            // and visibility once.
            if (value != field) {
                field = value
                adapter?.mode = value
                updateVisibility()
            }
        }

    init {
        // API 33 and later use the typed getParcelable; older versions cast the untyped result.
        // Missing data fails construction with IllegalArgumentException.
        val data: Oe2AccountBottomSheetDialogFragment.ChooserArgs? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable<Oe2AccountBottomSheetDialogFragment.ChooserArgs>("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.ChooserArgs::class.java)
        } else {
            arguments.getParcelable<Parcelable>("impact.account.dialog.data") as Oe2AccountBottomSheetDialogFragment.ChooserArgs?
        }
        if (data == null) throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        dialogData = data
        // Registered for every constructed instance, so dispose is needed to remove it.
        Control.getInstance().addAccountListener(accountListener)
    }

    private fun refreshAdapter() {
        if (!disposed) {
            // The rows are rebuilt from the current allocations (their accounts included);
            // setItems notifies the list.
            adapter?.setItems(buildGroupList())
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildGroupList(): List<ExpandableAllocationBaseItem> {
        // Rows come from the provider's items, which are null if no provider was set, and from the
        // chooser data's mode; the result is cast unchecked.
        return ExpandableAllocationListAdapter.buildChooserItems(
            this.accountProvider?.items,
            this.dialogData.getMode()
        ) as List<ExpandableAllocationBaseItem>
    }

    fun dispose() {
        // Only blocks refreshes and unregisters the listener; the views and the adapter are left
        // as they are.
        disposed = true
        Control.getInstance().removeAccountListener(this.accountListener)
    }

    fun onConfirm() {
        // Confirming commits the adapter's selection as default only in set-default mode; in
        // select mode it does nothing.
        if (mode === AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            selectAccount(true)
        }
    }

    private fun showAccount(account: Account?) {
        // Always records the account as primary, but switches the allocation through
        // AccountPickerPopup only when dismiss-on-tap is set.
        dialogData.withPrimary(BackPressAction.of(account))
        if (dialogData.isDismissOnTap()) {
            AccountPickerPopup.switchAllocation(account, dialogData.isHeader(), anchorView?.context)
        }
    }

    private fun showSummary(account: Account?) {
        val summary = summaryView
        if (summary != null) {
            // A checkable chooser or a null account gives NORMAL, otherwise MASK; a non-checkable
            // chooser showing account A masks the name.
            val mode: PrivacyDisplayMode =
                if (dialogData.isCheckable() || account == null) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK
            if (summary.privacyDisplayMode() !== mode) {
                summary.initPrivacyDisplayMode(mode)
            }
            val title = if (account != null) account.getDisplayName() else AndroidResources.getString(
                StringIds2.noDefaultAccount
            )
            summary.text = title
        }
        // Keeps the adapter's highlight matching the summary, assigning only when the account
        // differs.
        if (adapter != null && !CoreUtils.objectsEqual(adapter!!.selectedAccount, account)) {
            adapter!!.selectedAccount = account
        }
    }

    fun saveState(outState: Bundle) {
        // Uses the same key the constructor and onViewCreated read.
        outState.putParcelable("impact.account.dialog.data", dialogData)
    }

    fun onViewCreated(view: View, savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        // Cleared so that a recreated view accepts refreshes again.
        disposed = false
        val itemsList = view.findViewById<RecyclerView>(ViewIds.accountList)
        itemsList.setLayoutManager(LinearLayoutManager(view.context))
        val groupList: List<ExpandableAllocationBaseItem> = buildGroupList()

        // On recreation the saved chooser data replaces the constructor's, keeping the primary and
        // secondary chosen earlier; missing data throws as in init.
        if (savedInstanceState != null) {
            var arg: Oe2AccountBottomSheetDialogFragment.ChooserArgs? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arg = savedInstanceState.getParcelable<Oe2AccountBottomSheetDialogFragment.ChooserArgs>("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.ChooserArgs::class.java)
            } else {
                arg = savedInstanceState.getParcelable<Parcelable?>("impact.account.dialog.data") as Oe2AccountBottomSheetDialogFragment.ChooserArgs?
            }
            if (arg == null) throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
            dialogData = arg
        }

        // Seeded with the primary and secondary accounts; the last argument is true when the
        // chooser is not checkable.
        val selectAdapter = AccountSelectAdapter(
            groupList, dialogData.getPrimary().orElse(null), dialogData.getSecondary().orElse(null), this.refreshTask,
            this.accountProvider?.items, !dialogData.isCheckable()
        )
        itemsList.setAdapter(selectAdapter)
        this.adapter = selectAdapter

        val searchView = view.findViewById<SearchView>(ViewIds.accountSearch)
        searchView.setOnQueryTextListener(SearchQueryListener(selectAdapter))
        // Search is shown only when total rows exceed the threshold; a count equal to it hides
        // search.
        searchView.setVisibility(if (selectAdapter.countTotalRows() > ExpandableAllocationListAdapter.searchThreshold) View.VISIBLE else View.GONE)

        selectAdapter.setListener(SelectionListener())
        val selectedPos: Int = selectAdapter.selectedPosition
        // A negative position means no row is selected, so there is nothing to scroll to.
        if (selectedPos > -1) {
            itemsList.scrollToPosition(selectedPos)
        }

        val addAcc = view.findViewById<View>(ViewIds.addAccount)
        // Add-account is shown only when the default is selected, ImpactExplore is off and the
        // user has account management permission; otherwise it is hidden.
        if (dialogData.isDefaultSelected() && !AllowedFeatures.isImpactExplore()
            && UarDataManager.hasAccountManagementPermission()
        ) {
            addAcc.setOnClickListener { AddAccountTask(fragmentManager, it).start() }
        } else {
            addAcc.setVisibility(View.GONE)
        }

        val defaultAccountRow = view.findViewById<ViewGroup>(ViewIds.defaultAccountRow)
        // Only switches the mode; the setter hides this row and shows the editor.
        defaultAccountRow?.setOnClickListener { v ->
            mode = AccountOperationMode.SET_DEFAULT_ACCOUNT
        }
        selectContainer = defaultAccountRow

        setDefaultContainer = view.findViewById<ViewGroup>(ViewIds.defaultAccountEditor)

        val summary = view.findViewById<FormattedTextView>(ViewIds.defaultAccountName)
        if (summary != null) {
            if (dialogData.isCheckable()) {
                summary.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
            }
        }
        this.summaryView = summary

        val doneBtn = view.findViewById<View>(ViewIds.setDefaultButton)
        // Set commits the adapter's highlighted account as the new default.
        doneBtn?.setOnClickListener { v -> selectAccount(true) }

        val cancelBtn = view.findViewById<View>(ViewIds.clearDefaultButton)
        // Clear commits null, meaning no default account.
        cancelBtn?.setOnClickListener { v -> selectAccount(false) }

        updateVisibility()
        // The summary starts from the secondary account, the current default.
        showSummary(dialogData.getSecondary().orElse(null))
    }

    fun updateVisibility() {
        // Both containers depend on the expanded flag: when not expanded both are hidden; when
        // expanded the mode picks which one shows.
        if (selectContainer != null) {
            selectContainer!!.setVisibility(if (dialogData.isExpanded() && mode === AccountOperationMode.SELECT_ACCOUNT) View.VISIBLE else View.GONE)
        }
        if (setDefaultContainer != null) {
            setDefaultContainer!!.setVisibility(if (!dialogData.isExpanded() || mode !== AccountOperationMode.SET_DEFAULT_ACCOUNT) View.GONE else View.VISIBLE)
        }
    }

    fun selectAccount(add: Boolean) {
        // Returns to select mode first, even when no adapter exists yet.
        mode = AccountOperationMode.SELECT_ACCOUNT
        val selectAdapter: AccountSelectAdapter = adapter ?: return
        val sa = if (add) selectAdapter.getSelectedAccount() else null
        // When the choice differs from the current default, the summary switches to NORMAL with
        // the updating text and the request goes out with defaultCallback. The secondary is
        // updated at once, without waiting for the result. When the choice is the same, the
        // callback runs directly and only redraws the summary.
        if (!CoreUtils.objectsEqual(sa, dialogData.getSecondary().orElse(null))) {
            val summary = summaryView
            if (summary != null) {
                val sdm = summary.privacyDisplayMode()
                if (sdm !== PrivacyDisplayMode.NORMAL) {
                    summary.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                }
                summary.setText(StringIds2.defaultAccountUpdating)
            }
            // When no manager is present, no request is sent, but the secondary is still updated
            // below.
            val defAccManager = DefaultTradeAccountManager.getDefaultAccount()
            defAccManager.ifPresent { tm ->
                // a raw BackPressAction: its value is the DefaultTradeAccountManager
                (tm as DefaultTradeAccountManager).setAccount(
                    BackPressAction.ofNullable(sa),
                    BackPressAction.of(defaultCallback)
                )
            }
            dialogData.withSecondary(BackPressAction.ofNullable(sa))
        } else {
            defaultCallback.onResult(BackPressAction.ofNullable(sa))
        }
    }

    /**
     * Handles row taps differently for each mode; the sheet is dismissed only from select mode.
     */
    private inner class SelectionListener : ExpandableAllocationListAdapter.SelectionListener {
        override fun onItemSelected(item: ExpandableAllocationAccountItem?) {
            val account: Account? = item?.getAccount()
            if (mode === AccountOperationMode.SELECT_ACCOUNT) {
                val primary: Account? = dialogData.getPrimary().orElse(null)
                if (account != null) {
                    // Tapping the current primary again does nothing unless the chooser is at the
                    // bottom.
                    if (!CoreUtils.objectsEqual(primary, account) || dialogData.isBottom()) {
                        showAccount(account)
                        if (accountProvider != null) {
                            accountProvider!!.setAccount(account)
                        }
                        if (adapter != null) {
                            adapter!!.refreshAll()
                        }
                    }
                }
                // The sheet is found by tag and dismissed after 300 ms, even for a null or
                // unchanged account.
                val fragment = BaseUIUtil.findAppCompatActivity(anchorView?.context)
                val bsd = fragment?.supportFragmentManager
                    ?.findFragmentByTag("AccountBottomSheetDialogFragment") as? Oe2AccountBottomSheetDialogFragment
                if (bsd != null) {
                    BaseTwsPlatform.postDelayed({ bsd.dismissAllowingStateLoss() }, 300L)
                }
            } else if (mode === AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                val acc: Account? =
                    if (CoreUtils.objectsEqual(adapter?.selectedAccount, account)) null else account
                // With allowNone set, a confirmation comes first. Only the positive button applies
                // the summary and clears the flag, so later taps skip the dialog; cancel changes
                // nothing. Nothing is committed until selectAccount.
                if (dialogData.isAllowNone()) {
                    val an = acc
                    AlertDialog.Builder(anchorView?.context)
                        .setTitle(StringIds2.defaultAccountConfirmTitle)
                        .setMessage(StringIds2.defaultAccountConfirmMessage)
                        .setPositiveButton(
                            StringIds2.defaultAccountConfirmButton
                        ) { dialog, which ->
                            showSummary(an)
                            dialogData.withAllowNone(false)
                        }
                        .setNegativeButton(StringIds2.cancel) { dialog, which -> }
                        .create()
                        .show()
                } else {
                    showSummary(acc)
                }
            }
        }
    }

    /**
     * Receives the manager's result, or is called directly from selectAccount.
     */
    private inner class DefaultAccountCallback : StringCallback<BackPressAction<Account>> {
        override fun onResult(result: BackPressAction<Account>) {
            val acc: Account? = result.orElse(null)
            showSummary(acc)
        }

        override fun onFailure(error: String?) {
            // Blanks the updating text and logs the error; the secondary set in selectAccount
            // keeps its new value.
            if (summaryView != null) summaryView!!.setText("")
            MessageUtils.logError("Oe2AccountChooserLogic.defaultAccountSetCallback.fail: $error")
        }
    }

    /**
     * Runs as a DialogTask and opens the SSO browser on account settings with the clicked view's
     * context.
     */
    private class AddAccountTask(manager: FragmentManager?, private val parent: View) : DialogTask(manager) {
        override fun onExecute() {
            AssoAuthenticator.openSsoBrowser(parent.context, SsoAction.ACCOUNT_SETTINGS)
        }
    }

    private class SearchQueryListener(private val adapter: AccountSelectAdapter) : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Returning false leaves submit handling to the SearchView.
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Each change filters by the trimmed text; when the adapter has no filter, the change
            // is still reported as handled.
            val filter = adapter.filter
            if (filter != null) {
                val query: String = CoreUtils.notNull(newText).trim()
                filter.filter(query)
            }
            return true
        }
    }
}
