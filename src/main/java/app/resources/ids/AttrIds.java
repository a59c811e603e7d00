package app.resources.ids;

/**
 * Holds three attribute resource identifiers as named integer constants.
 */
public abstract class AttrIds
{
    public static final int colorAttr = 2130772010;
    public static final int sizeAttr = 2130772011;
    public static final int styleAttr = 2130772012;
}
