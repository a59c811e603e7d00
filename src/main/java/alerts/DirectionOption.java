/*
 * Security-type choices for an alert condition, where NONE (no type) stands for all types.
 * fromName maps a code to the first VALUES entry whose type matches and falls back to NONE;
 * getName maps back, giving "*" for NONE.
 */
package alerts;

import app.contract2.SecType;
import app.strings.UiStrings;

public class DirectionOption
{
    public static final String ALL_LABEL = UiStrings.get(UiStrings.ALL);
    public static final DirectionOption NONE = new DirectionOption(null);

    public static final DirectionOption[] VALUES =
    {
            NONE,
            new DirectionOption( SecType.STOCK),
            new DirectionOption(SecType.OPTIONS, "Option"),
            new DirectionOption(SecType.FUTURES),
            new DirectionOption(SecType.FOREX),
            new DirectionOption(SecType.FUTURES_OPTIONS, "FutOpt"),
            new DirectionOption(SecType.CFD),
            new DirectionOption(SecType.WARRANT),
            new DirectionOption(SecType.FORWARD),
            new DirectionOption(SecType.SBL)
    };

    public static DirectionOption[] values()
    {
        return VALUES;
    }

    public static DirectionOption fromName(String name)
    {
        DirectionOption ret = NONE;
        // A null name or the "all" label returns NONE without scanning.
        if (name != null && !name.equals(ALL_LABEL))
        {
            for (int i = 0; i < VALUES.length; i++ )
            {
                SecType t = VALUES[i].type;
                // NONE is skipped through its null type; entries are tried in VALUES order and the
                // first match wins.
                if (t != null && t.matchesCode(name))
                {
                    return VALUES[i];
                }
            }
        }
        return ret;
    }

    public static boolean isRecognized(SecType t)
    {
        // True only for a known type whose code maps back to a listed option, that is, one
        // fromName does not resolve to NONE.
        return !SecType.isNullOrUnknown(t) && DirectionOption.fromName(t.getCode()) != NONE;
    }

    public String label;
    public SecType type;

    public DirectionOption(SecType t)
    {
        this(t, null);
    }

    public DirectionOption(SecType t, String l)
    {
        this.type = t;
        this.label = l;
    }

    public String getName()
    {
        return type == null ? "*" : type.getCode();
    }

    /** The code a trade condition stores as its value: the sec type code, "*" for any. */
    public String getCode()
    {
        return getName();
    }

    public static DirectionOption fromCode(String code)
    {
        return fromName(code);
    }

    public static DirectionOption[] options()
    {
        return VALUES;
    }

    @Override
    public String toString()
    {
        // NONE shows the all label; options built with a label, such as "Option" or "FutOpt", show
        // it, and the rest use the type's display name.
        return type == null
               ? ALL_LABEL
               : (label != null ? label : type.getDisplayName());
    }
}
