package uar;

import text.CoreUtils;

import java.util.Set;

import api.UniqueSets;

import utils.UrlParams;

/**
 * User access rights; each key defaults to the enum name, and W_9 is the only one with an explicit
 * key.
 */
public enum UserAccessRight {

    TRADE_CONFIRMATIONS,
    FINANCIAL_HISTORY,
    FINANCIAL_OUTBOUND,
    FINANCIAL_INBOUND,
    POSITION_TRANSFERS,
    ACTIVITY_STATEMENTS,
    TAX_FORMS,
    PORTFOLIOANALYST,

    DATA_PERM,
    TRADE_PERM,

	// Account Management permissionKeys
	CLOSURE,
	TRADING_RESTRICTIONS,
	ADVISOR_QUALIFICATIONS,
	PRINT_ACCOUNT_DETAILS, 
	ACCOUNT_ALIASES,
	BASE_CURRENCY,
	PRICING_STRUCTURE,
	AUDIT_TRAIL,
	SOFT_DOLLARS,
	COMPLIANCE_OFFICER,
	ACCOUNT_DETAILS,
	/**
	 * The key is "W-9", so getByKey("W_9") returns null.
	 */
	W_9("W-9"),
	FINANCIAL_INFO,
	TAX_BASIS_DECLARATION,
	MESSAGE_CENTER,
	
	TWS,
    ;

    /**
     * The key of this user access right - the enum name unless a key was given explicitly
     */
    private final String m_key;

    /**
     * Creates one instance of this class, using the given key.
     *
     * @param key the key of this user access right
     */
    UserAccessRight(String key) {
        m_key = key;
    }

    /**
     * Creates one instance of this class, using the enum name as the key.
     */
    UserAccessRight() {
        // Enum names are fixed at compile time, so this key never changes.
        m_key = name();;
    }

    /**
     * Returns the key of this user access right.
     *
     * @return the key to use for this user access right
     */
    public String key() {
        return m_key;
    }
    
    /**
     * Returns item matching the key
     * @return the matching user access right, or null if none matches
     */
    public static UserAccessRight getByKey(final String key) {
        // Linear scan over all values; a null key matches nothing unless stringsEqual treats two
        // nulls as equal.
        for (UserAccessRight right : values()) {
            if (CoreUtils.stringsEqual(key, right.key())) {
                return right;
            }
        }
        return null;
    }


	/**
	 * The account management subset; keep it in step with the constants declared above.
	 */
	public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS =
			UniqueSets.of(
					CLOSURE,
					TRADING_RESTRICTIONS,
					ADVISOR_QUALIFICATIONS,
					PRINT_ACCOUNT_DETAILS,
					ACCOUNT_ALIASES,
					BASE_CURRENCY,
					PRICING_STRUCTURE,
					AUDIT_TRAIL,
					SOFT_DOLLARS,
					COMPLIANCE_OFFICER,
					ACCOUNT_DETAILS,
					W_9,
					FINANCIAL_INFO,
					TAX_BASIS_DECLARATION,
					MESSAGE_CENTER
			);

	/**
	 * will append a 'rightCode' parameter with the key of every permission to urlParams
	 */
	public static String addUARCodesAsParamsToURL(String urlParams) {

		final StringBuilder resultSb = new StringBuilder(urlParams);

		// Appends one rightCode parameter for every constant, not only the account management
		// ones.
		for (UserAccessRight right: UserAccessRight.values()) {
			UrlParams.append(resultSb, "rightCode", right.key());
		}

		return resultSb.toString();
	}
}
