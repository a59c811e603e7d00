/*
 * Pairs each trade column with a numeric flag and a FieldTags.ActionKey. fixId exposes the key's
 * numeric id, and getByTagId goes the other way by scanning the constants in declaration order for
 * a matching id. The flag numbers are independent of ordinal: they match for EXECUTION_ID through
 * NET_AMOUNT (0 to 12), but CURRENCY, the fourteenth constant, has flag 41, and the range has gaps
 * such as 25 to 27.
 */
package trades;

import fix.tag.FieldTags;

public enum TradeField {
    EXECUTION_ID            (   0, FieldTags.EXECUTION_ID),
    SYMBOL                  (   1, FieldTags.SYMBOL),
    SIDE                    (   2, FieldTags.SIDE),
    DESCRIPTION             (   3, FieldTags.DESCRIPTION),
    TRADE_TIME              (   4, FieldTags.TRADE_TIME),
    SIZE                    (   5, FieldTags.SIZE),
    LAST                    (   6, FieldTags.LAST),
    REAL_PNL                (   7, FieldTags.REAL_PNL),
    ORDER_REF               (   8, FieldTags.ORDER_REF),
    SUBMITTER               (   9, FieldTags.SUBMITTER),
    EXCHANGE                (  10, FieldTags.EXCHANGE),
    COMMISSION              (  11, FieldTags.COMMISSION),
    NET_AMOUNT              (  12, FieldTags.NET_AMOUNT),
    CURRENCY                (  41, FieldTags.CURRENCY),
    ACCOUNT                 (  13, FieldTags.ACCOUNT),
    ACCOUNT_ALLOC_ID        (  35, FieldTags.ACCOUNT_ALLOC_ID),
    COMPANY_NAME            (  14, FieldTags.COMPANY_NAME),
    CONTRACT_DESCRIPTION_1  (  15, FieldTags.CONTRACT_DESCRIPTION_1),
    CONTRACT_DESCRIPTION_2  (  16, FieldTags.CONTRACT_DESCRIPTION_2),
    SEC_TYPE                (  17, FieldTags.SEC_TYPE),
    LISTING_EXCHANGE        (  18, FieldTags.LISTING_EXCHANGE),
    AVAILABLE_CHART_PERIODS (  19, FieldTags.AVAILABLE_CHART_PERIODS),
    EXCH_EXEC_ID            (  20, FieldTags.EXCH_EXEC_ID),
    EXCH_ORDER_ID           (  21, FieldTags.EXCH_ORDER_ID),
    ORDER_ID                (  22, FieldTags.ORDER_ID),
    CONID_EX                (  23, FieldTags.CONID_EX),
    POSITION                (  24, FieldTags.POSITION),
    FORMATTED_SIZE          (  28, FieldTags.FORMATTED_SIZE),
    INVEST_TRADE_NAME       (  29, FieldTags.INVEST_TRADE_NAME),
    FULL_ACTION_NAME        (  30, FieldTags.FULL_ACTION_NAME),
    TAX_ELIGIBLE            (  34, FieldTags.TAX_ELIGIBLE),
    EXTERNAL_POSITION_HOLDER(  39, FieldTags.EXTERNAL_POSITION_HOLDER),
    CONTRACT_CLARIFICATION_TYPE(40, FieldTags.CONTRACT_CLARIFICATION_TYPE),
    IS_RECURRING_INV        (  44, FieldTags.IS_RECURRING_INV),
    LIQ_REFERENCE_ID        (  45, FieldTags.LIQ_REFERENCE_ID),
    CLIENT_ORDER_ID         (  46, FieldTags.CLIENT_ORDER_ID),
    ALLOWED_DUPLICATE_OPPOSITE(47, FieldTags.ALLOWED_DUPLICATE_OPPOSITE),
    EXIT_STRATEGY_AVAILABILITY_TOOL(48, FieldTags.EXIT_STRATEGY_AVAILABILITY_TOOL),
    CAN_CLOSE_POSITION      (  49, FieldTags.CAN_CLOSE_POSITION),
    ORDER_DESCRIPTION_WITH_CONTRACT(50, FieldTags.ORDER_DESCRIPTION_WITH_CONTRACT),
    ORDER_DESCRIPTION_WITHOUT_CONTRACT(63, FieldTags.ORDER_DESCRIPTION_WITHOUT_CONTRACT),
    IMPACT_DESCRIPTION      (  38, FieldTags.IMPACT_DESCRIPTION),
    VAT_REPORTED_AMOUNT     (  57, FieldTags.VAT_REPORTED_AMOUNT),
    TOTAL_TO_PAY            (  58, FieldTags.TOTAL_TO_PAY),
    TRANSACTION_FEES        (  59, FieldTags.TRANSACTION_FEES),
    PENDING_FUND            (  64, FieldTags.PENDING_FUND),
    ;

    /**
     * The value passed to the constructor and returned by flag(); it is not an index into
     * values().
     */
    private final long m_flag;
    private final FieldTags.ActionKey m_description;

    TradeField(long flag, FieldTags.ActionKey description) {
        m_flag = flag;
        m_description = description;
    }

    public long flag() { return m_flag; }

    /**
     * Boxes a fresh Integer on each call, so results must be compared with equals, as getByTagId
     * does, and not with ==.
     */
    public Integer fixId() { return new Integer(m_description.id()); }

    public FieldTags.ActionKey description() { return m_description; }

    /**
     * Returns the first matching constant, or null when none matches; a null argument also yields
     * null because equals(null) is false.
     */
    public static TradeField getByTagId(Integer checkTagId) {
        for (TradeField el : values()) {
            Integer elTagId = el.fixId();
            if (elTagId.equals(checkTagId)) return el;
        }
        return null;
    }
}
