/*
 * Maps two configuration names to constants. get returns the constant whose stored name matches,
 * or null when none does. getName returns that stored name, while toString shows the constant's
 * name.
 */
package app.shared.activity.base;

import text.CoreUtils;

public enum WatchlistSource {
    PAPER_CONFIG("local_paper"), LIVE_CONFIG("local_prod");

    private final String m_name;

    WatchlistSource(String name) {
        m_name = name;
    }

    public static WatchlistSource get(String name) {
        for (WatchlistSource value : values()) {
            if (CoreUtils.stringsEqual(name, value.m_name)) return value;
        }

        return null;
    }

    @Override
    public String toString() {
        return "WatchlistSource:" + name();
    }

    public String getName() {
        return m_name;
    }
}
