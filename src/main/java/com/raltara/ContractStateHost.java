package com.raltara;

/**
 * Answers the theme value (a color) of an attribute for the cells of an option chain row.
 */
public abstract class ContractStateHost {

    public abstract int flagFor(int attrRes);

    public int getColor(int attrRes) {
        return flagFor(attrRes);
    }
}
