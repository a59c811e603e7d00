/*
 * Keeps a mutable set of string tags that join renders with a colon before each tag. For example,
 * tags a and b give ":a:b" or ":b:a", because HashSet order is not fixed. EMPTY is a shared
 * instance whose add and addAll do nothing, and merge skips it as a source.
 */
package portfolio;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TagSet {
    public static final TagSet EMPTY = new TagSet() {
        @Override
        public void add(String s) {}

        @Override
        public void addAll(Collection strings) {}
    };
    public Set tags = new HashSet();

    public TagSet() {
    }

    public void add(String tag) {
        tags.add(tag);
    }

    public void addAll(Collection set) {
        tags.addAll(set);
    }

    /**
     * Duplicates collapse, so ("a", "a") holds one tag.
     */
    public TagSet(String... ss) {
        tags.addAll(Arrays.asList(ss));
    }

    public void merge(TagSet rhs) {
        // Tags from any other non-null set are added through addAll. Merging into EMPTY therefore
        // changes nothing.
        if (rhs != null && rhs != EMPTY) {
            addAll(rhs.tags);
        }
    }

    public void clear() {
        tags.clear();
    }

    public String join() {
        StringBuilder b = new StringBuilder();
        Iterator it = tags.iterator();

        while (it.hasNext()) {
            String s = (String) it.next();
            b.append(":").append(s);
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two TagSets are equal when their inner sets hold the same tags.
        return o instanceof TagSet && tags.equals(((TagSet) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    public TagSet(TagSet lhs) {
        // Builds a new HashSet, so later changes to either set do not reach the other. A null
        // source gives an empty set.
        tags = lhs != null ? new HashSet(lhs.tags) : new HashSet();
    }
}
