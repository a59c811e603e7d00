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
     * The condition kinds by meaning (codes as in the condition messages): price of a contract (1),
     * time (3), margin (4), trade / execution (5), volume (6), percent change (7).
     */
    public static final ConditionType PRICE = TYPE_ONE;
    public static final ConditionType CONTRACT = TYPE_ONE;
    public static final ConditionType TIME = TYPE_THREE;
    public static final ConditionType MARGIN = TYPE_FOUR;
    public static final ConditionType TRADE = TYPE_FIVE;
    public static final ConditionType VOLUME = TYPE_SIX;
    public static final ConditionType PERCENT = TYPE_SEVEN;
    /** Shown for a condition of an unknown type. */
    public static final ConditionType DEFAULT = TYPE_ONE;

    /**
     * The MTA strategy conditions (app.mta.ConditionsPanel): the price leaving the small range (<= lower /
     * >= upper), the percent change, the daily P&L value (MTA account), and the position's own custom ones.
     */
    public static final ConditionType CONDITION_TYPE_RANGE = PRICE;
    public static final ConditionType CONDITION_TYPE_PERCENT = PERCENT;
    public static final ConditionType CONDITION_TYPE_VALUE = MTA_ACCOUNT;
    public static final ConditionType CONDITION_TYPE_CUSTOM = MTA_POSITION;

    /**
     * The groups of the MTA defaults string (app.mta2.StrategySettings, keyed by condition code) read by
     * condition kind: the contract list (CONID_EX / DESCR) under the contract condition, the loss
     * percent slider's default value under the percent change, the trade-push state under trade.
     */
    public static final ConditionType MTA_DESCRIPTION = CONTRACT;
    public static final ConditionType MTA_DEFAULT_VALUE = PERCENT;
    public static final ConditionType MTA_STATE = TRADE;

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

    /** The condition editor's caption: the type's label. */
    public String getCaption() {
        return getLabel();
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


    public static ConditionType fromId(int code) {
        return fromCode(code);
    }

    public static ConditionType fromValue(int code) {
        return fromCode(code);
    }

    /** The type shown under this text (its label, as choice lists show it). */
    public static ConditionType fromString(String label) {
        return fromLabel(label);
    }

    public static ConditionType[] getAll() {
        return VALUES;
    }

    /** The types the user can pick for a new condition: the visible ones. */
    public static ConditionType[] valuesForPicker() {
        java.util.List<ConditionType> visible = new java.util.ArrayList<ConditionType>();
        for (ConditionType type : VALUES) {
            if (type.isVisible()) {
                visible.add(type);
            }
        }
        return visible.toArray(new ConditionType[0]);
    }

    /** The condition editor handles price, percent change, trade and time conditions. */
    public boolean supportsEditing() {
        return this == PRICE || this == PERCENT || this == TRADE || this == TIME;
    }

    public int getId() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public String getDisplayName() {
        return label;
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
