package app.strings;

public interface Translator {
    /**
     * Contract of lookups by key. The format variants take arguments for the stored templates.
     */
    String translate(String key);
    String get(String key);
    String format(String key, Object... args);
    String formatOrDefault(String key, Object... args);

    /** The text of a key read as a template with no arguments. */
    default String getFormatted(String key) {
        return formatOrDefault(key);
    }
}
