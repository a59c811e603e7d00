package messages;

/**
 * Message types of requests that have no message letter of their own in the protocol: one
 * private range, "X" followed by a letter. The replies come back under the request id, so the
 * Dispatcher routes them like any other request's reply.
 */
public final class PrivateMessageTypes {

    /** Risk messages of an order ticket (contract + account): RISK_PRIMARY_MESSAGE / RISK_SECONDARY_MESSAGE. */
    public static final String RISK_MESSAGES = "XR";

    /** Named configurations (NAME per item); the reply repeats NAME / STATUS / DATA per item. */
    public static final String CONFIGS = "XC";

    /** Calendar (future) spreads of a contract (CONID_EX); the reply's DATA is the spreads JSON tree. */
    public static final String FUTURE_SPREADS = "XS";

    /**
     * The user's default trading account: SUB_TYPE "G" asks for it, "S" sets it (ALLOCATION_ID, none
     * to clear); the reply carries ALLOCATION_ID and CONFIRMATION_REQUIRED.
     */
    public static final String DEFAULT_ACCOUNT = "XD";

    /** The industries of the industry search (no fields); the reply's JSON_FIELD holds them. */
    public static final String INDUSTRIES = "XI";

    /** The companies whose holdings can be swapped (no fields); the reply's JSON_FIELD holds them. */
    public static final String SWAP_COMPANIES = "XH";

    /**
     * The bond filter groups of an issuer (ISSUER); the reply's JSON_FIELD holds "groups" (id, label, values: the
     * BondFilter.Group.parse spec) and "nonTradable" (non-tradable bonds can be shown).
     */
    public static final String BOND_FILTERS = "XB";

    /**
     * The private-label contacts of the nav menu (no fields); the reply's JSON_FIELD holds "links" and "phones",
     * arrays of {key, text, url}.
     */
    public static final String PRIVATE_LABEL_CONTACTS = "XP";

    private PrivateMessageTypes() {
    }
}
