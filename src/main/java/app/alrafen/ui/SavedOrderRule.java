/*
 * Holds a saved ladder order rule and converts it to and from text. A rule is one
 * semicolon-separated record of symbol, limit price, quantity, stop price, order type, trailing
 * offset, active and selected flags. The list is stored in AppConfig as records joined by '|'.
 * serialize and the string constructor read and write the fields in the same order, so the two
 * must change together.
 */
package app.alrafen.ui;

import java.util.ArrayList;

import app.contract2.SecType;
import app.shared.persistent.AppConfig;
import webapp.StringSerializable;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

public class SavedOrderRule implements StringSerializable
{
    public boolean selected;
    public boolean active;
    public String symbol;
    public double limitPrice;
    public double quantity;
    public double stopPrice;
    public String orderType;
    public double trailingOffset;


    /**
     * Needs at least eight ';' fields, for example "ABC;1.5;2.0;0.0;T;0.0;false;true". Fewer
     * fields throw ArrayIndexOutOfBoundsException, bad numbers throw NumberFormatException, and a
     * flag is true only for "true" in any case.
     */
    public SavedOrderRule(String params)
    {
        String[] parts = params.split(";");
        int n = 0;
        symbol = parts[n++];
        limitPrice = Double.parseDouble(parts[n++]);
        quantity = Double.parseDouble(parts[n++]);
        stopPrice = Double.parseDouble(parts[n++]);
        orderType = parts[n++];
        trailingOffset = Double.parseDouble(parts[n++]);
        active = Boolean.parseBoolean(parts[n++]);
        selected = Boolean.parseBoolean(parts[n]);
    }

    /**
     * Builds a selected, inactive default rule for the contract type: quantity 1, stop price 1, no
     * trailing offset and the STOP order type.
     */
    public SavedOrderRule(SecType contractType, OrderRulesResponse orderRules)
    {
        symbol = contractType.getCode();
        limitPrice = orderRules.getOrderSize();
        quantity = 1;
        stopPrice = 1;
        orderType = OrderTypeToken.STOP.getKey();
        trailingOffset = 0;
        active = false;
        selected = true;
    }

    /**
     * Returns an empty list when nothing is stored. Empty segments are skipped, and the first
     * segment containing '=' ends loading with the rules read so far, so a symbol containing '='
     * stops loading at that record.
     */
    public static ArrayList<SavedOrderRule> loadRules()
    {
        ArrayList<SavedOrderRule> result = new ArrayList<SavedOrderRule>();
        String encoded = AppConfig.instance.getAlraFenOrderParams();
        if (encoded != null)
            for (String part : encoded.split("\\|")) {
                if (hasKeyValue(part))
                    return result;
                if (part.isEmpty())
                    continue;
                result.add(new SavedOrderRule(part));
            }
        return result;
    }

    public static boolean hasKeyValue(String part)
    {
        return part.indexOf('=') != -1;
    }

    public static void saveRules(ArrayList<SavedOrderRule> rules)
    {
        StringBuilder paramsLine = new StringBuilder();
        // Each record is followed by '|', for example "a|b|"; String.split drops the trailing
        // empty entry when reading it back.
        for (int i = 0; i < rules.size(); i++)
            paramsLine.append(rules.get(i).serialize()).append("|");
        AppConfig.instance.setAlraFenOrderParams(paramsLine.toString());
    }

    @Override
    public String serialize()
    {
        StringBuilder result = new StringBuilder().
        append(symbol).append(';').
        append(String.valueOf(limitPrice)).append(';').
        append(String.valueOf(quantity)).append(';').
        append(String.valueOf(stopPrice)).append(';').
        append(orderType).append(';').
        append(String.valueOf(trailingOffset)).append(';').
        append(String.valueOf(active)).append(';').
        append(String.valueOf(selected));

        return result.toString();
    }

    public void setSelected(boolean value)
    {
        selected = value;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setActive(boolean value)
    {
        active = value;
    }

    public boolean isActive()
    {
        return active;
    }

    public double getLimitPrice()
    {
        return limitPrice;
    }

    public void setLimitPrice(double value)
    {
        limitPrice = value;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public double getTrailingOffset()
    {
        return trailingOffset;
    }

    public void setTrailingOffset(double value)
    {
        trailingOffset = value;
    }

    public double getStopPrice()
    {
        return stopPrice;
    }

    public void setStopPrice(double value)
    {
        stopPrice = value;
    }

    public String getOrderType()
    {
        return orderType;
    }

    public void setOrderType(String value)
    {
        orderType = value;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public void setQuantity(double value)
    {
        quantity = value;
    }
}
