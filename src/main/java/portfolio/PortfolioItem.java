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
}
