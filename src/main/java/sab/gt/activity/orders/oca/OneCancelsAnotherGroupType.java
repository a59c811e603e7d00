/*
 * Maps three group behaviours to code names that match the constant names, plus a cancel-on-fill
 * flag that only CancelOnFillWBlock sets. getByCodeName turns a code name back into a constant.
 */
package sab.gt.activity.orders.oca;

public enum OneCancelsAnotherGroupType {
    CancelOnFillWBlock("CancelOnFillWBlock", true),
    ReduceOnFillWBlock("ReduceOnFillWBlock", false),
    ReduceOnFillNonBlock("ReduceOnFillNonBlock", false);


    private final String m_codeName;
    private final boolean m_isCancelOnFill;

    OneCancelsAnotherGroupType(
            String codeName,
            boolean isCancelOnFill
    ) {
        m_codeName = codeName;
        m_isCancelOnFill = isCancelOnFill;
    }

    /**
     * Linear match on the code name; null or an unknown name such as "CancelOnFill" matches
     * nothing and yields CancelOnFillWBlock.
     */
    public static OneCancelsAnotherGroupType getByCodeName(String codeName) {
        for (var value : values()) {
            if (value.codeName().equals(codeName)) {
                return value;
            }
        }
        return CancelOnFillWBlock;
    }

    public String codeName() {
        return m_codeName;
    }

    public boolean isCancelOnFill() {
        return m_isCancelOnFill;
    }
}
