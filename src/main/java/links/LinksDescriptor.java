/*
 * Ties each link descriptor to a LinkType group, a link id string and an optional UserAccessRight.
 * At class load it indexes all constants into two static maps, one keyed by link id and one by
 * LinkType. getByLinkKey and getByLinkType only read those maps, and isUarApplicable tells whether
 * a descriptor carries a right to check.
 */
package links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.LinkType;

import uar.UserAccessRight;

public enum LinksDescriptor {
    TRADE_REPORTS(LinkType.transfers, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TRANSACTION_HISTORY(LinkType.transfers, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    BILL_PAY(LinkType.transfers, "BILL_PAY", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_FUNDS_DEPOSIT(LinkType.transfers, "TransferFunds_DEPOSIT", UserAccessRight.FINANCIAL_INBOUND),
    TRANSFER_FUNDS_WITHDRAWAL(LinkType.transfers, "TransferFunds_WITHDRAWAL", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_POSITIONS(LinkType.transfers, "POSITION_MGMT", UserAccessRight.POSITION_TRANSFERS),
    CRYPTO_TRANSFERS(LinkType.transfers, "TransferFunds_CRYPTO", UserAccessRight.POSITION_TRANSFERS),

    ACTIVITY_STATEMENTS(LinkType.account, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TAX_FORMS(LinkType.account, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),
    PORTFOLIO_ANALYST(LinkType.account, "RM_PORTFOLIO_ANALYST_PDF_REPORTS", UserAccessRight.PORTFOLIOANALYST),
    MESSAGE_CENTER(LinkType.account, "CS_WEB_TICKET", UserAccessRight.MESSAGE_CENTER),
    MARKET_DATA_PERMISSIONS(LinkType.account, "TA_MARKET_DATA", UserAccessRight.DATA_PERM),
    TRADING_PERMISSIONS(LinkType.account, "TA_TRADE_PERM_BETA", UserAccessRight.TRADE_PERM),
    CLOSE_ACCOUNT(LinkType.account, "CLOSE_ACCOUNT", UserAccessRight.CLOSURE),
    IPO_SUBSCRIPTION(LinkType.account, "IpoSubscription", UserAccessRight.TWS),

    /**
     * Built with the two-argument constructor, so uar() is null and isUarApplicable() returns
     * false. The same holds for GETTING_STARTED_FAQ and INTRO_VIDEO.
     */
    STATEMENTS_AND_TAX(LinkType.statementsAndTax, "STATEMENTS_AND_TAX"),
    /**
     * Shares its link id with TRANSACTION_HISTORY. The static block walks values() in declaration
     * order, so this later constant replaces the earlier one in the by-id map, and
     * getByLinkKey("VIEW_TRANS_HISTORY") returns TRANSACTION_HISTORY_NEW. The three *_NEW
     * constants below replace their older twins in the same way.
     */
    TRANSACTION_HISTORY_NEW(LinkType.statementsAndTax, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    ACTIVITY_STATEMENTS_NEW(LinkType.statementsAndTax, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TRADE_REPORTS_NEW(LinkType.statementsAndTax, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TAX_FORMS_NEW(LinkType.statementsAndTax, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),

    GETTING_STARTED_FAQ(LinkType.aboutNew, "Getting Started FAQ"),
    INTRO_VIDEO(LinkType.aboutNew, "Android Intro Video"),

    /**
     * The link id is the LinkType's own code, so the two constants below are found by getByLinkKey
     * under that code.
     */
    FUND_DEPOSIT( LinkType.accountDeposit, LinkType.accountDeposit.getCode(), UserAccessRight.FINANCIAL_INBOUND),
    FUND_WITHDRAW( LinkType.accountWithdraw, LinkType.accountWithdraw.getCode(), UserAccessRight.FINANCIAL_OUTBOUND);

    private static final Map<String, LinksDescriptor> s_mapByLinkKey;
    private static final Map<LinkType, List<LinksDescriptor>> s_mapByLinkType;

    static {
        // The maps are filled here rather than in the constructor, because an enum constructor
        // cannot read non-constant static fields of its own enum. By the time this block runs,
        // every constant already exists.
        s_mapByLinkKey = new HashMap<>();
        s_mapByLinkType = new HashMap<>();
        for (LinksDescriptor desc : values()) {
            s_mapByLinkKey.put(desc.m_linkId, desc);
            // computeIfAbsent creates one list per LinkType the first time that type appears.
            // Appending in values() order keeps each list in declaration order; for example, the
            // statementsAndTax list starts with STATEMENTS_AND_TAX.
            s_mapByLinkType.computeIfAbsent(desc.m_linkType, k -> new ArrayList<>()).add(desc);
        }
    }

    private final String m_linkId;
    private final LinkType m_linkType;
    private final UserAccessRight m_uarKey;

    LinksDescriptor(LinkType linkType, String linkRef) {
        this(linkType, linkRef, null);
    }

    LinksDescriptor(LinkType linkType, String linkRef, UserAccessRight uar) {
        m_linkType = linkType;
        m_linkId = linkRef;
        m_uarKey = uar;
    }

    /**
     * Returns null for an id that no constant carries.
     */
    public static LinksDescriptor getByLinkKey(String linkId) {
        return s_mapByLinkKey.get(linkId);
    }

    /**
     * Returns null, not an empty list, for a LinkType that has no constants. It hands out the
     * map's own list, so a caller that edits it changes what later calls return.
     */
    public static List<LinksDescriptor> getByLinkType(LinkType linkType) {
        return s_mapByLinkType.get(linkType);
    }

    public boolean isUarApplicable() {
        return m_uarKey != null;
    }

    public String linkId() {
        return m_linkId;
    }

    public LinkType linkType() {
        return m_linkType;
    }

    public UserAccessRight uar() {
        return m_uarKey;
    }
}
