/*
 * Declares lookups that each return a KeyLabel from a code, a numeric value or one of several
 * string keys.
 */
package app.key;

public interface KeyInfoFactory {

    KeyLabel byCode(int code);

    KeyLabel byName(String key);

    KeyLabel byDescription(String key);

    KeyLabel byHint(String label);

    KeyLabel byValue(double value);

    KeyLabel byAlias(String key);

    KeyLabel byKey(String key);

    KeyLabel byLabel(String label);

    KeyLabel byTag(String tag);

}
