package sab.gt.activity.contractdetails4.config

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.contractdetails.ContractDetailsState
import app.compat.AndroidResources
import app.contract2.SecType
import app.flags.IntFlags
import app.shared.persistent.UserPersistentStorage
import portfolio.TagSet
import sab.gt.activity.contractdetails4.ContractDetails4GfisTabFragment
import sab.gt.activity.contractdetails4.ContractDetails4TabFixedHeightFragment
import sab.gt.activity.contractdetails4.ContractDetails4TabFragment
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor.*
import sab.gt.app.R

/**
 * The tabs of the contract details 4 page. A tab is known by a one-character code (the stored tab
 * order, UserPersistentStorage's quote details tabs, is a string of these codes) and holds a list of
 * sections; its fragment gets the tab's name as "tab_key". [fake] is the pager's root placeholder
 * and is never listed.
 */
@Suppress("EnumEntryName")
enum class ContractDetails4TabDescriptor(
        private val code: Char,
        private val titleRes: Int,
        private vararg val sections: ContractDetails4SectionDescriptor
) {
    quote('Q', R.string.QUOTE, CLARIFICATION, LEGS, CHART, BOOK, ASX, OPTIONS, PERFORMANCE, MARGIN, CALTELOR, ASK_IBOT,
            FUNDAMENTALS_MAIN, ETF_PROFILE, FUND_PROFILE, FUND_METRICS, HOLDINGS,
            BOND_GENERAL_INFO, BOND_DESCRIPTION, BOND_CHARACTERISTICS, BOND_NEXT_OPT) {
        // Event contracts show the forecast disclosure under their sections.
        override fun newFragment(cdData: ContractDetailsState): Fragment =
                if (SecType.isEventContract(cdData.record.secTypeObj())) ContractDetails4GfisTabFragment() else ContractDetails4TabFragment()
    },
    company('C', R.string.COMPANY, FUNDAMENTALS_COMPANY),
    news('N', R.string.NEWS_AND_RESEARCH, HOT_NEWS, NEWS),
    calendar('E', R.string.CALENDAR, CALENDAR),
    fake('X', 0);

    fun code(): Char = code

    /** The tab's caption (cdData may be null: the tab editor lists tabs without a contract). */
    fun title(cdData: ContractDetailsState?): String = if (titleRes == 0) "" else AndroidResources.getString(titleRes)

    fun holds(section: ContractDetails4SectionDescriptor): Boolean = sections.contains(section)

    /** The tab's sections that apply to the contract, in display order. */
    fun getSections(cdData: ContractDetailsState): List<ContractDetails4SectionDescriptor> =
            sections.filter { it.sectionAllowed(cdData.record, this) }

    fun canShowTab(cdData: ContractDetailsState): Boolean = getSections(cdData).isNotEmpty()

    /** The market data fields of the tab's sections. */
    fun mktDataFlags(cdData: ContractDetailsState): IntFlags {
        val flags = IntFlags()
        getSections(cdData).forEach { flags.merge(it.sectionMktDataFlags(cdData)) }
        return flags
    }

    /** The portfolio columns of the tab's sections. */
    fun partitionFlags(cdData: ContractDetailsState): TagSet {
        val tags = TagSet()
        getSections(cdData).forEach { tags.merge(it.sectionPartitionFlags(cdData)) }
        return tags
    }

    protected open fun newFragment(cdData: ContractDetailsState): Fragment = ContractDetails4TabFixedHeightFragment()

    /** The tab's fragment with the page arguments and its "tab_key". */
    fun createFragment(args: Bundle, cdData: ContractDetailsState): Fragment {
        val fragment = newFragment(cdData)
        args.putString("tab_key", name)
        fragment.arguments = args
        return fragment
    }

    companion object {
        @JvmStatic
        fun byCode(code: Char): ContractDetails4TabDescriptor? = values().firstOrNull { it.code == code }

        /** Every tab in the default order (what the tab editor lists). */
        @JvmStatic
        fun getTabs(): List<ContractDetails4TabDescriptor> = values().filter { it != fake }

        /**
         * The tabs shown for the contract: in the stored order (the tab editor's), tabs missing from it
         * after those, and only tabs that have sections for the contract.
         */
        @JvmStatic
        fun getTabs(cdData: ContractDetailsState): List<ContractDetails4TabDescriptor> {
            val stored = UserPersistentStorage.peekInstance()?.quoteDetailsTabs ?: ""
            val ordered = LinkedHashSet<ContractDetails4TabDescriptor>()
            stored.mapNotNullTo(ordered) { code -> byCode(code)?.takeIf { it != fake } }
            ordered.addAll(getTabs())
            return ordered.filter { it.canShowTab(cdData) }
        }
    }
}
