package app.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.activity.base.BaseActivity;
import app.activity.exercise.OptionExerciseListFragment;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.ColumnLayout;
import control.AllowedFeatures;
import control.Control;
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import sab.gt.activity.melneno.restapiwebapp.lens.fin.SolvaLixContainerFragment;
import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensContainerFragment;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import text.CoreUtils;
import app.compat.AndroidResources;
import zalbevio.ZalbeVioType;

/**
 * The pages (tabs) of the portfolio screen. A page is shown when the session allows it (system
 * enabled) and the user has not hidden it; the user's order and visibility are stored as
 * "symbol:visible" pairs ({@link PersistentSettingsApi#getPortfolioPages()}).
 */
public enum PortfolioPages {
    POSITIONS(PortfolioPageNames.POSITIONS, R.string.PORTFOLIO, false, false),
    OPTIONS(PortfolioPageNames.OPTIONS, R.string.OPTIONS, true, true),
    ORDERS(PortfolioPageNames.ORDERS, R.string.ORDERS, true, true),
    IMPACT_LENS(PortfolioPageNames.IMPACT_LENS, R.string.IMPACT_LENS, true, true),
    FIN_LENS(PortfolioPageNames.FIN_LENS, R.string.FIN_LENS, true, true);

    private final PortfolioPageNames m_name;
    private final int m_titleRes;
    private final boolean m_positionCanBeChanged;
    private final boolean m_visibilityCanBeChanged;
    private volatile String m_count;

    PortfolioPages(PortfolioPageNames name, int titleRes, boolean positionCanBeChanged, boolean visibilityCanBeChanged) {
        m_name = name;
        m_titleRes = titleRes;
        m_positionCanBeChanged = positionCanBeChanged;
        m_visibilityCanBeChanged = visibilityCanBeChanged;
    }

    /** What a portfolio page offers in its configuration menu. */
    public abstract static class ConfigCallbacks {
        public abstract void setPortfolioType(ZalbeVioType type);

        public ColumnLayout columnLayout() {
            return getColumnLayout();
        }

        public ColumnLayout getColumnLayout() {
            return null;
        }

        /** Shows the portfolio as a snapshot; pages without snapshots reload their data instead. */
        public void enableSnapshot() {
            resubscribeData();
        }

        public void resubscribeData() {
        }
    }

    public String symbol() {
        return m_name.symbol();
    }

    public PortfolioPageNames pageName() {
        return m_name;
    }

    public String title() {
        return AndroidResources.getString(m_titleRes);
    }

    /** What accessibility services read for the tab: its title. */
    public String contentDescription() {
        return title();
    }

    public long itemId() {
        return ordinal();
    }

    public boolean positionCanBeChanged() {
        return m_positionCanBeChanged;
    }

    public boolean visibilityCanBeChanged() {
        return m_visibilityCanBeChanged;
    }

    /** The number shown on the tab (open orders), null for none. */
    public String count() {
        return m_count;
    }

    public void count(String count) {
        m_count = count;
    }

    public Fragment createFragmentInstance() {
        switch (this) {
            case OPTIONS:
                return new OptionExerciseListFragment();
            case ORDERS:
                return new PortfolioOrdersFragment();
            case IMPACT_LENS:
                return new ImpLensContainerFragment();
            case FIN_LENS:
                return new SolvaLixContainerFragment();
            default:
                return new PortfolioFragment();
        }
    }

    /** Arguments of the page's fragment: the lens containers require theirs (read with their defaults). */
    public Bundle fragmentArguments() {
        return this == IMPACT_LENS || this == FIN_LENS ? new Bundle() : null;
    }

    /** Allowed for the session. */
    public boolean systemEnabled() {
        AllowedFeatures features = Control.getInstance().getAllowedFeatures();
        switch (this) {
            case OPTIONS:
                return features != null && features.isOptionExerciseEnabled();
            case IMPACT_LENS:
                return features != null && features.isImpactDashboardEnabled();
            case FIN_LENS:
                return features != null && features.isSolvaLixWebappEnabled();
            default:
                return true;
        }
    }

    /** Not hidden by the user (pages whose visibility can't change are always shown). */
    public boolean userEnabled() {
        if (!m_visibilityCanBeChanged) {
            return true;
        }
        Boolean stored = storedVisibility().get(symbol());
        return stored == null || stored;
    }

    /**
     * A page the session allows that the user's stored tab list doesn't hold yet (it came after the
     * tabs were last arranged); with no stored tab list no page counts as new.
     */
    public boolean hasNewBadge() {
        Map<String, Boolean> stored = storedVisibility();
        return systemEnabled() && !stored.isEmpty() && !stored.containsKey(symbol());
    }

    /** The page joins the stored tab list with its visibility, so its badge is shown once. */
    public void markNewBadgeAsShown() {
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        Map<String, Boolean> stored = storedVisibility();
        if (settings != null && !stored.containsKey(symbol())) {
            stored.put(symbol(), userEnabled());
            settings.setPortfolioPages(stored.entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue())));
        }
    }

    /** The page config items of the positions page: columns and portfolio type. */
    public List<PageConfigContext> configItemsList(final BaseActivity activity, final ConfigCallbacks callbacks) {
        List<PageConfigContext> items = new ArrayList<>();
        final ColumnLayout layout = callbacks.columnLayout();
        if (layout != null) {
            items.add(new PageConfigContext(AndroidResources.getString(R.string.MANAGE_COLUMNS),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> WebAppColumnsChooserActivity.startActivityForResult(activity, layout),
                    null, "EditColumns", Integer.valueOf(R.drawable.ic_manage_columns)));
        }
        return items;
    }

    // ------------------------------------------------------------------ lookups

    public static PortfolioPages bySymbol(String symbol) {
        for (PortfolioPages page : values()) {
            if (CoreUtils.stringsEqual(page.symbol(), symbol)) {
                return page;
            }
        }
        return null;
    }

    public static PortfolioPages byPageName(PortfolioPageNames name) {
        for (PortfolioPages page : values()) {
            if (page.m_name == name) {
                return page;
            }
        }
        return null;
    }

    public static boolean pageEnabled(PortfolioPages page) {
        return page.systemEnabled() && page.userEnabled();
    }

    public static Stream<PortfolioPages> systemEnabledPages() {
        return Stream.of(values()).filter(PortfolioPages::systemEnabled);
    }

    /** All pages, in the user's order; pages the user never ordered follow in their natural order. */
    public static Stream<PortfolioPages> userOrderedPages() {
        List<PortfolioPages> ordered = new ArrayList<>();
        for (String symbol : storedVisibility().keySet()) {
            PortfolioPages page = bySymbol(symbol);
            if (page != null && !ordered.contains(page)) {
                ordered.add(page);
            }
        }
        // The positions page stays first: its place can't be changed.
        ordered.remove(POSITIONS);
        ordered.add(0, POSITIONS);
        for (PortfolioPages page : values()) {
            if (!ordered.contains(page)) {
                ordered.add(page);
            }
        }
        return ordered.stream();
    }

    public static Stream<PortfolioPages> userOrderedSystemEnabledPages() {
        return userOrderedPages().filter(PortfolioPages::pageEnabled);
    }

    /** The rows of the tab editor: each page the session allows, with its visibility. */
    public static List<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
        return userOrderedPages().filter(PortfolioPages::systemEnabled)
                .map(page -> new Pair<>(page, page.userEnabled()))
                .collect(Collectors.toList());
    }

    /** The financial-lens widget shows inside the positions page when the lens is not a tab of its own. */
    public static boolean showPortfolioWidget() {
        return FIN_LENS.systemEnabled() && !FIN_LENS.userEnabled();
    }

    private static Map<String, Boolean> storedVisibility() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            ((Stream<Pair>) settings.getPortfolioPages()).forEach(pair -> result.put((String) pair.first, (Boolean) pair.second));
        }
        return result;
    }
}
