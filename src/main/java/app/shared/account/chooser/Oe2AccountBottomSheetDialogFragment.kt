/*
 * Shows an account chooser as a bottom sheet dialog, keeping at most one instance findable per
 * fragment manager under a fixed tag. The companion either creates and shows a new sheet or
 * updates the listener and arguments of the one already there. Each sheet lazily builds one
 * AccountChooserLogic from its arguments bundle and forwards lifecycle events to it: view
 * creation, cancel, state saving and view teardown. ChooserArgs is a chainable, Parcelable set of
 * options stored whole in that bundle, so arguments must be set before any call to
 * getOrCreateLogic.
 */
package app.shared.account.chooser

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import account.Account
import account.AllocationDataHolder

import app.config.DialogFactory
import app.shared.account.AllocationCallbacks
import app.shared.account.ExpandableAllocationDisplayMode
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.BaseUIUtil
import sab.gt.shared.account.oe2.AccountChooserLogic

import control.AllowedFeatures
import control.Control

import res.LayoutIds
import res.ThemeIds
import res.ViewIds

import utils.BackPressAction

class Oe2AccountBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    companion object {
        private const val TAG = "AccountBottomSheetDialogFragment"

        fun updateListener(
            manager: FragmentManager,
            listener: AllocationCallbacks?,
        ) {
            // Changes nothing when no sheet is shown; a fragment of another type under this tag
            // would make the cast throw.
            val fragment = manager.findFragmentByTag(TAG)
            if (fragment != null) {
                val chooser = fragment as Oe2AccountBottomSheetDialogFragment
                chooser.m_accountChangeListener = listener
            }
        }

        @JvmStatic
        @JvmOverloads
        fun showSystemAccountChooser(
            manager: FragmentManager,
            allowSelection: Boolean = false,
            listener: AllocationCallbacks? = null,
        ) {
            val args = ChooserArgs()
            // Preselects the current account in PRIMARY_CHOOSER mode; rows are checkable only when
            // allowSelection is true, and @JvmOverloads gives Java callers the shorter overloads.
            val builder = args
                .withPrimary(BackPressAction.ofNullable(Control.getInstance().getCurrentAccount()))
                .withHeader(true)
                .withDismissOnTap(true)
                .withMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER)
                .withCheckable(allowSelection)

            showIfNeeded(manager, builder, listener)
        }

        @JvmStatic
        fun showIfNeeded(manager: FragmentManager, bundleBuilder: ChooserArgs, listener: AllocationCallbacks?): Oe2AccountBottomSheetDialogFragment? {
            var manager = manager
            // fall back to the current activity's fragment manager when the given one is destroyed
            if (manager.isDestroyed && DialogFactory.getCurrentActivity() is FragmentActivity) {
                val activity = DialogFactory.getCurrentActivity()
                manager = (activity as FragmentActivity).supportFragmentManager
            }
            if (manager.isDestroyed) { // require valid fragment manager
                return null
            }
            val fragment = manager.findFragmentByTag(TAG)
            // showNow commits at once, so a second call made right after finds this sheet by TAG
            // instead of adding a duplicate.
            if (fragment == null) {
                return (create(bundleBuilder.toBundle(), listener)).also { it.show(manager) }
            }
            // An existing sheet is reused, but a logic it has already built keeps the arguments it
            // was made from, so the new bundle reaches only a logic created later.
            return (fragment as Oe2AccountBottomSheetDialogFragment).apply {
                m_accountChangeListener = listener
                arguments = bundleBuilder.toBundle()
            }
        }

        fun create(bundle: Bundle, listener: AllocationCallbacks?): Oe2AccountBottomSheetDialogFragment {
            val chooser = Oe2AccountBottomSheetDialogFragment()
            chooser.arguments = bundle
            chooser.m_accountChangeListener = listener
            return chooser
        }
    }

    /**
     * Handed to the logic only in onCreateViewGuarded, so a listener set after the view exists is
     * not passed to it there.
     */
    var m_accountChangeListener: AllocationCallbacks? = null

    var m_accountChooserLogic: AccountChooserLogic? = null

    private fun show(manager: FragmentManager) {
        super.showNow(manager, TAG)
    }

    /**
     * Built at most once per fragment instance; requireArguments throws IllegalStateException when
     * no bundle was set.
     */
    fun getOrCreateLogic(): AccountChooserLogic {
        val logic = m_accountChooserLogic ?: AccountChooserLogic(requireArguments())
        m_accountChooserLogic = logic
        return logic
    }

    /**
     * Internal builds use the account sheet theme; all others keep the base theme.
     */
    override fun getTheme(): Int = if (AllowedFeatures.isInternalBuild()) {
        ThemeIds.accountSheetTheme
    } else {
        super.getTheme()
    }

    /**
     * Cancelling through back or an outside tap still confirms through the logic before the dialog
     * closes.
     */
    override fun onCancel(dialog: DialogInterface) {
        getOrCreateLogic().onConfirm()
        super.onCancel(dialog)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(LayoutIds.accountBottomSheet, container)
        val logic = getOrCreateLogic()
        // The logic needs the inflated view and the current listener before onViewCreated hands it
        // the saved state.
        logic.setAnchorView(view)
        logic.setAccountProvider(m_accountChangeListener)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, and only when a logic was built.
        m_accountChooserLogic?.dispose()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Builds the logic if needed so its state is always written into outState.
        getOrCreateLogic().saveState(outState)
    }

    override fun onStop() {
        super.onStop()
        // The sheet never outlives a stop; allowing state loss avoids the exception a plain
        // dismiss throws once state has been saved.
        dismissAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getOrCreateLogic().onViewCreated(view, savedInstanceState, parentFragmentManager)

        // Runs once the dialog is shown, when the content view has already been measured.
        dialog?.setOnShowListener { dialogInterface ->
            if (dialogInterface != null) {
                val dialog = dialogInterface as BottomSheetDialog
                val behavior = dialog.behavior
                val decorView = this@Oe2AccountBottomSheetDialogFragment.view?.findViewById<View>(ViewIds.accountSheetContent)
                val measuredHeight = decorView?.measuredHeight
                val height = BaseUIUtil.getSystemDisplayMetrics().heightPixels
                // half-expand when the content almost fills the screen
                if (measuredHeight != null && height.toDouble() / measuredHeight < 1.1) {
                    behavior.halfExpandedRatio = 0.4f
                    behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            }
        }
    }

    /**
     * Each with method changes this instance and returns it, so calls chain; unset options keep
     * the defaults below.
     */
    class ChooserArgs() : Parcelable {
        private var primaryAccounts: BackPressAction<Account> = BackPressAction.empty()
        private var secondaryAccounts: BackPressAction<Account> = BackPressAction.empty()
        private var showHeader: Boolean = false
        private var dismissOnTap: Boolean = false
        private var checkable: Boolean = false
        private var allowNone: Boolean = false
        private var mode: ExpandableAllocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
        private var expanded: Boolean = false
        private var bottom: Boolean = false
        /**
         * The only option that starts true; the other booleans start false.
         */
        private var defaultSelected: Boolean = true

        fun withDefaultSelected(default: Boolean) = apply { this.defaultSelected = default }

        fun withPrimary(function: BackPressAction<Account>) = apply { this.primaryAccounts = function }

        fun withSecondary(function: BackPressAction<Account>) = apply { this.secondaryAccounts = function }

        fun withAllowNone(allowNone: Boolean) = apply { this.allowNone = allowNone }

        fun withExpanded(expanded: Boolean) = apply { this.expanded = expanded }

        fun withHeader(showHeader: Boolean) = apply { this.showHeader = showHeader }

        fun withDismissOnTap(dismissOnTap: Boolean) = apply { this.dismissOnTap = dismissOnTap }

        fun withCheckable(isCheckable: Boolean) = apply { this.checkable = isCheckable }

        fun withMode(mode: ExpandableAllocationDisplayMode) = apply { this.mode = mode }

        fun withBottom(flag: Boolean) = apply { bottom = flag }

        fun toBundle(): Bundle {
            val bundle = Bundle()
            // The whole object goes into the bundle under one key, and AccountChooserLogic
            // receives that bundle.
            bundle.putParcelable("impact.account.dialog.data", this)
            return bundle
        }

        fun getMode() = mode

        fun isExpanded() = expanded

        fun isBottom() = bottom

        fun isDefaultSelected() = defaultSelected

        fun isHeader() = showHeader

        fun isDismissOnTap() = dismissOnTap

        fun isAllowNone() = allowNone

        fun isCheckable() = checkable

        fun getPrimary(): BackPressAction<Account> = primaryAccounts

        fun getSecondary(): BackPressAction<Account> = secondaryAccounts

        /**
         * Must read fields in the exact order writeToParcel writes them: seven booleans, the mode
         * name, then the primary and secondary ids.
         */
        constructor(input: Parcel) : this() {
            // Both sides pick the format by the running SDK, so booleans are written and read the
            // same way on one device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showHeader = input.readBoolean()
                dismissOnTap = input.readBoolean()
                checkable = input.readBoolean()
                allowNone = input.readBoolean()
                expanded = input.readBoolean()
                bottom = input.readBoolean()
                defaultSelected = input.readBoolean()
            } else {
                showHeader = input.readInt() != 0
                dismissOnTap = input.readInt() != 0
                checkable = input.readInt() != 0
                allowNone = input.readInt() != 0
                expanded = input.readInt() != 0
                bottom = input.readInt() != 0
                defaultSelected = input.readInt() != 0
            }


            // The mode travels as its enum name and is looked up again here.
            mode = ExpandableAllocationDisplayMode.modeByName(input.readString())

            // Only ids cross the parcel; the accounts are looked up again through
            // AllocationDataHolder on restore.
            primaryAccounts = BackPressAction.ofNullable(AllocationDataHolder.allocationByIdOrName(input.readString()))
            secondaryAccounts = BackPressAction.ofNullable(AllocationDataHolder.allocationByIdOrName(input.readString()))
        }

        override fun writeToParcel(output: Parcel, flags: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                output.writeBoolean(showHeader)
                output.writeBoolean(dismissOnTap)
                output.writeBoolean(checkable)
                output.writeBoolean(allowNone)
                output.writeBoolean(expanded)
                output.writeBoolean(bottom)
                output.writeBoolean(defaultSelected)
            } else {
                output.writeInt(if (this.showHeader) 1 else 0)
                output.writeInt(if (this.dismissOnTap) 1 else 0)
                output.writeInt(if (this.checkable) 1 else 0)
                output.writeInt(if (this.allowNone) 1 else 0)
                output.writeInt(if (this.expanded) 1 else 0)
                output.writeInt(if (this.bottom) 1 else 0)
                output.writeInt(if (this.defaultSelected) 1 else 0)
            }
            output.writeString(mode.name)
            // Reduces a holder to the account's allocationId, or null when orElse yields it, which
            // writeString accepts.
            fun ids(entity: BackPressAction<Account>): String? {
                return entity.map { it.allocationId() }.orElse(null)
            }
            output.writeString(ids(primaryAccounts))
            output.writeString(ids(secondaryAccounts))
        }

        /**
         * Parcelable needs a static CREATOR field, which a companion object named CREATOR provides
         * from Kotlin.
         */
        companion object CREATOR : Parcelable.Creator<ChooserArgs> {
            override fun createFromParcel(parcel: Parcel): ChooserArgs = ChooserArgs(parcel)

            override fun newArray(size: Int): Array<ChooserArgs?> = arrayOfNulls(size)
        }

        override fun describeContents() = 0
    }
}
