/*
 * Hands out one shared CurrencyType per symbol, created atomically on first request by
 * ConcurrentHashMap.computeIfAbsent; a null symbol throws NullPointerException.
 */
package app.currency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class CurrencyTypeRegistry {
    public static Map types = new ConcurrentHashMap();

    public static CurrencyType get(String symbol) {
        return (CurrencyType) types.computeIfAbsent(symbol, (Function<String, CurrencyType>) CurrencyType::new);
    }
}
