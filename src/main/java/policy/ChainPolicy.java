/*
 * Filters item lists and answers whether a single string item is allowed.
 */
package policy;

import java.util.List;

public interface ChainPolicy {

    List filterItems(List items);

    int size();

    boolean isAllowed(String item);
}
