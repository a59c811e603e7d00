package app.resources.ids;

/**
 * Holds four style resource identifiers as named integer constants for callers to reference.
 */
public abstract class StyleIds
{
    public static final int titleStyle = 2132148685;
    public static final int subtitleStyle = 2132149253;
    public static final int captionStyle = 2132149255;
    public static final int bodyStyle = 2132149257;
}
