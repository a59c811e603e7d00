package fyi.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FYIPropertyType {
    public final static Map CACHE = Collections.synchronizedMap(new HashMap());

    public final String code;

    public final String name;

    public final int hash;


    public FYIPropertyType(String code, String name) {
        this.code = code;
        this.name = name;
        // The hash comes from the code alone, which matches equals comparing only the code; the
        // name plays no part in either.
        this.hash = code.hashCode();
    }

    /**
     * @param code code of the config item
     * @param name name of the config item
     * @return FYIPropertyType
     */
    public static FYIPropertyType getOrCreate(String code, String name) {
        // Double-checked lookup on a synchronized map; the first code registered wins, and a later
        // name passed for the same code is ignored.
        FYIPropertyType result = (FYIPropertyType) CACHE.get(code);
        if (result == null) {
            synchronized (CACHE) {
                result = (FYIPropertyType) CACHE.get(code);
                if (result == null) {
                    result = new FYIPropertyType(code, name);
                    CACHE.put(code, result);
                }
            }
        }

        return result;
    }

    /**
     * @param code code of the config item
     * @return FYIPropertyType
     */
    public static FYIPropertyType find(String code) {
        // Returns null for a code that was never registered through getOrCreate.
        return (FYIPropertyType) CACHE.get(code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FYIPropertyType that = (FYIPropertyType) o;

        return code != null ? code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "FYIPropertyType [" +
               "code=" + code +
               ", name=" + name +
               "]";
    }
}
