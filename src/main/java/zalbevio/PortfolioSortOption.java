package zalbevio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rules.KeyValue;
import app.strings.UiStrings;
import control.Control;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * This class exists to provide a distributed mean to extend sortings server side
 * it allows several parts to create a new sorting.
 */
public class PortfolioSortOption extends KeyValue {

    /**
     * This registry will save only unique instances
     */
    public static final List registry = new CopyOnWriteArrayList();
    /**
     * default sorting - replaced by instrumentSort when the cache manager asks for instrument sorting
     */
    public static final PortfolioSortOption symbolSort = new PortfolioSortOption("S", UiStrings.get(UiStrings.SYMBOL_LABEL));
    /**
     * asset sorting - replaced by assetClassSort when the cache manager asks for instrument sorting
     */
    public static final PortfolioSortOption assetSort = new PortfolioSortOption( "A", UiStrings.get(UiStrings.ASSET_LABEL));
    /**
     * pnl sorting - replaced by unrealizedPlSort when the cache manager asks for instrument sorting
     */
    public static final PortfolioSortOption pnlSort = new PortfolioSortOption("P", UiStrings.get(UiStrings.PNL_LABEL));
    public static final PortfolioSortOption instrumentSort = new PortfolioSortOption( "INSTRUMENT", UiStrings.get(UiStrings.SYMBOL_LABEL));
    public static final PortfolioSortOption assetClassSort = new PortfolioSortOption("ASSET_CLASS", UiStrings.get(UiStrings.ASSET_LABEL));
    public static final PortfolioSortOption unrealizedPlSort = new PortfolioSortOption("UNREALIZED_PL", UiStrings.get(UiStrings.PNL_LABEL));
    public static final PortfolioSortOption daysToLtdSort = new PortfolioSortOption("DAYS_TO_LTD", UiStrings.get(UiStrings.DAYS_TO_LTD_LABEL));

    /**
     * Each new option registers itself, and the registry compares by key; a duplicate key is not
     * added.
     */
    public PortfolioSortOption(String key, String value) {
        super(key, value);
        synchronized (registry) {
            if (!registry.contains(this)) {
                registry.add(this);
            }
        }
    }

    /**
     * This will either find an existing sort or create a new one
     *
     * @param key   the id
     * @param value the display name of the sort
     * @return an existing or immediately add a new option
     */
    public static PortfolioSortOption getOrCreate(String key, String value) {
        // Returns the option already registered under this key, even if its display name differs
        // from the given value.
        synchronized (registry) {
            PortfolioSortOption out = findByName(key);
            if (out == null) {
                out = new PortfolioSortOption(key, value);
                MessageUtils.logWithFlag(String.format("WebAppColumns-ZalbeVioSorting created new server sorting =\"%s\", displayName=\"%s\"", out.getKey(), out.getValue()), true);
            }
            return out;
        }
    }

    /**
     * @param type a key of certain sorting
     * @return the option that matches the key - or the default value
     */
    public static PortfolioSortOption fromKey(final String type) {
        if (type == null) {
            return getDefault();
        }
        final PortfolioSortOption out = findByName(type);
        return out == null ? getDefault() : out;
    }

    /**
     * @return the default sorting - depends on whether the cache manager asks for instrument sorting
     */
    public static PortfolioSortOption getDefault() {
        // A null setting counts as false.
        final boolean symbolMeansInstrument = MessageUtils.boolOrDefault(Control.getInstance().getCacheManager().useInstrumentSorting(), false);
        return symbolMeansInstrument ? instrumentSort : symbolSort;
    }

    /**
     * Maps the three short sorts to their instrument variants only when instrument sorting is
     * enabled; any other option is returned unchanged.
     */
    public static PortfolioSortOption toVariant(final PortfolioSortOption original) {
        if (!MessageUtils.boolOrDefault(Control.getInstance().getCacheManager().useInstrumentSorting(), false)) {
            return original;
        }
        PortfolioSortOption out = original;
        if (symbolSort.equals(original)) {
            out = instrumentSort;
        } else if (assetSort.equals(original)) {
            out = assetClassSort;
        } else if (pnlSort.equals(original)) {
            out = unrealizedPlSort;
        }
        return out;

    }

    /**
     * @param key a key to find globally
     * @return the option that matches the key - could be null
     */
    public static PortfolioSortOption findByName(String key) {
        for (PortfolioSortOption option : (List<PortfolioSortOption>) registry) {
            // Throws if an option with a null key is registered.
            if (option.getKey().equals(key)) {
                return option;
            }
        }
        return null;
    }

    /**
     * @param type the type to fetch name or null if default is OK
     * @return the name of the type
     */
    public static String nameOf(final PortfolioSortOption type) {
        return (type == null ? getDefault() : type).getKey();
    }

    /**
     * Options are equal by key only; the display name is not compared, and hashCode is not
     * overridden here.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final PortfolioSortOption other = (PortfolioSortOption) obj;
        if (!CoreUtils.stringsEqual(getKey(), other.getKey())) {
            return false;
        }
        return true;
    }


}
