/*
 * Labeled integer codes for an alert condition's price type, with lookup by code. fromCode scans
 * VALUES and returns NONE (code -1) when no entry matches.
 */
package alerts;

import app.strings.UiStrings;

public class PriceTypeOption
{
    /**
     * NONE is the one constant outside VALUES, so options() and values() never offer it.
     */
    public static final PriceTypeOption NONE = new PriceTypeOption( new Integer(-1), UiStrings.get(UiStrings.PRICE_TYPE_NONE));
    public static final PriceTypeOption NEW = new PriceTypeOption( new Integer(0), UiStrings.get(UiStrings.PRICE_TYPE_NEW));
    public static final PriceTypeOption ACTIVE = new PriceTypeOption( new Integer(1), UiStrings.get(UiStrings.PRICE_TYPE_ACTIVE));
    public static final PriceTypeOption PENDING =  new PriceTypeOption( new Integer(2), UiStrings.get(UiStrings.PRICE_TYPE_PENDING));
    public static final PriceTypeOption FILLED = new PriceTypeOption(new Integer(3), UiStrings.get(UiStrings.PRICE_TYPE_FILLED));
    public static final PriceTypeOption CANCELLED =  new PriceTypeOption( new Integer(4), UiStrings.get(UiStrings.PRICE_TYPE_CANCELLED));
    public static final PriceTypeOption REJECTED = new PriceTypeOption(new Integer(7), UiStrings.get(UiStrings.PRICE_TYPE_REJECTED));
    public static final PriceTypeOption EXPIRED = new PriceTypeOption(new Integer(8), UiStrings.get(UiStrings.PRICE_TYPE_EXPIRED));

    /** The trigger method a new alert condition gets: code 0, the first entry of the editor's list. */
    public static final PriceTypeOption DEFAULT = NEW;

    /**
     * Listing order, not code order: ACTIVE (1) follows CANCELLED (4), and options() shows entries
     * in this order.
     */
    public static final PriceTypeOption[] VALUES =
    {
            NEW,
            PENDING,
            FILLED,
            CANCELLED,
            ACTIVE,
            REJECTED,
            EXPIRED
    };

    public final String label;
    public final Integer code;

    public PriceTypeOption(Integer code, String label)
    {
        this.code = code;
        this.label = label;
    }

    /** The editor's spinner entries. */
    public static PriceTypeOption[] options()
    {
        return VALUES;
    }

    public static PriceTypeOption[] values()
    {
        return VALUES;
    }

    /**
     * Example: fromCode(7) gives REJECTED, while 5, 6, -1 or null give NONE, since no listed entry
     * has those codes.
     */
    public static PriceTypeOption fromCode(Integer code)
    {
        for (int i = 0; i < VALUES.length; i++)
        {
            // Integer.equals compares by value, so a separately boxed code still matches; a null
            // argument never matches.
            if ( VALUES[i].getCode().equals(code))
                return VALUES[i];
        }
        return NONE;
    }

    public String getLabel()
    {
        return label;
    }

    public Integer getCode()
    {
        return code;
    }

    /** The name Kotlin callers use for {@link #getCode()}. */
    public Integer code()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return getLabel();
    }
}
