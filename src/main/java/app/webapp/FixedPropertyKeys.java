/*
 * Exposes the group and record separators from FixUtils as string constants for property
 * subclasses.
 */
package app.webapp;

import com.connection.fix.FixUtils;

public abstract class FixedPropertyKeys extends ParsedProperties {
    public static final String FIX_PREFIX;
    public static final String FIX_SUFFIX;

    static {
        FIX_PREFIX = FixUtils.groupSeparator;
        FIX_SUFFIX = FixUtils.recordSeparator;
    }
}
