/*
 * Shows a bottom sheet where the user picks the portfolio orders sort and toggles whether filled
 * and cancelled orders are shown. Construction inflates the layout and fills it in one pass: first
 * one radio row per sort type, read from and written to AppConfig, then two switch rows whose
 * clicks are forwarded to the optional listener. The dialog itself writes no filter flags and only
 * reports toggles.
 */
package app.activity.portfolio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.shared.orders.PortfolioOrdersSortType
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.WrappingBottomSheetDialog
import app.shared.util.ThemeUtils

/**
 * The dark bottom-sheet style is used only when the system is in dark mode and the caller also
 * passes isDarkTheme as true.
 */
internal class PortfolioOrdersSortDialog(
    private val listener: FilterToggleListener?,
    activity: Activity,
    isDarkTheme: Boolean
) : WrappingBottomSheetDialog(
    activity,
    if (ThemeUtils.isDarkMode(activity) && isDarkTheme) R.style.TwsBottomSheetConfigDialogDark else R.style.TwsBottomSheetConfigDialog
) {
    private var contentView: ViewGroup

    interface FilterToggleListener {
        fun onShowCancelledToggled()
        fun onShowFilledToggled()
    }

    init {
        ownerActivity = activity
        contentView = layoutInflater.inflate(R.layout.portfolio_orders_sort_bottom_sheet, null) as ViewGroup
        setContentView(contentView)
        populateItems()
    }

    private fun populateItems() {
        val currentSort = AppConfig.instance.getPortfolioOrdersSortType()
        val itemsContainer = contentView.findViewById<ViewGroup>(R.id.page_items_container)

        for (sortType in PortfolioOrdersSortType.values()) {
            val itemView = layoutInflater.inflate(R.layout.portfolio_orders_sort_item, itemsContainer, false)
            val titleView = itemView?.findViewById<TextView>(R.id.item_title)
            val radioButton = itemView?.findViewById<RadioButton>(R.id.item_radio_button)
            titleView?.text = sortType.displayName

            // Checking is posted so it runs after the row is attached. jumpDrawablesToCurrentState
            // makes the radio show its final state without an animation.
            radioButton?.post {
                radioButton.isChecked = sortType == currentSort
                radioButton.jumpDrawablesToCurrentState()
            }

            itemView?.setOnClickListener {
                // The new sort type is saved before the dialog is dismissed, and the tapped row is
                // checked from the stored sort.
                AppConfig.instance.setPortfolioOrdersSortType(sortType)
                // The check is read back from AppConfig rather than set directly, so the row
                // reflects whatever the stored sort is after the write.
                radioButton?.isChecked = sortType == AppConfig.instance.getPortfolioOrdersSortType()
                dismiss()
            }

            itemsContainer?.addView(itemView)
        }

        // Without a storage instance the method returns here, so the sheet shows the sort rows but
        // neither switch row.
        val filterSettings = UserPersistentStorage.getInstance() ?: return
        val settingsContainer = contentView.findViewById<ViewGroup>(R.id.container_additional_settings)

        addSwitchRow(R.string.SHOW_FILLED_ORDERS, filterSettings.isShowFilledOrdersOnOrdersScreen(), settingsContainer) {
            listener?.onShowFilledToggled()
        }

        addSwitchRow(R.string.SHOW_CANCELLED_ORDERS, filterSettings.isShowCancelledOrdersOnOrdersScreen(), settingsContainer) {
            listener?.onShowCancelledToggled()
        }
    }

    private fun addSwitchRow(titleRes: Int, isChecked: Boolean, container: ViewGroup?, onToggle: Runnable) {
        val itemView = layoutInflater.inflate(R.layout.page_config_item, container, false)
        val switchWidget = itemView?.findViewById<SwitchCompat>(R.id.item_switch)
        switchWidget?.setVisibility(View.VISIBLE)

        val titleView = itemView?.findViewById<TextView>(R.id.item_title)
        titleView?.text = AndroidResources.getString(titleRes)
        switchWidget?.isChecked = isChecked

        // A tap anywhere on the row flips the switch locally and then calls onToggle. With a null
        // listener the switch still moves, but nothing is reported.
        itemView.setOnClickListener {
            switchWidget?.let { it.isChecked = !it.isChecked }
            onToggle.run()
        }

        container?.addView(itemView)
    }
}
