package sab.gt.activity.contractdetails4.config

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.activity.contractdetails.ContractDetailsState
import app.compat.AndroidResources
import app.contract2.SecType
import app.flags.IntFlags
import app.shared.web.WebAppParams
import control.Record
import portfolio.TagSet
import sab.gt.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4AsxFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4BookFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4CalendarFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4CalteLorFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsCompanyWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsEtfProfileWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsFundMetricsWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsFundProfileWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsHoldingsWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4FundamentalsMainWebappFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4HotNewsFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4LegsFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4MarginSectionFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4NewsFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4OptionsSectionFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4PerformanceSectionFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4PositionSectionFragment
import sab.gt.activity.contractdetails4.section.bonds.ContractDetails4BondCharacteristicsFragment
import sab.gt.activity.contractdetails4.section.bonds.ContractDetails4BondDescriptionFragment
import sab.gt.activity.contractdetails4.section.bonds.ContractDetails4BondGeneralInfoFragment
import sab.gt.activity.contractdetails4.section.bonds.ContractDetails4BondNextOptFragment
import sab.gt.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment
import sab.gt.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment
import sab.gt.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import sab.gt.activity.contractdetails4.section.related.ContractDetails4RelatedPositionsFragment
import sab.gt.app.R
import utils.MarginPair
import java.util.stream.Stream

/**
 * The visual blocks of the contract details 4 page. A section is known by its code name (the
 * "contract_detail4_section_name" argument of its fragment), is placed at one position (tab body,
 * bottom sheet or top panel), and tells which market data fields and portfolio columns it needs.
 * MAIN_CONTAINER and TAB_CONTAINER stand for the page and its tabs (subscription keys, flags).
 */
enum class ContractDetails4SectionDescriptor(
        private val codeName: String,
        private val fragmentClass: Class<out Fragment>?,
        private val position: SectionPosition?,
        private val marketData: Boolean,
        private val portfolio: Boolean,
        /** Sec types the section is shown for; null: all. */
        private val appliesTo: ((SecType?) -> Boolean)? = null
) {
    MAIN_CONTAINER("main_container", null, null, true, false),
    TAB_CONTAINER("tab_container", null, null, false, false),
    MKT_DATA("mkt_data", ContractDetails4MktDataFragment::class.java, SectionPosition.TOP_PANEL, true, false),
    CLARIFICATION("crypto_clarification", ContractDetails4ClarificationSectionFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isCrypto(it) }),
    LEGS("legs", ContractDetails4LegsFragment::class.java, SectionPosition.MAIN, true, false, { SecType.isBagType(it) }),
    CHART("chart", ContractDetails4ChartSectionFragment::class.java, SectionPosition.MAIN, true, false),
    BOOK("book", ContractDetails4BookFragment::class.java, SectionPosition.MAIN, true, false),
    ASX("asx", ContractDetails4AsxFragment::class.java, SectionPosition.MAIN, false, false),
    OPTIONS("options", ContractDetails4OptionsSectionFragment::class.java, SectionPosition.MAIN, true, false),
    PERFORMANCE("performance", ContractDetails4PerformanceSectionFragment::class.java, SectionPosition.MAIN, true, false),
    MARGIN("margin", ContractDetails4MarginSectionFragment::class.java, SectionPosition.MAIN, false, false),
    CALTELOR("caltelor", ContractDetails4CalteLorFragment::class.java, SectionPosition.MAIN, false, false),
    ASK_IBOT("ask_ibot", ContractDetails4AskIbotSectionFragment::class.java, SectionPosition.MAIN, false, false),
    FUNDAMENTALS_MAIN("fundamentals_main", ContractDetails4FundamentalsMainWebappFragment::class.java, SectionPosition.MAIN, false, false) {
        override fun iServerCodeName() = "quote"
    },
    FUNDAMENTALS_COMPANY("fundamentals_company", ContractDetails4FundamentalsCompanyWebappFragment::class.java, SectionPosition.MAIN, false, false) {
        override fun iServerCodeName() = "company"
    },
    ETF_PROFILE("etf_profile", ContractDetails4FundamentalsEtfProfileWebappFragment::class.java, SectionPosition.MAIN, false, false),
    FUND_PROFILE("fund_profile", ContractDetails4FundamentalsFundProfileWebappFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isFund(it) }),
    FUND_METRICS("fund_metrics", ContractDetails4FundamentalsFundMetricsWebappFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isFund(it) }),
    HOLDINGS("holdings", ContractDetails4FundamentalsHoldingsWebappFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isFund(it) }),
    HOT_NEWS("lasthot", ContractDetails4HotNewsFragment::class.java, SectionPosition.MAIN, false, false),
    NEWS("news", ContractDetails4NewsFragment::class.java, SectionPosition.MAIN, false, false),
    CALENDAR("calendar", ContractDetails4CalendarFragment::class.java, SectionPosition.MAIN, false, false),
    BOND_GENERAL_INFO("bond_general_info", ContractDetails4BondGeneralInfoFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isBondOrBill(it) }),
    BOND_DESCRIPTION("bond_description", ContractDetails4BondDescriptionFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isBondOrBill(it) }),
    BOND_CHARACTERISTICS("bond_characteristics", ContractDetails4BondCharacteristicsFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isBondOrBill(it) }),
    BOND_NEXT_OPT("bond_next_opt", ContractDetails4BondNextOptFragment::class.java, SectionPosition.MAIN, false, false,
            { SecType.isBondOrBill(it) }),
    POSITION("position", ContractDetails4PositionSectionFragment::class.java, SectionPosition.BOTTOM_SHEET, true, true),
    ORDERS("orders", ContractDetails4OrdersSectionFragment::class.java, SectionPosition.BOTTOM_SHEET, false, false),
    RELATED_POSITIONS("related_positions", ContractDetails4RelatedPositionsFragment::class.java, SectionPosition.BOTTOM_SHEET, true, true);

    /** Where a section's fragment is placed; the code name is the "CD4_FRAGMENT_UI_POSITION" argument. */
    enum class SectionPosition(private val codeName: String) {
        /** A tab's (or a light page's) section list. */
        MAIN("main"),
        /** The position / orders bottom sheet. */
        BOTTOM_SHEET("bottom_sheet"),
        /** The market data panel above the tabs. */
        TOP_PANEL("top_panel");

        fun codeName() = codeName

        companion object {
            /** The position of a code name; MAIN for a missing or unknown one. */
            @JvmStatic
            fun byCodeName(codeName: String?): SectionPosition = values().firstOrNull { it.codeName == codeName } ?: MAIN
        }
    }

    fun codeName() = codeName

    /** The id the server and the web section editor know the section by (its tab id in the stored sections). */
    open fun iServerCodeName(): String = codeName

    fun position() = position

    /**
     * Whether the section is shown for the record: it has a fragment, applies to the record's sec type
     * and, when a tab is given, belongs to that tab.
     */
    fun sectionAllowed(record: Record, tab: ContractDetails4TabDescriptor?): Boolean =
            fragmentClass != null
                    && appliesTo?.invoke(record.secTypeObj()) != false
                    && (tab == null || tab.holds(this))

    /** The tag of the section's fragment, unique per section. */
    fun fragmentTag() = "cd4_section_$codeName"

    fun createFragment(): Fragment {
        val cls = fragmentClass ?: throw IllegalStateException("$name has no fragment")
        return cls.getDeclaredConstructor().newInstance()
    }

    /** The market data fields the section reads from the record (the contract details set for data sections). */
    fun sectionMktDataFlags(cdData: ContractDetailsState): IntFlags =
            if (marketData) IntFlags(ContractDetailsState.requestedFields) else IntFlags()

    /** The portfolio columns the section shows (empty for sections without position data). */
    fun sectionPartitionFlags(cdData: ContractDetailsState): TagSet =
            if (portfolio) TagSet(*POSITION_TAGS) else TagSet()

    /** The web app parameters of a web section: the contract and the section's server code name. */
    fun restWebAppDataHolder(record: Record): WebAppParams =
            WebAppParams().setConidExStr(record.conidEx()).setContext(iServerCodeName())

    /** Side margins of the section's root view: tab sections are inset, bottom sheet sections span the sheet. */
    fun sideMargins(): MarginPair<Int?, Int?> {
        val side = if (position == SectionPosition.BOTTOM_SHEET) 0 else AndroidResources.getDimensionPixels(R.dimen.cd4_section_side_margin)
        return MarginPair(side, side)
    }

    /** Top and bottom margins: none set (null keeps the layout's own); the section list draws dividers between sections. */
    fun topBottomMargins(): MarginPair<Int?, Int?> = MarginPair(null, null)

    companion object {
        /** The portfolio columns the position sections show (ContractDetailsBasePositionFragment's portfolio tags). */
        private val POSITION_TAGS = arrayOf("c", "cs", "fp", "p", "ap", "fupl", "uplp", "rpl", "mv", "a", "cb")

        @JvmStatic
        fun byCodeName(codeName: String?): ContractDetails4SectionDescriptor? = values().firstOrNull { it.codeName == codeName }

        private fun at(position: SectionPosition): Stream<ContractDetails4SectionDescriptor> =
                values().toList().stream().filter { it.position == position }

        @JvmStatic
        fun getBottomSheetSections(): Stream<ContractDetails4SectionDescriptor> = at(SectionPosition.BOTTOM_SHEET)

        @JvmStatic
        fun getTopPanelSections(): Stream<ContractDetails4SectionDescriptor> = at(SectionPosition.TOP_PANEL)

        /**
         * The arguments of a section's fragment: the contract details launch data, the contract, the
         * section and its position, and the carousel counter and index (what ContractDetails4SectionFragLogic reads).
         */
        @JvmStatic
        fun prepareFragmentBundle(section: ContractDetails4SectionDescriptor, record: Record, cdData: ContractDetailsState,
                                  position: SectionPosition, counter: Int, carouselIndex: Int): Bundle {
            val bundle = Bundle()
            bundle.putParcelable("sab.gt.contractdetails.data", cdData.launchArgs)
            bundle.putString("sab.gt.activity.conidExchange", record.conidEx())
            bundle.putString("contract_detail4_section_name", section.codeName)
            bundle.putString("CD4_FRAGMENT_UI_POSITION", position.codeName())
            bundle.putInt("sab.gt.intent.counter", counter)
            bundle.putInt("sab.gt.activity.contractdetails4.carousel_idx", carouselIndex)
            return bundle
        }
    }
}
