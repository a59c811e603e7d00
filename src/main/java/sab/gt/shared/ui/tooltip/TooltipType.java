package sab.gt.shared.ui.tooltip;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

/**
 * The one-time tooltips of the app. Which of them the user has seen is kept in the user's storage
 * (PersistentSettingsApi.getShownTooltips: names separated by commas). DUMMY (debug screens) is
 * never recorded.
 */
public enum TooltipType {
    ACCOUNT_MENU_INTRODUCTION,
    CHART_TRADER,
    WATCHLIST_LIBRARY,
    TAPPABLE_COLUMN_INTRO,
    TAPPABLE_COLUMN_INFO,
    MARKETS_PAGE,
    LOGIN_PAPER_LIVE,
    PRESET_ERROR_HELP,
    PNL_INFO,
    PNL_UNAVAILABLE_INFO,
    PNL_UNAVAILABLE_INCOMPLETE_INFO,
    INCOMPLETE_TRADES_INFO,
    MFUND_EXCHANGE_AD,
    HOT_NEWS,
    DUMMY;

    private static final String DELIMITER = ",";

    private static Set<String> shownNames(PersistentSettingsApi storage) {
        Set<String> names = new LinkedHashSet<>();
        String stored = storage != null ? storage.getShownTooltips() : null;
        if (stored != null && !stored.isEmpty()) {
            names.addAll(Arrays.asList(stored.split(DELIMITER)));
        }
        return names;
    }

    /** True once the user has seen this tooltip (as stored for the current user). */
    public boolean isShown() {
        return this != DUMMY && shownNames(UserPersistentStorage.getInstance()).contains(name());
    }

    public boolean shouldBeShown() {
        return !isShown();
    }

    public void saveAsShown() {
        saveAsShown(this);
    }

    public static void saveAsShown(TooltipType type) {
        saveAsShown(type, UserPersistentStorage.getInstance());
    }

    /** Records the tooltip as seen in the given storage. */
    public static void saveAsShown(TooltipType type, PersistentSettingsApi storage) {
        if (type == null || type == DUMMY || storage == null) {
            return;
        }
        Set<String> names = shownNames(storage);
        if (names.add(type.name())) {
            storage.setShownTooltips(String.join(DELIMITER, names));
        }
    }
}
