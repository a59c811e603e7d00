/*
 * Hosts the contract-details section fragments shown inside a bottom sheet. bindContractDetails
 * must run first. It stores the parent fragment and its child FragmentManager, then creates or
 * reuses one fragment per bottom-sheet section descriptor in a single transaction. It also tracks
 * the ones that implement ContractDetailsSection and remembers the tag of the orders section.
 * updateSections, showSection, the market-data flag getters and the height listener all work on
 * that stored list and manager. reset clears the list, the fragment and the manager, after which
 * these calls do nothing or return empty flags.
 */
package app.options.capabilities

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.contract2.SecType
import control.AppType
import control.Record
import app.flags.IntFlags
import app.impact2.SectionHost
import app.orders.ui.OrderRow
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.BottomSheetHeaderHost
import sab.gt.app.R
import sab.gt.impact.contractdetails3.ContractDetailsFragment
import sab.gt.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import sab.gt.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition
import sab.gt.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import sab.gt.impact.contractdetails3.sections.ContractDetailsSection
import text.CoreUtils

class ContractDetailsBottomSheetHolder(
    bottomSheet: ViewGroup,
    private val sheetView2: View?
) : BottomSheetHeaderHost(bottomSheet), SectionHost {
    private val sections: ArrayList<ContractDetailsSection> = ArrayList()
    private var detailsFragment: ContractDetailsFragment? = null
    private var childFragmentManager: FragmentManager? = null
    /**
     * Set during binding when a descriptor's code name matches the orders section.
     * onOrderItemClicked needs it to find that fragment.
     */
    private var ordersTag: String? = null

    override fun createHeightListener(): BottomSheetHeaderHost.HeightListener {
        return object : BottomSheetHeaderHost.HeightListener {
            override fun onHeightChanged(height: Int) {
                // Height changes are passed on only when a sheet view was supplied and a fragment
                // is bound. Otherwise they are ignored.
                val sheetView = sheetView2 ?: return
                detailsFragment?.updateGfisAdLayout(sheetView, this@ContractDetailsBottomSheetHolder)
            }
        }
    }

    override val name: String
        get() = "BottomSheet3ViewHolder"

    override fun reset() {
        super.reset()
        sections.clear()
        detailsFragment = null
        childFragmentManager = null
    }

    override fun title(): String {
        return ""
    }

    val mktDataFlags: IntFlags
        get() {
            val flags = IntFlags()
            for (section in sections) {
                val fl = section.mktDataFlags()
                if (fl != null) {
                    flags.merge(fl)
                }
            }
            return flags
        }

    val underlyingMktDataFlags: IntFlags
        get() {
            val flags = IntFlags()
            for (section in sections) {
                val fl = section.underlyingMktDataFlags()
                if (fl != null) {
                    flags.merge(fl)
                }
            }
            return flags
        }

    override fun showSection(tag: String) {
        // This does nothing before binding, when no fragment has the tag, or when the fragment is
        // already visible. commit schedules the show rather than applying it at once.
        val fragment = if (childFragmentManager != null) childFragmentManager!!.findFragmentByTag(tag) else null
        if (fragment != null && !fragment.isVisible) {
            if (childFragmentManager != null) childFragmentManager!!.beginTransaction()?.show(fragment)?.commit()
        }
    }

    fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: OrderRow) {
        // passes the clicked order to the orders section fragment
        if (ordersTag != null) {
            // The lookup uses the manager passed in, not the stored child manager, so the caller
            // must pass the one holding the section fragments. A fragment of another type under
            // this tag would fail the cast.
            val ordersFragment = fragmentManager.findFragmentByTag(ordersTag) as BaseContractDetailsOrdersFragment?
            if (ordersFragment != null) {
                ordersFragment.onLiveOrderClick(orderRow)
            } else {
                logger.err(".onOrderItemClicked can't open Order Edit screen. " + "Order fragment was not found by tag: " + ordersTag)
            }
        } else {
            logger.err(".onOrderItemClicked can't open Order Edit screen. Unknown tag for Orders fragment")
        }
    }

    fun bindContractDetails(fragment: ContractDetailsFragment, cdData: ContractDetailsState) {
        val record = cdData.record
        detailsFragment = fragment
        val childFm = fragment.childFragmentManager
        childFragmentManager = childFm
        // All new section fragments are added through this one transaction and committed together
        // at the end.
        val ftransaction = childFm.beginTransaction()
        ContractDetails3SectionDescriptor.descriptors(
            AppType.currentApp(),
            record,
            SecType.fromCode(cdData.launchArgs.secTypeCode),
            SectionPosition.BOTTOM_SHEET
        )
            .forEach { sec ->
                val tagName = ContractDetails3SectionDescriptor.fragmentTagName(
                    SectionPosition.BOTTOM_SHEET,
                    sec
                )
                if (CoreUtils.stringsEqual(sec.codeName, ContractDetails3SectionDescriptor.ORDERS.codeName())) {
                    ordersTag = tagName
                }
                // An existing fragment with the same tag is reused, for example after re-creation,
                // so it is not added twice. Only new fragments get arguments, are added to the
                // container, and start hidden when they sit behind a show-more link.
                var fragment = childFm.findFragmentByTag(tagName)
                if (fragment == null) {
                    fragment = sec.fragmentClass.newInstance() as Fragment
                    fragment.setArguments(ContractDetails3SectionDescriptor.prepareFragmentBundle(sec, cdData))
                    ftransaction.add(R.id.bottom_sheet_content_container, fragment, tagName)
                    if (sec.isShowMoreLink) ftransaction.hide(fragment)
                }
                // Only fragments implementing ContractDetailsSection are linked to this host,
                // refreshed from the record, and kept for later updates and flag queries.
                if (fragment is ContractDetailsSection) {
                    fragment.setContainer(this)
                    fragment.updateUiFromRecord(record)
                    sections.add(fragment)
                }
            }
        // The transaction stays empty when every fragment already existed, and then it is not
        // committed.
        if (!ftransaction.isEmpty) ftransaction.commit()
    }

    fun updateSections(record: Record) {
        for (section in sections) {
            val fragment = section as Fragment
            section.updateUiFromRecord(record)
            // The sections the record offers: every section id of its tabs (TAB_SECTIONS).
            val sectionsWithOrders = record.tabSections()?.values?.flatMap { it.split(",") }?.map { it.trim() }
            // Only a hidden fragment can be shown, and only when its tag appears in the record's
            // list and the section allows visibility. For example, values "a, b" and "c" give [a,
            // b, c], so a hidden fragment tagged "b" is shown. Visible fragments are never hidden
            // here.
            var show = false
            if (sectionsWithOrders != null && !fragment.isVisible) {
                show = sectionsWithOrders.contains(fragment.tag)
                show = show && section.canBeVisible()
            }
            if (show) {
                if (childFragmentManager != null) {
                    // commitNow applies the show at once, so the fragment is visible before its
                    // subscription is activated below.
                    childFragmentManager!!.beginTransaction()?.show(fragment)?.commitNow()
                }
                val subscription = section.subscription
                subscription?.setActive(true)
            }
        }
    }
}
