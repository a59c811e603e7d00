/*
 * Parses a time-in-force spec written as "TIF" or "TIF/token,token" into a TimeInForce route,
 * capability flags and allowed order types, with a priority for ordering. Sorting, through
 * compareTo or PRIORITY_ORDER, uses the priority, while equals and hashCode use only the route.
 * Static helpers treat a null spec or one on TimeInForce.DAY_DEFAULT as a placeholder, and the two
 * filters find the "o" and "a" flags in the capability list.
 */
package orders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import text.CoreUtils;
import text.StringSplitter;
import utils.Filter2;
import utils.MessageUtils;
import utils.StringVector;

public class RoutingSpec implements Comparable, Serializable {
    public final TimeInForce route;
    public final StringVector capabilities = new StringVector();
    public final List orderTypes = new ArrayList();
    /**
     * Stays -1 for specs made by createDefault; the constructors set it in every other case.
     */
    public int priority = -1;

	public RoutingSpec(String tif, int priority) {
        this(tif, priority, false);
    }

    /**
     * value must be non-null. Text before the first slash is the time in force and comma-separated
     * tokens follow it; "DAY/o,LIMIT" gives the route for "DAY", capabilities ["o"] and order
     * types [LIMIT].
     */
    public RoutingSpec(String value, int priority, boolean caseSensitive) {
		int pos = value.indexOf('/');
		route = TimeInForce.fromString(pos == -1 ? value : value.substring(0, pos), caseSensitive);
        this.priority = priority;
		// Without a slash there are no tokens, so both lists stay empty.
		StringSplitter splitter = pos == -1 ? null : new StringSplitter(value.substring(pos + 1), ",");
		while (splitter != null && splitter.hasMoreTokens()) {
			String token = splitter.nextToken();
			if (CoreUtils.stringsEqual(token, "o")) {
				capabilities.add("o");
                continue;
			}
			if (CoreUtils.stringsEqual(token, "a")) {
				capabilities.add("a");
                continue;
			}
			// Other tokens are looked up by order type key, so "LIMIT" is accepted but "LMT" is
			// not; an unknown token is logged and skipped, and parsing goes on.
			OrderTypeToken t = OrderTypeToken.fromKey(token);
			if (!OrderTypeToken.isNullOrUnspecified(t)) {
				orderTypes.add(t);
			} else {
				MessageUtils.logError("Unknown TIFs specific capability token '" + token + "' in " + value);
			}
		}
	}

    public static RoutingSpec createDefault() {
        return new RoutingSpec(TimeInForce.DAY_DEFAULT.getValue(), -1);
    }

    /**
     * Matches the override flag "o"; hasOverrideCapability searches with it.
     */
    public static final Filter2 OVERRIDE_FILTER = new Filter2() {
        @Override
        public boolean accept(Object value) {
			return CoreUtils.objectsEqual(value, "o");
		}
    };
    /**
     * Matches the auto-accept flag "a"; hasAutoCapability searches with it.
     */
    public static final Filter2 AUTO_ACCEPT_FILTER = new Filter2() {
        @Override
        public boolean accept(Object value) {
			return CoreUtils.objectsEqual(value, "a");
		}
    };
    public static final Comparator PRIORITY_ORDER = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
			return comparePriority((RoutingSpec) o1, (RoutingSpec) o2);
		}

		public int comparePriority(RoutingSpec s1, RoutingSpec s2) {
			return s1.compareByPriority(s2);
		}
    };

    /**
     * A null spec is not counted as default here, unlike in isPlaceholder.
     */
    public static boolean isDefaultTimeInForce(RoutingSpec spec) {
        return spec != null && CoreUtils.objectsEqual(spec.getRoute(), TimeInForce.DAY_DEFAULT);
    }

    /** No real time in force: no spec, or the default (blank) one a lookup falls back to. */
    public static boolean isPlaceholder(RoutingSpec spec) {
        return spec == null || isDefaultTimeInForce(spec);
    }

    /**
     * Same result as isPlaceholder, as is isUnspecified below.
     */
    public static boolean isUnresolved(RoutingSpec spec) {
        return isPlaceholder(spec);
    }

    public static boolean isUnspecified(RoutingSpec spec) {
        return isPlaceholder(spec);
    }

    public TimeInForce getTimeInForce() {
        return getRoute();
    }

    /**
     * Only the part before the slash is checked; tokens after it are not validated.
     */
    public static boolean isValidSpec(String spec) {
        if (CoreUtils.isEmpty(spec)) {
            return false;
        }
        int i = spec.indexOf('/');
        String timeInForce = i != -1 ? spec.substring(0, i) : spec;
        return TimeInForce.isKnown(timeInForce);
    }

    public StringVector getCapabilities() {
		return capabilities;
	}

    public int compareByPriority(RoutingSpec other) {
        // Lower priority sorts first, so -1 comes before 0.
        return Integer.compare(priority, other.getPriority());
    }

    @Override
    public int compareTo(Object o) {
		return compareByPriority((RoutingSpec) o);
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

        RoutingSpec that = (RoutingSpec) o;

        // Priority, capabilities and order types are ignored, so two specs with one route are
        // equal whatever their priorities.
        return CoreUtils.objectsEqual(route, that.getRoute());

    }

    @Override
    public int hashCode() {
        return route != null ? route.hashCode() : 0;
    }

    public boolean hasOverrideCapability() {
		return capabilities.findIndex(OVERRIDE_FILTER) >= 0;
	}

	public boolean hasAutoCapability() {
		return capabilities.findIndex(AUTO_ACCEPT_FILTER) >= 0;
	}

	public int getPriority() {
		return priority;
	}

	public List getOrderTypes() {
		return orderTypes;
	}

	public TimeInForce getRoute() {
		return route;
	}

    @Override
    public String toString() {
        // Each optional part appears only when its list is non-empty and ends with a comma.
        return route +
                ";" +
                (capabilities.size() > 0 ? ("capabilities=" + capabilities.toString() + ",") : "") +
                (orderTypes.size() > 0 ? ("order types=" + orderTypes.toString() + ",") : "");
    }
}
