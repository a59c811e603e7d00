/*
 * Keeps a property table that is read from and written to strings of key=value entries joined by a
 * separator. parse and serialize take the parser and separator from getParser and getSeparator, so
 * a subclass changes the format by overriding those two methods. load clears the table and parses
 * again, and serialize joins the current entries back into one string.
 */
package app.webapp;

import text.CoreUtils;
import text.StringSplitter;

import java.util.Enumeration;

import utils.MessageUtils;

import fix.message.OrderResponseBuilder;

public class ParsedProperties extends OrderResponseBuilder implements Serializable2, Loadable {

    /**
     * The separator is static and not final, so a change to it affects every instance that uses
     * the default getSeparator.
     */
    public static String SEPARATOR = "\uFFFC";

    /**
     * Skips entries that have no '=' or that start with '='. The value is everything after the
     * first '=', so "7=a=b" sets key 7 to "a=b". A key that is not an integer throws and stops
     * parsing, and the entries before it stay set.
     */
    public static PropertyParser intParser = new PropertyParser() {
        public void parse(String fixeds, OrderResponseBuilder dest, String separator) {
            StringSplitter tokenizer = new StringSplitter(fixeds, separator);
            while (tokenizer.hasMoreTokens()) {
                String entry = tokenizer.nextToken();
                int i = entry.indexOf('=');
                if (i > 0) {
                    int key = Integer.parseInt(entry.substring(0, i));
                    dest.setObject(key, entry.substring(i + 1));
                }
            }
        }
    };

    /**
     * Same splitting rules as intParser, but the key is stored as a String through put.
     */
    public static PropertyParser pairParser = new PropertyParser() {
        public void parse(String fixeds, OrderResponseBuilder dest, String separator) {
            StringSplitter tokenizer = new StringSplitter(fixeds, separator);
            while (tokenizer.hasMoreTokens()) {
                String entry = tokenizer.nextToken();
                int i = entry.indexOf('=');
                if (i > 0) {
                    String key = entry.substring(0, i);
                    dest.put(key, entry.substring(i + 1));
                }
            }
        }
    };

    public static PropertyParser trimmingParser = new PropertyParser() {
        public void parse(String fixeds, OrderResponseBuilder dest, String separator) {
            StringSplitter tokenizer = new StringSplitter(fixeds, separator);
            while (tokenizer.hasMoreTokens()) {
                // Only the ends of the whole entry are trimmed, so " k = v " gives key "k " and
                // value " v".
                String entry = tokenizer.nextToken().trim();
                int i = entry.indexOf('=');
                if (i > 0) {
                    String key = entry.substring(0, i);
                    dest.put(key, entry.substring(i + 1));
                }
            }
        }
    };

    public ParsedProperties() {
        this(null);
    }

    /**
     * Blank data leaves the table empty.
     */
    public ParsedProperties(String serializedData) {
        // parse calls getParser and getSeparator from the constructor, so overrides of them run
        // before subclass fields are initialised and must not depend on those fields.
        if (CoreUtils.isNotBlank(serializedData)) {
            parse(serializedData);
        }
    }

    public String getSeparator() {
        return SEPARATOR;
    }

    public PropertyParser getParser() {
        return intParser;
    }

    public void parse(String fixeds) {
        getParser().parse(fixeds, this, getSeparator());
    }

    public String serialize() {
        // Entries are written in the order keys() enumerates them. The separator goes only between
        // entries, so there is no trailing separator; two entries give "1=a" + separator + "2=b".
        StringBuffer b = new StringBuffer();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            Object v = get(k);
            b.append(k);
            b.append('=');

            if (v == null) {
                MessageUtils.logErrorWithCause("attempt to encode null value: " + this, new Exception("trace"));
            }

            // A null value is logged and then appended as the text "null".
            b.append(v);
            if (e.hasMoreElements()) {
                b.append(getSeparator());
            }
        }

        return b.toString();
    }

    public void load(String data) {
        // Clearing first removes any key that is absent from the new data.
        clear();
        parse(data);
    }

    public synchronized Object putTag(int key, Object value) {
        // A null value is ignored: null is returned and any existing value for the key stays in
        // place.
        if (value != null) {
            return setObject(key, value);
        } else {
            return null;
        }
    }

    public Object setString(int key, String value) {
        return putTag(key, value);
    }

    public Object setLong(int key, long value) {
        return setLongValue(key, value);
    }

    public Object setBool(int key, boolean value) {
        return setBoolean(key, value);
    }

    public boolean getBool(int key) {
        return getBoolean(key);
    }

    public Object putInt(Integer key, int value) {
        // Stores the value as its decimal string, so 42 is stored as "42".
        return put(key, String.valueOf(value));
    }

    public Object putBoolean(Integer key, boolean value) {
        return setBoolean(key, value);
    }

    public interface PropertyParser {
        void parse(String fixeds, OrderResponseBuilder dest, String separator);
    }
}
