/*
 * Sorts List payloads in place with a Comparator2 wrapped as a java.util.Comparator; payloads that
 * are not a List are left untouched.
 */
package app.shared.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.AsyncProcessor;
import utils.Comparator2;

public class SortingHelper implements AsyncProcessor {

    @Override
    public void process(Object payload, Comparator2 comparator) {
        if (payload instanceof List<?>) {
            // Collections.sort needs a modifiable list and is stable, so equal elements keep their
            // order.
            Collections.sort((List) payload, toComparator(comparator));
        }
    }

    public Comparator toComparator(Comparator2 comparator2) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparator2.compare(o1, o2);
            }
        };
    }

}
