package app.shared.activity.orders;

import java.util.List;

import app.compat.AndroidResources;
import orders.AlgoConfig;
import res.StringIds;

/**
 * Data holder of the full order ticket: the entry fields of BaseOrderEntryDataHolder plus the
 * helpers its fields share.
 */
public abstract class OrderEntryDataHolder extends BaseOrderEntryDataHolder {

    public static final String QUANTITY_FORMAT = AndroidResources.getString(StringIds.quantity_format);

    public OrderEntryDataHolder(OrderEntryCallbacks2 callbacks) {
        super(callbacks);
    }

    /**
     * The algo preset with the given name, or null when none of the presets has it.
     */
    public static AlgoConfig.Algo findPresetByName(List presets, String name) {
        if (presets == null || name == null) {
            return null;
        }
        for (Object preset : presets) {
            AlgoConfig.Algo algo = (AlgoConfig.Algo) preset;
            if (name.equals(algo.getAlgoName())) {
                return algo;
            }
        }
        return null;
    }

    /** The other side of an order: sell for buy and buy for sell. */
    public static char oppositeSide(char side) {
        return side == 'B' ? 'S' : 'B';
    }
}
