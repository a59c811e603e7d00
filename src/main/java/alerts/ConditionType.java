package alerts;

import app.strings.UiStrings;

/**
 * Condition type with a code, label, description and a flag that marks it visible or hidden.
 */
public class ConditionType
{
    public static ConditionType TYPE_ONE  =  new ConditionType(1, UiStrings.get(UiStrings.CONDITION_TYPE_ONE),
                                                                   UiStrings.get(UiStrings.CONDITION_TYPE_ONE_DESCRIPTION), true);

    /**
     * For types two, three, four, six and seven, the description is the same string as the label.
     */
    public static ConditionType TYPE_TWO  =  new ConditionType(2, UiStrings.get(UiStrings.CONDITION_TYPE_TWO),
                                                                   UiStrings.get(UiStrings.CONDITION_TYPE_TWO), false);

    public static ConditionType TYPE_THREE  =  new ConditionType(3, UiStrings.get(UiStrings.CONDITION_TYPE_THREE),
            UiStrings.get(UiStrings.CONDITION_TYPE_THREE), true);

    public static ConditionType TYPE_FOUR  =  new ConditionType(4, UiStrings.get(UiStrings.CONDITION_TYPE_FOUR),
            UiStrings.get(UiStrings.CONDITION_TYPE_FOUR), true);

    public static ConditionType TYPE_FIVE  =  new ConditionType(5, UiStrings.get(UiStrings.CONDITION_TYPE_FIVE),
            UiStrings.get(UiStrings.CONDITION_TYPE_FIVE_DESCRIPTION), true);

    public static ConditionType TYPE_SIX  =  new ConditionType(6, UiStrings.get(UiStrings.CONDITION_TYPE_SIX),
            UiStrings.get(UiStrings.CONDITION_TYPE_SIX), false);

    public static ConditionType TYPE_SEVEN  =  new ConditionType(7, UiStrings.get(UiStrings.CONDITION_TYPE_SEVEN),
            UiStrings.get(UiStrings.CONDITION_TYPE_SEVEN), false);

    /**
     * The MTA types use fixed strings instead of UiStrings, and both are hidden. MTA_ACCOUNT's
     * description differs from its label.
     */
    public static ConditionType MTA_POSITION = new ConditionType(8, "MTA position", "MTA position",
                                                                   false);

    public static ConditionType MTA_ACCOUNT = new ConditionType(9, "MTA account", "MTA Daily PNL",
                                                                  false);

    /**
     * Search table for fromLabel and fromCode. It is not in code order: five precedes four, and
     * nine precedes eight.
     */
    public static ConditionType[] VALUES = new ConditionType[]
    {
        TYPE_ONE,
        TYPE_TWO,
        TYPE_THREE,
        TYPE_FIVE,
        TYPE_FOUR,
        TYPE_SIX,
        MTA_ACCOUNT,
        MTA_POSITION,
        TYPE_SEVEN
    };
    public final String label;
    public final int code;
    public final String description;
    public final boolean isVisible;
    /**
     * All four defaults are flagged visible.
     */
    public static ConditionType[] DEFAULT_TYPES = new ConditionType[] {
            TYPE_ONE, TYPE_FIVE, TYPE_FOUR, TYPE_THREE
    };


    /**
     * The first argument, i, becomes the code.
     */
    public ConditionType(int i, String label, String desc, boolean isVisible)
    {
        code = i;
        this.label = label;
        this.description = desc;
        this.isVisible = isVisible;
    }

    public static ConditionType[] getDefaultTypes() {
        return DEFAULT_TYPES;
    }

    /**
     * Returns the first type whose label equals the argument, or null when none does, including
     * for a null label.
     */
    public static ConditionType fromLabel(String label)
    {
        for (int i = 0; i < VALUES.length; i++)
        {
            if (VALUES[i].getLabel().equals(label))
            {
                return VALUES[i];
            }
        }
        return null;
    }


    /**
     * Returns null for a code with no entry, unlike PriceTypeOption, which falls back to NONE.
     */
    public static ConditionType fromCode(int code)
    {
        for (int i = 0; i < VALUES.length; i++)
        {
            if (VALUES[i].getCode() == code)
            {
                return VALUES[i];
            }
        }
        return null;
    }


    public String getDescription()
    {
        return description;
    }


    public String getLabel()
    {
        return label;
    }


    public int getCode()
    {
        return code;
    }


    public boolean isVisible()
    {
        return isVisible;
    }


    @Override
    public String toString()
    {
        return getLabel();
    }
}
