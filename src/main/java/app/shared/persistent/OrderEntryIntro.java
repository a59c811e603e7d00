package app.shared.persistent;

import sab.gt.app.R;

/**
 * Introductions of order ticket features (conditional orders, one-cancels-another): a banner in
 * the ticket until the user closes it, and a "new" badge on the feature until it is opened.
 * The state is kept in the app settings.
 */
public enum OrderEntryIntro {
    CONDITIONAL_ORDERS(R.string.ABOUT_CONDITIONAL_ORDERS, R.string.intro_conditional_orders_text),
    OCA(R.string.ABOUT_OCA, R.string.intro_oca_text);

    private final int m_titleRes;
    private final int m_textRes;

    OrderEntryIntro(int titleRes, int textRes) {
        m_titleRes = titleRes;
        m_textRes = textRes;
    }

    public int titleRes() {
        return m_titleRes;
    }

    public int textRes() {
        return m_textRes;
    }

    private String closedKey() {
        return "ORDER_ENTRY_INTRO_" + name() + "_CLOSED";
    }

    private String badgeKey() {
        return "ORDER_ENTRY_INTRO_" + name() + "_BADGE_HIDDEN";
    }

    /** The banner is shown until the user closes it. */
    public boolean canBeShown() {
        AppConfig config = AppConfig.instance;
        return config != null && !config.getBoolean(closedKey(), false);
    }

    public void close() {
        if (AppConfig.instance != null) {
            AppConfig.instance.putBoolean(closedKey(), true);
        }
    }

    /** The "new" badge is shown until the feature is opened. */
    public boolean badgeCanBeShown() {
        AppConfig config = AppConfig.instance;
        return config != null && !config.getBoolean(badgeKey(), false);
    }

    public void hideNewBadge() {
        if (AppConfig.instance != null) {
            AppConfig.instance.putBoolean(badgeKey(), true);
        }
    }

    /**
     * Users who upgrade get the introductions of the features that are new to them; new installs
     * start without them.
     */
    public static void initDefaults(boolean upgrade) {
        for (OrderEntryIntro intro : values()) {
            AppConfig.instance.putBoolean(intro.closedKey(), !upgrade);
            AppConfig.instance.putBoolean(intro.badgeKey(), !upgrade);
        }
    }
}
