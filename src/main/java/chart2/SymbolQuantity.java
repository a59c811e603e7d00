/*
 * A symbol and quantity pair kept in MarginPair's first and second, read by
 * createQuantitiesRequest.
 */
package chart2;

import utils.MarginPair;

public class SymbolQuantity extends MarginPair<String, Integer> {
    public SymbolQuantity(String first, Integer second) {
        super(first, second);
    }

    public String getSymbol() {
        return first;
    }

    public Integer getQuantity() {
        return second;
    }
}
