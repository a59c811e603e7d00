/*
 * Shows a bottom sheet for one direct-debit notification type. The static show method adds the
 * sheet only when none with TAG is present, and it packs the type id and the caller's bundle into
 * the arguments. On creation the layout is chosen from the tablet-mode check. onViewCreated then
 * resolves the type from the arguments, binds the five views and fills their texts from the type's
 * string ids. A configuration change that flips the tablet-mode result detaches and reattaches the
 * fragment, so the other layout gets inflated.
 */
package app.alvonor.lorvavia

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.compat.AndroidResources
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.util.DirectDebitUtils
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import utils.TextSpanUtils

class DirectDebitNotificationBottomSheetDialogFragment: TwsBottomSheetDialogFragment() {

    companion object {
        private const val NOTIFICATION_TYPE_ID = "NOTIFICATION_TYPE_ID"
        const val TAG = "DirectDebitNotificationBottomSheetDialogFragment"

        @JvmStatic
        fun show(manager: FragmentManager, notificationType: DirectDebitNotificationType, bundle: Bundle) {
            // Skips the call if a sheet with this tag is already attached, so repeated calls show
            // at most one.
            if (manager.findFragmentByTag(TAG) == null) {
                val fragment = DirectDebitNotificationBottomSheetDialogFragment()
                val args = Bundle()
                args.putString(NOTIFICATION_TYPE_ID, notificationType.id)
                // The caller's bundle is merged after the type id, and the review action later
                // reads its transaction data back from these arguments.
                args.putAll(bundle)
                fragment.arguments = args
                fragment.show(manager, TAG)
            }
        }
    }

    /**
     * Holds the last isTabletMode result used to pick the layout, and onConfigurationChanged
     * compares against it.
     */
    private var lastIsPortraitAndNotTablet = true

    override fun loggerName(): String = "DirectDebitNotificationBottomSheetDialogFragment"

    private lateinit var notificationType: DirectDebitNotificationType

    private lateinit var tvLabel1: TextView
    private lateinit var tvLabel2: TextView
    private lateinit var tvLabel3: TextView
    private lateinit var btnDismiss: Button
    private lateinit var btnAction: Button

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val context = context
        if (context != null) {
            val isTabletMode: Boolean = TextSpanUtils.helper.isTabletMode(context)
            if (lastIsPortraitAndNotTablet != TextSpanUtils.helper.isTabletMode(context)) {
                lastIsPortraitAndNotTablet = isTabletMode
                val fm = parentFragmentManager
                fm.beginTransaction().detach(this).commit()
                // Runs the detach before the attach is queued, so the view is torn down and
                // onCreateViewGuarded inflates it again.
                fm.executePendingTransactions()
                fm.beginTransaction().attach(this).commit()
            }
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A true result selects bs_dd_bottom_sheet, and false selects
        // bs_dd_bottom_sheet_landscape.
        lastIsPortraitAndNotTablet = TextSpanUtils.helper.isTabletMode(inflater.context)
        val rootView = inflater.inflate(if (lastIsPortraitAndNotTablet) LayoutIds.bs_dd_bottom_sheet else LayoutIds.bs_dd_bottom_sheet_landscape,
            container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if there are no arguments or if the stored id matches no type.
        arguments?.let { arguments ->
            notificationType = DirectDebitNotificationType.findById(arguments.getString(NOTIFICATION_TYPE_ID))
                ?: throw RuntimeException("DirectDebitNotificationType id must be provided")
        } ?: throw RuntimeException("Arguments must be provided")
        assignViewReferences(view)
        tvLabel1.text = AndroidResources.getString(notificationType.label1Text())
        tvLabel2.text = AndroidResources.getString(notificationType.label2Text())
        btnDismiss.setOnClickListener{ dismiss() }
        btnAction.text = AndroidResources.getString(notificationType.actionButtonText())
        btnAction.setOnClickListener {
            when(notificationType) {
                DirectDebitNotificationType.AUTHORIZE_DIRECT_DEBITS -> {
                }
                DirectDebitNotificationType.RECOVER_IB_KEY -> {
                }
                DirectDebitNotificationType.REVIEW_DIRECT_DEBITS -> {
                    // Opens the direct-debit screen with transaction data read from the arguments
                    // that show merged in.
                    DirectDebitUtils.openDirectDebits(requireActivity(), DirectDebitUtils.getTransactionData(requireArguments()))
                }
            }
            // The sheet is dismissed after any tap on the action button, whatever the type.
            dismiss()
        }
        tvLabel3.text =  AndroidResources.getString(StringIds2.directDebitNotificationLabel3)
    }

    private fun assignViewReferences(view: View) {
        // requireViewById throws if an id is absent, so both layouts must contain all five views.
        tvLabel1 = view.requireViewById(ViewIds.directDebitLabel1)
        tvLabel2 = view.requireViewById(ViewIds.directDebitLabel2)
        btnDismiss = view.requireViewById(ViewIds.directDebitDismissButton)
        btnAction = view.requireViewById(ViewIds.directDebitActionButton)
        tvLabel3 = view.requireViewById(ViewIds.directDebitLabel3)
    }
}
