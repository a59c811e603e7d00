package zalbevio;

import text.CoreUtils;

/**
 * The portfolio message types: code() is the message type letter of the portfolio requests
 * (PortfolioMessage) and of their replies, which the dispatcher routes by it
 * (Dispatcher.handleZalbeVioMessage: totals-only and option-exercise replies to their own
 * processors, the others to the portfolio processor).
 */
public enum ZalbeVioType {
    /** The positions of an account. */
    COMMON("PF"),
    /** The positions of an account with currency balances as positions. */
    COMMON_FOREX("PX"),
    /** The account totals only. */
    TOTALS_ONLY("PT"),
    /** The options that can be exercised. */
    OPTION_EXERCISE("PE");

    private final String code;

    ZalbeVioType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** A position list of an account (not totals or exercise). */
    public boolean isRegularPortfolio() {
        return this == COMMON || this == COMMON_FOREX;
    }

    /**
     * The reply handler of this type, registered with the dispatcher: totals and option exercise
     * get the adapter kinds the dispatcher files under their processors; a partitioned portfolio
     * gets the filter adapter.
     */
    public PortfolioCallbackAdapter createCommand(ZalbeVio.Mode mode, PortfolioCallback callback) {
        switch (this) {
            case TOTALS_ONLY:
                return new PortfolioCallbackAdapter.PortfolioOpenAdapter(callback);
            case OPTION_EXERCISE:
                return new PortfolioCallbackAdapter.PortfolioBasicAdapter(callback);
            default:
                return mode == ZalbeVio.Mode.PARTITIONED
                        ? new PortfolioCallbackAdapter.PortfolioFilterAdapter(callback)
                        : new PortfolioCallbackAdapter(callback);
        }
    }

    public static ZalbeVioType fromCode(String messageType) {
        for (ZalbeVioType type : values()) {
            if (CoreUtils.stringsEqual(type.code, messageType)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isZalbeVioType(String messageType) {
        return fromCode(messageType) != null;
    }

    public static boolean isPortfolioTotalsOnlyType(String messageType) {
        return TOTALS_ONLY.code.equals(messageType);
    }

    public static boolean isOptionExerciseType(String messageType) {
        return OPTION_EXERCISE.code.equals(messageType);
    }
}
