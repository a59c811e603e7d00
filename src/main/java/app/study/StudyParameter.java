/*
 * Models typed study parameters that hold a string value and write it as "id=value" after checking
 * it against per-type rules. Each parameter draws defaults from a lookup map keyed by a lookup id,
 * with "*" as the catch-all entry. assignValue copies such a default into the value, and format
 * falls back to one, with a logged warning, when the value fails its check. Choice parameters
 * check membership in a vector, and integer and double parameters check an inclusive range. A
 * static shared vector lets each distinct choice mismatch log only once across all instances.
 */
package app.study;

import java.util.Map;
import utils.FormatterRegistry;
import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringVector;

public abstract class StudyParameter
{
    /**
     * Accepts a value only if it appears in the choices for the given secType; otherwise it writes
     * the lookup default for that secType.
     */
    public static abstract class ChoiceParameter extends StudyParameter
    {
        /**
         * MappedChoiceParameter passes null here and supplies its choices through getChoices
         * instead.
         */
        public final StringVector m_choices;

        public ChoiceParameter(int type, String id, String label, Map lookup, StringVector choices)
        {
            super(type, id, label, lookup);
            m_choices = choices;
        }

        @Override
        public String format(String secType)
        {
            String id = getId();
            String v = getValue();
            if(getChoices(secType).contains(v)) {
                return id + '=' + v;
            }
            String defaultChoice = lookup(secType);
            // Joins id, value, secType and default into one key; e.g. id "ma", value "x", secType
            // "STK" and default "close" give "ma;x;STK;close", so a repeat of the same mismatch is
            // not logged again.
            String keyStr = id + ";" + v + ";" + secType + ";" + defaultChoice;
            if(!getShared().contains(keyStr)) {
                MessageUtils.logWithFlag("StudyParameterChoice(" + id + ") value '" + v + "' not supported for secType=" + secType + ", defaulting to '" +
                    defaultChoice, true);
                getShared().add(keyStr);
            }
            return id + '=' + defaultChoice;
        }

        public abstract StringVector getChoices(String secType);

        /**
         * Returns the position of the current value in the secType's choices, matched by equals,
         * or -1 when it is absent; with choices [a, b, c] and value b this gives 1.
         */
        public int indexOfValue(String secType)
        {
            String value = getValue();
            StringVector choices = getChoices(secType);
            int size = choices.size();
            for(int i = 0; i < size; i++) {
                if(choices.getItem(i).equals(value)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public static final class MappedChoiceParameter extends ChoiceParameter
    {
        public String m_source;
        /**
         * Maps each secType to a StringVector of allowed values, with the "*" entry used when a
         * secType has no entry of its own.
         */
        public Map m_choicesBySecType;

        public MappedChoiceParameter(String id, String label, Map lookup, String source)
        {
            this(id, label, lookup, source, null);
        }

        public MappedChoiceParameter(String id, String label, Map lookup, String source, Map choicesBySecType)
        {
            // Uses type code 4 and stores no choice vector, because getChoices reads the map.
            super(4, id, label, lookup, null);
            m_source = source;
            m_choicesBySecType = choicesBySecType;
        }

        @Override
        public StudyParameter copy()
        {
            // The copy shares the same lookup and choices map objects and starts with no value,
            // since no constructor sets m_value.
            return new MappedChoiceParameter(getId(), getLabel(), getLookup(), m_source, m_choicesBySecType);
        }

        // choices for the given secType, falling back to the "*" entry
        @Override
        public StringVector getChoices(String secType)
        {
            Map choices = m_choicesBySecType;
            if(choices != null && secType != null) {
                StringVector v = (StringVector)choices.get(secType);
                // Returns an empty vector when neither secType nor "*" has an entry, as when the
                // map or secType is null.
                if(v == null) {
                    v = (StringVector)m_choicesBySecType.get("*");
                }
                // A vector found in the map is handed back itself, not a copy.
                return v == null ? new StringVector() : v;
            }
            return new StringVector();
        }

        public String getSource()
        {
            return m_source;
        }

        public void setChoicesBySecType(Map choicesBySecType)
        {
            m_choicesBySecType = choicesBySecType;
        }
    }

    public static final class IntParameter extends StudyParameter
    {
        public final int m_min;
        public final int m_max;
        public IntParameter(String id, String label, Map lookup, int min, int max)
        {
            super(2, id, label, lookup);
            m_min = min;
            m_max = max;
        }

        @Override
        public StudyParameter copy()
        {
            return new IntParameter(getId(), getLabel(), getLookup(), m_min, m_max);
        }

        @Override
        public String format(String defaultLookupId)
        {
            String id = getId();
            String v = getValue();
            // A non-numeric or unset value is treated like an out-of-range one and replaced by
            // the default.
            boolean inRange;
            try {
                int value = Integer.parseInt(v);
                // Both ends are inclusive: with min 1 and max 10, "10" passes, while "11" and
                // "abc" are replaced. An accepted value is written as typed, so "007" stays "007".
                inRange = value >= m_min && value <= m_max;
            }
            catch(NumberFormatException ex) {
                inRange = false;
            }
            if(!inRange) {
                String defaultValue = lookup(defaultLookupId);
                MessageUtils.logWithFlag("StudyParameterInteger(" + id + ") value '" + v + "' is out of range [" + m_min + " ... " + m_max + "], defaulting to '" + defaultValue, true);
                v = defaultValue;
            }
            return id + '=' + v;
        }

        public int getMax()
        {
            return m_max;
        }

        public int getMin()
        {
            return m_min;
        }
    }

    public static final class DoubleParameter extends StudyParameter
    {
        public final double m_min;
        public final double m_max;
        public final String m_format;
        /**
         * Only stored and returned; format does not use it.
         */
        public final double m_step;

        public DoubleParameter(String id, String label, Map lookup, double min, double max, String format, double step)
        {
            super(3, id, label, lookup);
            m_min = min;
            m_max = max;
            m_format = format;
            m_step = step;
        }

        @Override
        public StudyParameter copy()
        {
            return new DoubleParameter(getId(), getLabel(), getLookup(), m_min, m_max, m_format, m_step);
        }

        @Override
        public String format(String defaultLookupId)
        {
            String id = getId();
            String v = getValue();
            String valueToWrite;
            try {
                // Parsing goes through the formatter registered under m_format, and an accepted
                // value is written back through the same formatter, so the output text may differ
                // from the stored value.
                double value = FormatterRegistry.getInstance().parse(m_format, v);
                if(value < m_min || value > m_max) {
                    // The default is written as is, without a range check of its own.
                    valueToWrite = lookup(defaultLookupId);
                    MessageUtils.logWithFlag("StudyParameterDouble(" + id + ") value '" + v + "' is out of range [" + m_min + " ... " + m_max + "], defaulting to '" +
                        valueToWrite + "'", true);
                } else {
                    valueToWrite = FormatterRegistry.getInstance().format(m_format, value);
                }
            }
            catch(Exception ex) {
                // Any exception from the registry's parse or format, not only a bad number, lands
                // here and writes the default.
                valueToWrite = lookup(defaultLookupId);
                MessageUtils.logWithFlag("StudyParameterDouble(" + id + ") value '" + v + "' has invalid format, defaulting to '" + valueToWrite + "'", true);
            }
            return id + '=' + valueToWrite;
        }

        public double getMax()
        {
            return m_max;
        }

        public double getMin()
        {
            return m_min;
        }

        public double getStep()
        {
            return m_step;
        }
    }

    /**
     * Static and shared by every parameter, it collects the choice-mismatch keys that have already
     * been logged.
     */
    public static ObjectVector getShared()
    {
        return shared;
    }

    public StudyParameter(int type, String id, String label, Map lookup)
    {
        m_type = type;
        m_id = id;
        m_label = label;
        m_lookup = lookup;
    }

    /**
     * Overwrites any current value with the lookup default, and sets null when neither the key nor
     * "*" is present.
     */
    public void assignValue(String defaultLookupId)
    {
        m_value = lookup(defaultLookupId);
    }

    public abstract StudyParameter copy();

    public Map getLookup()
    {
        return m_lookup;
    }

    /**
     * Writes the raw value with no check, unlike format; a null value gives "id=null".
     */
    public String toKeyValue()
    {
        return m_id + '=' + m_value;
    }

    public abstract String format(String s);

    /**
     * Tries the exact lookup id first, then "*". With {"STK": "5", "*": "1"}, "STK" gives 5 and
     * "FUT" gives 1, and a map with neither key gives null.
     */
    public String lookup(String defaultLookupId)
    {
        String v = (String)m_lookup.get(defaultLookupId);
        if(v == null) {
            v = (String)m_lookup.get("*");
        }
        return v;
    }

    public String getId()
    {
        return m_id;
    }

    public String getLabel()
    {
        return m_label;
    }

    public int getType()
    {
        return m_type;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    @Override
    public String toString()
    {
        return "StudyParameter[type=" + m_type + ", id=" + m_id + "]";
    }

    public static final ObjectVector shared = new ObjectVector();
    public final int m_type;
    public final String m_id;
    public final String m_label;
    public Map m_lookup;
    public String m_value;

}
