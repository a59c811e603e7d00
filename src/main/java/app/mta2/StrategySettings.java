/*
 * Turns one MTA defaults string into five typed settings groups. parseDefaults splits the string
 * on "|" into entries keyed by the integer condition code before the first colon. Each group's
 * constructor picks its own entry by ConditionType and splits it on "," into KEY=VALUE tokens. It
 * then runs the load chain, which fills fields base class first: the enabled flag, then
 * min/max/step, then the default sub-range or default value. A missing or unparseable number falls
 * back to the subclass's default.
 */
package app.mta2;

import alerts.ConditionType;

import java.util.Hashtable;

import text.CoreUtils;
import text.StringSplitter;
import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;
import utils.StringVector;

public class StrategySettings {

    public final SmallRangeSettings smallRange;

    public final DefValSettings defValRange;

    public final LargeRangeSettings largeRange;

    public final DescriptionSettings descr;
    
    public final StateSettings state;

    public StrategySettings(String defaults) {
        Hashtable tokens = parseDefaults(defaults);

        smallRange = new SmallRangeSettings(tokens);
        defValRange = new DefValSettings(tokens);
        largeRange = new LargeRangeSettings(tokens);
        descr = new DescriptionSettings(tokens);
        state = new StateSettings(tokens);
    }

    /**
     * Example: "5:MIN=1,MAX=9|7:STATE=1" yields {5 -> "MIN=1,MAX=9", 7 -> "STATE=1"}. Only the
     * first colon splits, so a value may contain colons, and a repeated code keeps its last entry.
     * An entry with no colon is logged and skipped, and a non-numeric code throws
     * NumberFormatException. Empty input gives an empty table.
     */
    public static Hashtable parseDefaults(String defaults) {
        Hashtable tokens = new Hashtable();
        if (CoreUtils.isNotEmpty(defaults)) {
            StringSplitter splitter = new StringSplitter(defaults, "|");
            while (splitter.hasMoreTokens()) {
                String item = splitter.nextToken();
                int index = item.indexOf(':');
                if (index != -1) {
                    Integer key = new Integer(item.substring(0, index));
                    tokens.put(key, item.substring(index + 1));
                } else {
                    MessageUtils.logError("invalid mta default: '" + item + "' - condition type expected");
                }
            }
        } else {
            MessageUtils.logError("empty MTA defaults");
        }
        return tokens;
    }

    public LargeRangeSettings getLargeRange() {
        return largeRange;
    }

    public DefValSettings getDefValRange() {
        return defValRange;
    }

    public DescriptionSettings getDescr() {
        return descr;
    }

    public SmallRangeSettings getSmallRange() {
        return smallRange;
    }

    public StateSettings getState() {
        return state;
    }

    /**
     * Uses the same fallbacks as the small range and also collects the repeatable CONID_EX and
     * DESCR tokens.
     */
    public static class DescriptionSettings extends BoundedRangeSettings {

        /**
         * These two lists have no initializers because putEntry fills them during the superclass
         * constructor. An initializer would run afterwards and wipe them. Each stays null when its
         * key never appears.
         */
        public ObjectVector descriptions;

        public ObjectVector conIds;

        public DescriptionSettings(Hashtable tokens) {
            super(tokens, ConditionType.MTA_DESCRIPTION);
        }

        @Override
        public void putEntry(Hashtable hashTable, String key, String value) {
            if ("CONID_EX".equals(key)) {
                if (conIds == null) {
                    conIds = new ObjectVector();
                }
                conIds.add(value);
            } else if ("DESCR".equals(key)) {
                if (descriptions == null) {
                    descriptions = new ObjectVector();
                }
                descriptions.add(value);
            } else {
                hashTable.put(key, value);
            }
        }

        @Override
        public float defaultMax() {
            return 5;
        }

        @Override
        public float defaultStep() {
            return 0.5f;
        }

        @Override
        public float defaultMin() {
            return -5;
        }

        @Override
        public int getIntMin() {
            return -2;
        }

        @Override
        public int getIntMax() {
            return 2;
        }

        public ObjectVector getConIds() {
            return conIds;
        }

        public ObjectVector getDescriptions() {
            return descriptions;
        }
    }

    /**
     * Position condition: range fallbacks -5..5 with step 0.5, and default sub-range fallback
     * -2..2.
     */
    public static class SmallRangeSettings extends BoundedRangeSettings {

        public SmallRangeSettings(Hashtable tokens) {
            super(tokens, ConditionType.MTA_POSITION);
        }

        @Override
        public float defaultMax() {
            return 5;
        }

        @Override
        public float defaultStep() {
            return 0.5f;
        }

        @Override
        public float defaultMin() {
            return -5;
        }

        @Override
        public int getIntMin() {
            return -2;
        }

        @Override
        public int getIntMax() {
            return 2;
        }
    }

    /**
     * Account condition with wider fallbacks: range -100000..100000 stepping by 500, and default
     * sub-range -500..500.
     */
    public static class LargeRangeSettings extends BoundedRangeSettings {

        public LargeRangeSettings(Hashtable tokens) {
            super(tokens, ConditionType.MTA_ACCOUNT);
        }

        @Override
        public float defaultMax() {
            return 100000;
        }

        @Override
        public float defaultStep() {
            return 500;
        }

        @Override
        public float defaultMin() {
            return -100000;
        }

        @Override
        public int getIntMin() {
            return -500;
        }

        @Override
        public int getIntMax() {
            return 500;
        }
    }

    /**
     * Default-value condition: range fallbacks 1..99 with step 1, plus a single DEF_VAL.
     */
    public static class DefValSettings extends RangeSettings {

        public float defaultValue;

        public DefValSettings(Hashtable tokens) {
            super(tokens, ConditionType.MTA_DEFAULT_VALUE);
        }

        @Override
        public void load(Hashtable tokens) {
            // super.load runs first so the enabled flag and min/max/step are set as in every other
            // group. A missing or bad DEF_VAL gives 10.
            super.load(tokens);
            defaultValue = getFloat(tokens, "DEF_VAL", 10);
        }

        @Override
        public float defaultMax() {
            return 99;
        }

        @Override
        public float defaultStep() {
            return 1;
        }

        @Override
        public float defaultMin() {
            return 1;
        }

        public float getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Carries only the enabled flag, taken from the STATE token of the MTA_STATE entry.
     */
    public static class StateSettings extends SettingsBase {

        public StateSettings(Hashtable tokens) {
            super(tokens, ConditionType.MTA_STATE);
        }
    }

    /**
     * Reads MIN, MAX and STEP, each falling back to the subclass default. getLower and getUpper
     * return the same min and max as getMin and getMax, so one object serves as both RangeValues
     * and Limits.
     */
    public static abstract class RangeSettings extends SettingsBase implements RangeValues, Limits {

        public float min;

        public float max;

        public float step;

        public RangeSettings(Hashtable tokens, ConditionType mta2MinMax) {
            super(tokens, mta2MinMax);
        }

        @Override
        public void load(Hashtable tokens) {
            super.load(tokens);
            min = getFloat(tokens, "MIN", defaultMin());
            max = getFloat(tokens, "MAX", defaultMax());
            step = getFloat(tokens, "STEP", defaultStep());
        }

        public abstract float defaultMin();

        public abstract float defaultStep();

        public abstract float defaultMax();

        /**
         * A missing key gives null, and Float.parseFloat throws on null just as on any non-number.
         * Both cases are caught and the fallback is returned: STEP=0.25 gives 0.25, while STEP=x
         * gives the fallback.
         */
        public static float getFloat(Hashtable tokens, String key, float defaultVal) {
            String sVal = (String) tokens.get(key);
            try {
                return Float.parseFloat(sVal);
            } catch (Exception e) {
                return defaultVal;
            }
        }

        @Override
        public float getMax() {
            return max;
        }

        @Override
        public float getMin() {
            return min;
        }

        @Override
        public float getStep() {
            return step;
        }

        @Override
        public float getLower() {
            return min;
        }

        @Override
        public float getUpper() {
            return max;
        }
    }

    /**
     * Adds a default sub-range from DEF_MIN and DEF_MAX, which fall back to getIntMin and
     * getIntMax. For example, a large range without DEF_MIN gets -500.
     */
    public static abstract class BoundedRangeSettings extends RangeSettings {

        public float defaultMin;

        public float defaultMax;

        public BoundedRangeSettings(Hashtable tokens, ConditionType mta2MinMax) {
            super(tokens, mta2MinMax);
        }

        @Override
        public void load(Hashtable tokens) {
            super.load(tokens);
            defaultMin = getFloat(tokens, "DEF_MIN", getIntMin());
            defaultMax = getFloat(tokens, "DEF_MAX", getIntMax());
        }

        /**
         * Integer fallback for DEF_MIN; getIntMax is the fallback for DEF_MAX.
         */
        public abstract int getIntMin();

        public abstract int getIntMax();

        public float getDefaultMax() {
            return defaultMax;
        }

        public float getDefaultMin() {
            return defaultMin;
        }
    }

    /**
     * Base of every group: owns the token parsing and the enabled flag.
     */
    public static abstract class SettingsBase {

        public boolean enabled;

        public SettingsBase(Hashtable hashtable, ConditionType condType) {
            // Looks up this condition's raw entry by its code in the table built by parseDefaults.
            this((String) hashtable.get(condType.getCode()));
        }

        public SettingsBase(String defaults) {
            // load runs here, inside the base constructor, before any subclass field initializer
            // or constructor body. Overrides must therefore rely only on their tokens argument and
            // their own methods.
            Hashtable tokens = parseTokens(StringHelper.splitToVector(CoreUtils.sanitize(defaults), ","));
            load(tokens);
        }

        public void load(Hashtable tokens) {
            String state = (String) tokens.get("STATE");
            // enabled is true only when STATE is exactly "1"; a missing, empty or other value
            // gives false.
            enabled = CoreUtils.isNotEmpty(state) ? "1".equals(state) : false;
        }

        /**
         * Hook for routing particular keys elsewhere. By default, a repeated key keeps its last
         * value.
         */
        public void putEntry(Hashtable hashTable, String key, String value) {
            hashTable.put(key, value);
        }

        /**
         * Splits each non-empty item on "=" and takes the first part as key and the second as
         * value. An item whose key or value is missing or empty is logged and dropped.
         */
        public final Hashtable parseTokens(StringVector elements) {
            Hashtable tokens = new Hashtable();
            for (int i = 0, e = elements.size(); i < e; i++) {
                String item = elements.getItem(i);
                if (CoreUtils.isNotEmpty(item)) {
                    StringVector elemValues = StringHelper.splitToVector(item, "=");
                    String key = elemValues.size() > 0 ? elemValues.getItem(0) : null;
                    String value = elemValues.size() > 1 ? elemValues.getItem(1) : null;
                    if (CoreUtils.isEmpty(key) || CoreUtils.isEmpty(value)) {
                        MessageUtils.logError("MTA defaults has wrong token [" + item + "]");
                    } else {
                        putEntry(tokens, key, value);
                    }
                }
            }
            return tokens;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** A stepper pair's range: lowest and highest value and the step (PairedSteppers.setFromSnapshot). */
    public interface Limits {

        float getLower();

        float getUpper();

        float getStep();
    }

    /**
     * Full range of a setting: its bounds and step.
     */
    public interface RangeValues {

        float getMin();

        float getMax();

        float getStep();
    }
}
