package app.shared.ui.table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.layouts.LayoutRegistry;

/**
 * A kind of table layout (watchlist, portfolio, orders ...). Each type builds its ColumnLayout in
 * createLayout; the types register themselves by name when created (app.layouts.LayoutRegistry).
 */
public abstract class LayoutType {

    /** How a row type lays out its content: fixed, or following the configured columns. */
    public enum LAYOUT_STYLE {
        DEFAULT_STYLE(false),
        CONFIGURABLE_COLUMNS_STYLE(true);

        private final boolean m_configColumns;

        LAYOUT_STYLE(boolean configColumns) {
            m_configColumns = configColumns;
        }

        public boolean containsConfigColumns() {
            return m_configColumns;
        }
    }

    private static final Map<String, LayoutType> TYPES = new ConcurrentHashMap<>();

    /** The type of a layout built from a plain column list, with no table of its own. */
    public static final LayoutType DEFAULT = new LayoutType("DEFAULT") {
        @Override
        public ColumnLayout createLayout(String id) {
            ColumnLayout layout = new ColumnLayout(new java.util.ArrayList());
            layout.id = id;
            return layout;
        }
    };

    private final String m_name;
    private final boolean m_impact;

    public LayoutType(String name) {
        this(name, false);
    }

    /**
     * @param impact true for the layouts of the GT/Impact screens
     */
    public LayoutType(String name, boolean impact) {
        m_name = name;
        m_impact = impact;
        TYPES.put(name, this);
    }

    public abstract ColumnLayout createLayout(String id);

    public String getName() {
        return m_name;
    }

    public boolean isImpact() {
        return m_impact;
    }

    /** The type with the given name, or null when no layout has it. */
    public static LayoutType fromName(String name) {
        if (name == null) {
            return null;
        }
        ensureRegistered();
        return TYPES.get(name);
    }

    /** The type of the given key (the table name the server uses), or DEFAULT. */
    public static LayoutType fromKey(String key) {
        LayoutType type = fromName(key);
        return type != null ? type : DEFAULT;
    }

    private static void ensureRegistered() {
        // Reading a field loads LayoutRegistry, whose layout types register themselves.
        LayoutType loaded = LayoutRegistry.WATCHLIST_LAYOUT;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
