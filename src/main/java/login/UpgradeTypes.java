package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The upgrade types of the login reply ("n" optional, "f" forced, "sn" silent) and which of them
 * come with an upgrade URL.
 */
public final class UpgradeTypes {
    public static final String OPTIONAL = "n";
    public static final String FORCED = "f";
    public static final String SILENT = "sn";

    /** The types whose reply carries an upgrade URL the session keeps. */
    public static final List<String> WITH_URL = Collections.unmodifiableList(Arrays.asList(OPTIONAL, FORCED));

    private UpgradeTypes() {
    }
}
