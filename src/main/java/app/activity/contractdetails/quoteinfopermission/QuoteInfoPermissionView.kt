/*
 * Shows a compact bar of icons summarising a contract record: exchange location, a non-tradeable
 * warning and permission icons. Tapping the bar opens a bottom sheet with the full details. The
 * constructor wires the tap handler and the RecyclerView once. refresh(record) then rebuilds the
 * icon list and swaps between a horizontal row and a four-column grid. allowedSections filters
 * which permission icons appear and is also passed to the bottom sheet.
 */
package app.activity.contractdetails.quoteinfopermission

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppServices
import control.Record
import app.flags.IntFlags
import app.flags.MarketDataField
import ui.permissionbar.PermissionBarAdapter
import ui.permissionbar.QuoteInfoPermissionBarItem
import app.bratalia.QuoteInfoPermissionDescriptor
import app.shared.util.TradeUtils
import sab.gt.app.R
import app.shared.columnchooser.IconRegistry
import app.shared.util.BaseUIUtil
import text.CoreUtils

class QuoteInfoPermissionView(
    private val view: View,
    record: Record,
    private val allowedSections: Set<String>
) {

    /**
     * The two-argument form uses defaultSections.
     */
    constructor(view: View, record: Record) : this(view, record, defaultSections)

    private val recyclerView: RecyclerView = view.findViewById(R.id.rvQuoteInfoAndPermission)
    private val barHolder: ViewGroup = view.findViewById(R.id.quote_info_and_permission_bar_holder)
    /**
     * Both layout managers are kept so refresh can switch between them without building new ones.
     */
    private val gridLayoutManager = GridLayoutManager(view.context, 4, GridLayoutManager.VERTICAL, false)
    private val linearLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
    private val adapter = PermissionBarAdapter()

    companion object {
        @JvmField
        val fallbackSection = IntFlags(MarketDataField.FieldId472, MarketDataField.FieldId476)

        // Section keys compared against each descriptor's section in refresh.
        val defaultSections = setOf(
            "trading_permissions",
            "market_data",
            "margin_info",
            "short_availability",
            "contract_clarification",
            "shariah_classification"
        )

        @JvmField
        val shariahSections = setOf("shariah_classification")
    }

    /**
     * The existing fragment is looked up by tag so repeated taps don't stack dialogs. The sheet
     * always gets the record passed to the constructor, not one passed later to refresh.
     */
    init {
        barHolder.setOnClickListener {
            val activity = AppServices.getCurrentActivity()
            // Only a FragmentActivity offers supportFragmentManager; for any other current
            // activity the tap does nothing.
            if (activity is FragmentActivity) {
                val fm = activity.supportFragmentManager
                if (fm.findFragmentByTag("QuoteInfoPermissionBottomSheetDialogFragment") == null) {
                    val dialog = QuoteInfoPermissionBottomSheetDialogFragment.newInstance(record, allowedSections)
                    dialog.show(fm, "QuoteInfoPermissionBottomSheetDialogFragment")
                }
            }
        }

        recyclerView.adapter = adapter
        // Without an animator, resubmitted lists replace icons without item animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = gridLayoutManager
    }

    fun refresh(record: Record) {
        BaseUIUtil.runOnUiOrPlatform {
            val items = mutableListOf<QuoteInfoPermissionBarItem>()
            val qai: String? = record.exchangeIconId
            // The exchange icon is added only when the id is non-empty and IconRegistry resolves
            // it. The item carries the server id, not a resource id.
            if (CoreUtils.isNotEmpty(qai)) {
                val icon = IconRegistry.getDrawable(recyclerView.context, qai)
                if (icon !== null) {
                    items.add(
                        QuoteInfoPermissionBarItem(
                            "exchange_location_icon",
                            null,
                            qai
                        )
                    )
                }
            }

            if (TradeUtils.hasDetails(record)) {
                items.add(
                    QuoteInfoPermissionBarItem(
                        "non_tradeable_warning_icon",
                        R.drawable.ic_not_tradable,
                        null
                    )
                )
            }

            val quotePermissions = record.quotePermissions
            if (quotePermissions !== null) {
                // A permission is kept only if its descriptor exists, is not hidden from the bar,
                // has an icon and belongs to an allowed section. For example, a "margin_info"
                // descriptor is dropped when allowedSections is shariahSections.
                val permissions = quotePermissions.mapNotNull { quotePermission ->
                    val descriptor = QuoteInfoPermissionDescriptor.instance?.getDescriptor(quotePermission)
                    if (
                        descriptor === null ||
                        descriptor.isHiddenFromBar ||
                        descriptor.getIcon(recyclerView.context) === null ||
                        descriptor.section !in allowedSections
                    ) {
                        null
                    } else {
                        QuoteInfoPermissionBarItem(quotePermission, null, descriptor.resolveIcon(view.context))
                    }
                }
                items.addAll(permissions)
            }

            // A placeholder info icon keeps the bar from being empty, so it still has something to
            // tap.
            if (items.isEmpty()) {
                items.add(QuoteInfoPermissionBarItem("info_icon", R.drawable.info_vec, null))
            }
            // Fewer than 4 items sit in one horizontal row. With 4 or more the grid wraps, so 6
            // items form rows of 4 and 2.
            recyclerView.layoutManager = if (items.size < 4) {
                linearLayoutManager
            } else {
                gridLayoutManager
            }

            // submitList diffs against the previous list, so unchanged icons are not rebound.
            adapter.submitList(items)
        }
    }
}
