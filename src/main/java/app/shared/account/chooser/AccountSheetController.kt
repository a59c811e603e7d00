/*
 * Keeps an account header view and name label inside a container in step with the current account
 * held by Control.instance. Construction runs setup, which registers an account listener and
 * schedules a refresh. After that, each refresh or selection event rebinds the views on the UI
 * thread until unregisterListener is called. Tapping the visible header opens a bottom-sheet
 * chooser. The companion binder fills the id and display-name labels and applies privacy modes
 * without needing a controller instance.
 */
package app.shared.account.chooser

import account.Account
import account.AccountChangeListener
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.compat.AndroidResources
import app.shared.account.AllocationCallbacks
import shared.app.BaseClient
import app.shared.ui.component.PrivacyDisplayMode
import app.shared.ui.component.PrivacyModeTextView
import app.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.Control
import res.StringIds2
import res.ViewIds
import text.CoreUtils
import utils.BackPressAction

open class AccountSheetController(
    private val activity: FragmentActivity,
    private val container: View,
    private val callback: Oe2AccountBottomSheetDialogFragment.ChooserArgs?,
    private val accountProvider : AllocationCallbacks?) {

    private var headerView: View? = null
    private var nameView: TextView? = null
    /**
     * Only isLabelVisible reads this, so changing it alters nothing on screen until
     * updateHeaderVisibility or scheduleRefresh runs.
     */
    private var suppressed: Boolean = false
    private val accountListener: AccountChangeListener = object : AccountChangeListener() {
        override fun onRefresh() {
            scheduleRefresh()
        }

        override fun accountSelected(account: Account) {
            scheduleRefresh()
        }
    }
    private val clickListener: View.OnClickListener =
        View.OnClickListener { openAccountSheet() }

    constructor(activity: FragmentActivity, container: View)
        : this(activity, container, null, null)

    init {
        // setup is open and runs from init, so an override executes before the subclass's own
        // properties are initialized.
        setup()
    }

    fun setSuppressed(suppressed: Boolean) {
        this.suppressed = suppressed
    }

    open fun setup(){
        registerListener()
        scheduleRefresh()
    }

    fun openAccountSheet() {
        // A finishing activity gets no dialog.
        if (!activity.isFinishing) {
            // Without chooser args the system chooser is shown; otherwise the args are first
            // seeded with the current account, when there is one.
            if (callback == null) {
                Oe2AccountBottomSheetDialogFragment
                    .showSystemAccountChooser(activity.supportFragmentManager, false)
            } else {
                getCurrentAccount()?.run {
                    callback.withPrimary(BackPressAction.of(this))
                }
                Oe2AccountBottomSheetDialogFragment
                    .showIfNeeded(activity.supportFragmentManager, callback, accountProvider)
            }
        }
    }

    open fun isLabelVisible(): Boolean {
        // The header is shown only while the allocation holder is uninitialized and the controller
        // is not suppressed.
        return Control.instance.allocationHolder.isInitialized.not() && !suppressed
    }

    open fun getCurrentAccount() : Account? {
        return Control.instance.currentAccount
    }

    fun registerListener() {
        Control.instance.addAccountListener(accountListener)
    }

    fun unregisterListener() {
        Control.instance.removeAccountListener(accountListener)
    }

    /**
     * Rebinds the header and account name views on the UI thread.
     */
    open fun scheduleRefresh() {
        activity.runOnUiThread {
            if (activity.isFinishing) {
                return@runOnUiThread
            }

            // The views are looked up once and then cached; a null lookup is retried on the next
            // refresh because the elvis operator re-evaluates it.
            headerView = headerView ?: container.findViewById<View>(ViewIds.accountHeader)
            nameView = nameView ?: container.findViewById<TextView>(ViewIds.accountName)

            callback?.run {
                // A checkable chooser resets the name view's privacy mode to NORMAL before the
                // text is bound.
                if (this.isCheckable()) {
                    if (nameView is PrivacyModeTextView) {
                        (nameView as PrivacyModeTextView).initPrivacyDisplayMode(
                            PrivacyDisplayMode.NORMAL)
                    }
                }
            }

            val labelVisible = isLabelVisible()
            BaseUIUtil.setVisibleOrGone(headerView, labelVisible)
            // Passing null as the id label binds only the display name; privacy is disabled only
            // when isCheckable returns true, so a missing callback keeps privacy handling on.
            AccountTextBinder.bindAccountText(null, nameView, getCurrentAccount(), callback?.isCheckable())
            // The listener is cleared while hidden, so a gone header cannot open the sheet.
            headerView?.setOnClickListener(if (labelVisible) clickListener else null)
        }
    }

    /**
     * This acts only on the view cached by the last refresh and does not rebind any text.
     */
    fun updateHeaderVisibility() {
        BaseUIUtil.setVisibleOrGone(headerView, isLabelVisible())
    }

    companion object AccountTextBinder {
        fun bind(idLabel: TextView?, displayNameLabel: TextView?,
                 account: Account?, adjustPrivacy: Boolean?) {
            bindAccountText(idLabel, displayNameLabel, account, adjustPrivacy)
        }

        fun bindAccountText(
            idLabel: TextView?,
            displayNameLabel: TextView?,
            account: Account?,
            privacyDisable: Boolean?,
            adjustPrivacyOnly: Boolean = false
        ) {
            if (account != null) {
                val actualDisplayName = account.displayName()
                val defaultDisplayName = account.accountCode
                var displayName = defaultDisplayName
                // The id label falls back to accountCode and switches to the placeholder string
                // when CoreUtils.accountInitialized is true, the name is hidden, or impact explore
                // is enabled.
                if (CoreUtils.accountInitialized(actualDisplayName, defaultDisplayName)
                    || account.isNameHidden || AllowedFeatures.isImpactExplore()) {
                    displayName = AndroidResources.getString(StringIds2.accountNamePlaceholder)
                }
                idLabel?.run {
                    if (BaseClient.instance().isDsaViaSmsEnabled) {
                        val trustLevel = AndroidResources.getString(if(AllowedFeatures.isInternalBuild())
                            StringIds2.trustLevelInternal else StringIds2.trustLevel)
                        // For example, with DSA via SMS enabled, the label reads "<display name> -
                        // <trust level>".
                        this.text = "$displayName - $trustLevel"
                    } else {
                        this.text = displayName
                    }
                }
                // The id label uses the alias privacy variant, while the display label below uses
                // the plain account variant.
                if (idLabel is PrivacyModeTextView) {
                    if (privacyDisable == true) {
                        PrivacyModeTextView.adjustPrivacyModeDisable(idLabel)
                    } else {
                        PrivacyModeTextView.adjustPrivacyModeAliasForAccount(idLabel, account)
                    }
                }
                displayNameLabel?.run {
                    // Unlike the id label, this always shows the real display name and never the
                    // placeholder.
                    this.text = actualDisplayName
                }
                if (displayNameLabel is PrivacyModeTextView) {
                    if (privacyDisable == true) {
                        PrivacyModeTextView.adjustPrivacyModeDisable(displayNameLabel)
                    } else {
                        PrivacyModeTextView.adjustPrivacyModeForAccount(displayNameLabel, account)
                    }
                }
            } else {
                // A null account clears only the display-name label; the id label keeps its
                // previous text.
                displayNameLabel?.run {
                    this.text = null
                }
            }
        }
    }
}
