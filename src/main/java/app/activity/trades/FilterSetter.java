/*
 * Declares a callback that switches a case-insensitive filter key on or off and reports the result
 * as a boolean.
 */
package app.activity.trades;

import orders.list.CaseInsensitiveKey;

public interface FilterSetter {
    boolean setFilter(CaseInsensitiveKey filterKey, boolean isActive);

}
