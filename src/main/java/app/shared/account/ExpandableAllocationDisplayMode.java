package app.shared.account;

/**
 * What the expandable account/allocation chooser lists under an account.
 */
public enum ExpandableAllocationDisplayMode {
    /** The main account chooser: accounts and groups only. */
    PRIMARY_CHOOSER(false, false, false),
    /** The main chooser of an order ticket, where an order can also go to a model. */
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT(false, true, false),
    /** The second-level chooser, listing an account's sub-accounts. */
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS(true, false, true);

    private final boolean m_subAccounts;
    private final boolean m_subModels;
    private final boolean m_secondary;

    ExpandableAllocationDisplayMode(boolean subAccounts, boolean subModels, boolean secondary) {
        m_subAccounts = subAccounts;
        m_subModels = subModels;
        m_secondary = secondary;
    }

    public boolean displaySubAccounts() {
        return m_subAccounts;
    }

    public boolean displaySubModels() {
        return m_subModels;
    }

    public boolean isSecondaryChooser() {
        return m_secondary;
    }

    /** The mode saved under its name; PRIMARY_CHOOSER when none was saved. */
    public static ExpandableAllocationDisplayMode modeByName(String name) {
        if (name != null) {
            for (ExpandableAllocationDisplayMode mode : values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return PRIMARY_CHOOSER;
    }
}
