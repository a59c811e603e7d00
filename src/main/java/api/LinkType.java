/*
 * Names each kind of link the server can be asked for by a string code, and keeps every registered
 * instance in a shared map keyed by that code. The predefined constants register themselves while
 * the class initializes, so findByCode and allTypes see them once the class is loaded. forRestType
 * reuses the type registered for a REST web-app code or creates and stores a new one. Three
 * constants are anonymous subclasses that report themselves external, and isUarApplicable asks
 * link descriptors whether requests for the type carry the "/u" marker.
 */
package api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import links.LinksDescriptor;

import webdriver.RestWebAppType;

public class LinkType {
    /**
     * Must stay declared before the constants. Static fields initialize in textual order, and each
     * constant's constructor writes into this map, which would otherwise still be null. Keys are
     * case-sensitive, so "RESEARCH" and "Research" are separate entries.
     */
    public static final Map registry = new ConcurrentHashMap();

    public static final LinkType sso = new LinkType("SSO");
    public static final LinkType aboutNew = new LinkType("about_new");
    public static final LinkType trade = new LinkType("trade");
    public static final LinkType account = new LinkType("account");
    public static final LinkType accountNew = new LinkType("ACCOUNT_NEW");
    public static final LinkType accountChinese = new LinkType("ACCOUNT_CHINESE");
    public static final LinkType transfers = new LinkType("TRANSFERS");
    public static final LinkType research = new LinkType("RESEARCH");
    public static final LinkType accountDeposit = new LinkType("account_deposit");
    public static final LinkType accountWithdraw = new LinkType("account_withdraw");
    public static final LinkType companyLogo = new LinkType("company_logo");
    public static final LinkType mobileTour = new LinkType("mobile_tour");
    public static final LinkType delayedDataInfo = new LinkType("delayed_data_info");
    public static final LinkType accountPartition = new LinkType("account_partition");
    public static final LinkType investorsMarketplace = new LinkType("investors_marketplace");
    public static final LinkType researchTitle = new LinkType("Research");
    public static final LinkType fxFlagUrl = new LinkType("fx_flag_url");
    public static final LinkType priceMgmtInfo = new LinkType("price_mgmt_info");
    public static final LinkType midPriceMore = new LinkType("mid_price_more");
    public static final LinkType gfis = new LinkType("gfis");
    public static final LinkType fxCommissionRatesUrl = new LinkType("fx_commission_rates_url");
    public static final LinkType restTelemetry = new LinkType("rest_telemetry");
    public static final LinkType restIframes = new LinkType("rest_iframes");
    public static final LinkType restApi = new LinkType("rest_api");
    public static final LinkType authRedirect = new LinkType("auth_redirect");
    public static final LinkType cqe = new LinkType("cqe");
    /**
     * The second constructor argument is ignored; this type registers like any other and differs
     * only in reporting itself external.
     */
    public static final LinkType faq = new LinkType("faq",null) {
        @Override
        public boolean isExternal () {
            return true;
        }
    };
    public static final LinkType contactUs = new LinkType("Contact Us");
    public static final LinkType ibotHelpLink = new LinkType("IBOT_HELP_LINK");
    public static final LinkType learnMoreCrypto = new LinkType("learn_more_crypto");
    public static final LinkType euCostsReportServices = new LinkType("eu_costs_report_services");
    public static final LinkType euCostReportGet = new LinkType("eu_cost_report_get");
    public static final LinkType euCostReportComboGet = new LinkType("eu_cost_report_combo_get");
    public static final LinkType euCostReportSave = new LinkType("eu_cost_report_save");
    public static final LinkType euCostReportComboSave = new LinkType("eu_cost_report_combo_save");
    public static final LinkType statementsAndTax = new LinkType("statements_and_tax");
    public static final LinkType euCostsReportIbkr = new LinkType("eu_costs_report_ibkr");
    public static final LinkType fyifaq = new LinkType("fyifaq",null) {
        @Override
        public boolean isExternal () {
            return true;
        }
    };

    public static final LinkType ibotTicket = new LinkType("ibotticket",null) {
        @Override
        public boolean isExternal () {
            return true;
        }
    };

    /**
     * Registered under the REST web-app code name, so forRestType for that app returns this same
     * instance.
     */
    public static final LinkType cesAndRating = new LinkType(RestWebAppType.CES_and_RATING2.codeName());
    public static final LinkType overnightTrading = new LinkType("overnight_trading");
    public static final LinkType eventTraderRo = new LinkType("event_trader_ro");
    /** The names Kotlin callers use for two of the types above. */
    public static final LinkType TRADE = trade;
    public static final LinkType FX_COMMISSION_RATES_URL = fxCommissionRatesUrl;
    /** The REST base url that "tws.proxy/..." paths resolve against (as ImpactRemoteApi sends them). */
    public static final LinkType BASE_URL = restApi;
    /** The white label company's logo (the login screen's icon). */
    public static final LinkType WHITE_LABEL_ICON = companyLogo;

    public final String code;
    /**
     * apiSession is discarded, and the code is registered exactly as the one-argument constructor
     * does it.
     */
    public LinkType (String code, Object apiSession) {
        this(code);
    }

    public LinkType (String code) {
        this(code, true);
    }

    /**
     * put replaces any earlier instance with the same code, so the last one constructed wins.
     */
    public LinkType (String code, boolean register) {
        this.code = code;
        if (register) {
            registry.put(code, this);
        }
    }

    public static LinkType findByCode(String code) {
        return (LinkType) registry.get(code);
    }

    public static LinkType forRestType(RestWebAppType restWebAppType) {
        // computeIfAbsent stores whatever unregistered returns. That instance skipped put in its
        // constructor, but it still ends up in the registry, and later forRestType, findByCode and
        // allTypes return it.
        return (LinkType) registry.computeIfAbsent(restWebAppType.codeName(), (Function<String, LinkType>) LinkType::unregistered);
    }

    public static LinkType unregistered(String code) {
        return new LinkType(code, false);
    }

    /**
     * Returns the map's live values view rather than a snapshot, so types added later by
     * forRestType appear in it.
     */
    public static Collection<LinkType> allTypes() {
        return registry.values();
    }

    /**
     * True as soon as any descriptor for this type is applicable; a null or empty descriptor list
     * gives false.
     */
    public boolean isUarApplicable() {
        List<LinksDescriptor> descriptors = LinksDescriptor.getByLinkType(this);
        if (descriptors != null) {
            for (LinksDescriptor descriptor : descriptors) {
                if (descriptor.isUarApplicable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getCode() {
        return code;
    }

    public boolean isExternal () {
        return false;
    }
}
