package portfolio;

import android.content.Context;

import app.contract2.SecType;

/**
 * A portfolio entry as the UI reads it: label, names, symbol, position and contract type.
 */
public interface PortfolioItem {
    SecType getContractType();

    String getLabel();

    String getName();

    CharSequence getDisplayLabel(Context context);

    Position getPosition();

    String getKey();

    String getDescription();

    String getSymbol();

    boolean isActive();

    default SecType getSecType() {
        return getContractType();
    }

    /** The instrument name the instrument column shows. */
    default String getDisplayName() {
        return getName();
    }

    /** The key of a cash row's label: its symbol (the currency code). */
    default String getSymbolKey() {
        return getSymbol();
    }

    /** The symbol column's main line: the row's display label, else its symbol. */
    default CharSequence getSymbolText(Context context) {
        CharSequence label = getDisplayLabel(context);
        return label != null && label.length() > 0 ? label : getSymbol();
    }

    /** A leg of a combo position: the row's position is a child position. */
    default boolean isLegRow() {
        Position position = getPosition();
        return position != null && position.isChild();
    }
}
