/*
 * Represents time-in-force values as instances that pair a wire value with a display name, plus a
 * flag marking whether the value is supported. Equality and hashing use only the value. fromString
 * and isKnown search ALL_VALUES in order, matching the value exactly or the display name ignoring
 * case, and fromString falls back to DAY or to a newly created instance.
 */
package orders;

import app.strings.UiStrings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import text.CoreUtils;

public class TimeInForce
        implements Serializable {
    /**
     * The only predefined entry marked unsupported, with a single space as both its value and its
     * display name. DEFAULT refers to this same instance.
     */
    public static final TimeInForce DAY_DEFAULT = new TimeInForce(" ", " ", false);
    public static final TimeInForce DEFAULT = DAY_DEFAULT;
    public static final TimeInForce DAY = new TimeInForce("DAY", UiStrings.get(UiStrings.TIF_DAY));
    public static final TimeInForce GTC = new TimeInForce("GTC", UiStrings.get(UiStrings.TIF_GTC));
    public static final TimeInForce GTD = new TimeInForce("GTD", UiStrings.get(UiStrings.TIF_GTD));
    public static final TimeInForce OPG = new TimeInForce("OPG", UiStrings.get(UiStrings.TIF_OPG));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    public static final TimeInForce IOC = new TimeInForce("IOC", UiStrings.get(UiStrings.TIF_IOC));
    public static final TimeInForce PAX = new TimeInForce("PAX", UiStrings.get(UiStrings.TIF_PAX));
    public static final TimeInForce DTC = new TimeInForce("DTC", UiStrings.get(UiStrings.TIF_DTC));
    public static final TimeInForce GTX = new TimeInForce("GTX", UiStrings.get(UiStrings.TIF_GTX));
    public static final TimeInForce FOK = new TimeInForce("FOK", UiStrings.get(UiStrings.TIF_FOK));
    public static final TimeInForce AUC = new TimeInForce("AUC", UiStrings.get(UiStrings.TIF_AUC));
    public static final TimeInForce OVT = new TimeInForce("OVT", UiStrings.get(UiStrings.TIF_OVT));
    public static final TimeInForce OND = new TimeInForce("OND", UiStrings.get(UiStrings.TIF_OND));
    /**
     * Its order decides which entry fromString returns first when several could match.
     */
    public static final TimeInForce[] ALL_VALUES = {DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, DAY_DEFAULT, ORTH, USE_ALGO, PAX, OVT, OND};
    public static final List KNOWN_ALIASES = Arrays.asList(new RoutingSpec(DAY.getValue(), 0), new RoutingSpec(GTC.getValue(), 1));

    public final String value;
    public final String displayName;
    public final boolean supported;

    public TimeInForce(String value, String displayName) {
        this(value, displayName, true);
    }

    public TimeInForce(String value, String displayName, boolean supported) {
        this.value = value;
        this.displayName = displayName;
        this.supported = supported;
    }

    public static TimeInForce fromString(String tif, boolean create) {
        for (int i = 0; i < ALL_VALUES.length; i++) {
            // A null tif matches nothing here, so it reaches the fallback.
            if (ALL_VALUES[i].getValue().equals(tif) || ALL_VALUES[i].getDisplayName().equalsIgnoreCase(tif)) {
                return ALL_VALUES[i];
            }
        }
        // For example, "XYZ" with create true gives a new supported instance with "XYZ" as both
        // value and display name. With create false, it gives DAY.
        return create ? new TimeInForce(tif, tif) : DAY;
    }

    /**
     * Uses the same matching as fromString but never creates or falls back.
     */
    public static boolean isKnown(String value) {
        for (int i = 0; i < ALL_VALUES.length; i++) {
            if (ALL_VALUES[i].getValue().equals(value)) {
                return true;
            }

            if (ALL_VALUES[i].getDisplayName().equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only OND and OVT count as extended, and of these only OVT counts as overnight.
     */
    public static boolean isExtended(TimeInForce tif) {
        return CoreUtils.objectsEqual(tif, OND) || CoreUtils.objectsEqual(tif, OVT);
    }

    public static boolean isOvernight(TimeInForce tif) {
        return CoreUtils.objectsEqual(tif, OVT);
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The code sent in orders (the value). */
    public String getCode() {
        return value;
    }

    public String getName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TimeInForce tif = (TimeInForce) obj;
        // Two instances with the same value are equal even if their display names or supported
        // flags differ. For example, a created "DAY" equals DAY.
        return CoreUtils.stringsEqual(getValue(), tif.getValue());
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which keeps hashing consistent with value-based equality.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        // For example, GTC prints as "GTC;supported=true".
        return this.value + ";supported=" + this.supported;
    }
}
