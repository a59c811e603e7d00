package sab.gt.impact.contractdetails3.config;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import app.activity.contractdetails.ContractDetailsState;
import app.compat.AndroidResources;
import app.contract2.SecType;
import app.shared.persistent.CdSectionWrapperId;

import control.AppType;
import control.Record;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.sections.ContractDetails3ChartDisclamerFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetails3ClarificationFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetails3PositionFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsGreeksFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsIndxMktDataFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsOptPerfDetailFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsOptionExerciseFragment;
import sab.gt.impact.contractdetails3.sections.ContractDetailsUnderlyingFragment;
import sab.gt.impact.contractdetails3.sections.MarketDataFragment;
import sab.gt.impact.contractdetails3.sections.MarketOptDataFragment;
import sab.gt.impact.contractdetails3.sections.web.ContractDetails3MonoWebappFragment;
import sab.gt.impact.contractdetails3.sections.web.ContractDetailsCalendarFragment;
import sab.gt.impact.contractdetails3.sections.web.ContractDetailsImpactWebappFragment;
import sab.gt.impact.contractdetails3.sections.web.ContractDetailsNewsWebAppFragment;
import sab.gt.impact.contractdetails3.sections.web.HotNewsWebAppFragment;

import utils.MarginPair;

/**
 * The sections of the Impact contract details screen. Each section is known by the code name of
 * its {@link CdSectionWrapperId}, is placed at one or more {@link SectionPosition}s, and resolves
 * per asset type to the fragment (and layout) that shows it; {@link #descriptors} builds the
 * {@link SectionConfig}s of one position from the active sections, in their order.
 */
public enum ContractDetails3SectionDescriptor {

    CHART_DISCLAIMER("chart_disclaimer", EnumSet.of(SectionPosition.MAIN_TOP), ContractDetails3ChartDisclamerFragment.class,
            R.layout.contract_details_3_chart_disclaimer, false, false),
    CLARIFICATION("crypto_clarification", EnumSet.of(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET),
            ContractDetails3ClarificationFragment.class, R.layout.contract_details_3_clarification, false, false),
    MKT_DATA("mkt_data", EnumSet.of(SectionPosition.MAIN), MarketDataFragment.class, 0, true, true) {
        @Override public Class fragmentClass(SecType secType) {
            if (SecType.isOptionsOrFop(secType)) {
                return MarketOptDataFragment.class;
            }
            return SecType.INDEX.equals(secType) ? ContractDetailsIndxMktDataFragment.class : MarketDataFragment.class;
        }
    },
    LEGS("legs", EnumSet.of(SectionPosition.MAIN), ContractDetailsLegsFragment.class, R.layout.contract_details_3_legs, true, true) {
        @Override public Class fragmentClass(SecType secType) {
            return SecType.isBagType(secType) ? super.fragmentClass(secType) : null;
        }
    },
    UNDERLYING("underlying", EnumSet.of(SectionPosition.MAIN), ContractDetailsUnderlyingFragment.class,
            R.layout.contract_details_3_underlying, true, true) {
        @Override public Class fragmentClass(SecType secType) {
            return SecType.isOptionsOrFop(secType) ? super.fragmentClass(secType) : null;
        }
    },
    GREEKS("greeks", EnumSet.of(SectionPosition.MAIN), ContractDetailsGreeksFragment.class, R.layout.contract_details_3_greeks, true, true) {
        @Override public Class fragmentClass(SecType secType) {
            return SecType.isOptionsOrFop(secType) ? super.fragmentClass(secType) : null;
        }
    },
    PERFORMANCE_DETAILS("performance_details", EnumSet.of(SectionPosition.MAIN), ContractDetailsOptPerfDetailFragment.class, 0, true, true) {
        @Override public Class fragmentClass(SecType secType) {
            return SecType.isOptionsOrFop(secType) ? super.fragmentClass(secType) : null;
        }
    },
    POSITION("position", EnumSet.of(SectionPosition.BOTTOM_SHEET), ContractDetails3PositionFragment.class, 0, false, true),
    ORDERS("orders", EnumSet.of(SectionPosition.BOTTOM_SHEET), ContractDetails3OrdersFragment.class, R.layout.contract_details_3_orders, false, true),
    OPTION_EXERCISE("option_exercise", EnumSet.of(SectionPosition.BOTTOM_SHEET), ContractDetailsOptionExerciseFragment.class,
            R.layout.contract_details_3_option_exercise, false, true) {
        @Override public Class fragmentClass(SecType secType) {
            return SecType.isOptions(secType) ? super.fragmentClass(secType) : null;
        }
    },
    CALENDAR("calendar", EnumSet.of(SectionPosition.MAIN), ContractDetailsCalendarFragment.class, 0, true, true),
    GT_MONOLITH("gt_monolith", EnumSet.of(SectionPosition.MAIN), ContractDetails3MonoWebappFragment.class, 0, false, true),
    HOT_NEWS(CdSectionWrapperId.withR2Prefix("lasthot"), EnumSet.of(SectionPosition.MAIN), HotNewsWebAppFragment.class, 0, true, true),
    NEWS(CdSectionWrapperId.withR2Prefix("news"), EnumSet.of(SectionPosition.MAIN), ContractDetailsNewsWebAppFragment.class, 0, true, true),
    /** Any other (web) section of the active list, e.g. those read from the sections file. */
    WEB("", EnumSet.of(SectionPosition.MAIN), ContractDetailsImpactWebappFragment.class, 0, true, true);

    /** Where on the screen a section is placed; each place has its container in the screen's layout. */
    public enum SectionPosition {
        /** The scrolling sections under the chart. */
        MAIN(R.id.sections_container),
        /** Above the chart. */
        MAIN_TOP(R.id.top_sections_container),
        /** The position bottom sheet (its holder adds these fragments itself). */
        BOTTOM_SHEET(R.id.bottom_sheet_content_container);

        private final int m_containerId;

        SectionPosition(int containerId) {
            m_containerId = containerId;
        }

        public Integer specificContainerId() {
            return m_containerId;
        }
    }

    private static final String SECTION_CONFIG_KEY = "impact.contractdetails.sectionDescriptor";

    private final String m_codeName;
    private final EnumSet<SectionPosition> m_positions;
    private final Class m_fragmentClass;
    private final int m_layoutResId;
    private final boolean m_showHeader;
    private final boolean m_needBottomSeparator;

    ContractDetails3SectionDescriptor(String codeName, EnumSet<SectionPosition> positions, Class fragmentClass,
                                      int layoutResId, boolean showHeader, boolean needBottomSeparator) {
        m_codeName = codeName;
        m_positions = positions;
        m_fragmentClass = fragmentClass;
        m_layoutResId = layoutResId;
        m_showHeader = showHeader;
        m_needBottomSeparator = needBottomSeparator;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The fragment showing this section for the asset type, or null when the section does not apply to it. */
    public Class fragmentClass(SecType secType) {
        return m_fragmentClass;
    }

    /** The content layout (0 for fragments that inflate their own). */
    public int layoutResId(SecType secType) {
        // 0: no layout of its own; the sections' "no custom layout" mark is Integer.MIN_VALUE (ContractDetailsWebappFragment)
        return m_layoutResId != 0 ? m_layoutResId : Integer.MIN_VALUE;
    }

    /** A title replacing the section option's caption; none here, the captions are used. */
    public String customTitle() {
        return null;
    }

    public String showMoreLinkTitle() {
        return AndroidResources.getString(R.string.SHOW_MORE);
    }

    public boolean showHeader() {
        return m_showHeader;
    }

    public MarginPair<Integer, Integer> sideMargins() {
        int side = AndroidResources.getDimensionPixels(R.dimen.impact_m);
        return new MarginPair<>(side, side);
    }

    public int topMargin() {
        return AndroidResources.getDimensionPixels(R.dimen.impact_s);
    }

    public boolean needBottomSeparator() {
        return m_needBottomSeparator;
    }

    public boolean isAllowedAt(SectionPosition position) {
        return m_positions.contains(position);
    }

    /** The descriptor of a section code name; sections without one of their own are web sections. */
    public static ContractDetails3SectionDescriptor resolveByCodeName(String codeName) {
        for (ContractDetails3SectionDescriptor descriptor : values()) {
            if (descriptor != WEB && descriptor.m_codeName.equals(codeName)) {
                return descriptor;
            }
        }
        return WEB;
    }

    /**
     * The configs of the sections shown at the position for the record, in the order of the active
     * sections (the registered ones while the active list is not loaded yet).
     */
    public static Stream<SectionConfig> descriptors(AppType appType, Record record, SecType secType, SectionPosition position) {
        List options = new ArrayList(CdSectionWrapperId.activeSections.isEmpty()
                ? CdSectionWrapperId.registeredSections : CdSectionWrapperId.activeSections);
        if (position == SectionPosition.MAIN && CdSectionWrapperId.findInList(options, GT_MONOLITH.m_codeName) == null) {
            options.add(new CdSectionWrapperId(GT_MONOLITH.m_codeName, Integer.MIN_VALUE, false));
        }
        return ((List<CdSectionWrapperId>) options).stream()
                .filter(option -> resolveByCodeName(option.getSectionId()).isAllowedAt(position))
                .filter(option -> resolveByCodeName(option.getSectionId()) != WEB || option.urls != null)
                .map(option -> SectionConfig.create(option, record, secType, position))
                .filter(Objects::nonNull);
    }

    /** The tag of a section's fragment: unique per position and section. */
    public static String fragmentTagName(SectionPosition position, SectionConfig config) {
        return position.name() + "_" + config.getCodeName();
    }

    /** The arguments of a section's fragment: the contract details data and the section's config. */
    public static Bundle prepareFragmentBundle(SectionConfig config, ContractDetailsState cdData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("sab.gt.contractdetails.data", cdData.getLaunchArgs());
        bundle.putString("sab.gt.activity.conidExchange", cdData.getRecord().getConidEx());
        bundle.putSerializable(SECTION_CONFIG_KEY, config);
        return bundle;
    }
}
