/*
 * Static helpers for scanner key-value lists. buildQuery writes KeyValue pairs as "key=value;"
 * text, and parseKeyValues reads that text back. indexOfMatch finds the position of the first
 * element a predicate accepts, and indexOfKey and indexOfItem build on it.
 */
package app.rules;

import java.util.Collection;
import java.util.List;

import text.CoreUtils;
import text.StringSplitter;
import utils.BulletinPredicate;

public abstract class ScannerUtils {

    /**
     * A null cur appends nothing, and post is appended only when it is not empty.
     */
    public static void appendPart(StringBuffer buffer, String cur, String post) {
        buffer.append(cur == null ? "" : cur);
        if (CoreUtils.isNotEmpty(post))
            buffer.append(post);
    }

    /**
     * Pairs with empty values are skipped, but the separator depends on a pair's position in the
     * whole list. So [a=1, b=2, c with no value] gives "a=1;b=2;" with a trailing ";", while [a=1,
     * b=2] gives "a=1;b=2". The result is appended to the given buffer, which is also returned.
     */
    public static StringBuffer buildQuery(List orders, StringBuffer buffer) {
        int L = orders.size() - 1;

        for (int i = 0; i <= L; i += 1) {
            KeyValue order = (KeyValue) orders.get(i);
            String value = order.getValue();

            if (CoreUtils.isNotEmpty(value)) {
                String key = order.getKey();
                appendPart(buffer, key, "=");
                appendPart(buffer, order.getValue(), i < L ? ";" : "");
            }
        }

        return buffer;
    }

    /**
     * The index counts every element the iterator visits; -1 means nothing matched.
     */
    public static int indexOfMatch(Collection tokenArgument, BulletinPredicate filter) {
        int i = 0;
        for (Object o : tokenArgument) {
            if (filter.accept(o))
                return i;
            i += 1;
        }
        return -1;
    }

    public static int indexOfKey(Collection collection, final String key) {
        return ScannerUtils.indexOfMatch(collection, new BulletinPredicate() {
            @Override
            public boolean accept(Object o) {
                return CoreUtils.stringsEqual(((KeyValue) o).getKey(), key);
            }
        });
    }

    /**
     * Tokens without "=" are skipped. The key is the text before the first "=" and the value is
     * everything after it, so "a=b=c" gives key "a" and value "b=c". The pairs are appended to the
     * given list, which is also returned.
     */
    public static List parseKeyValues(List list, String value) {
        if (CoreUtils.isNotEmpty(value)) {
            StringSplitter splitter = new StringSplitter(value, ";");
            while (splitter.hasMoreTokens()) {
                String token = splitter.nextToken();
                int index = token.indexOf('=');
                if (index >= 0) {
                    list.add(new KeyValue(
                            token.substring(0, index), token.substring(++index)));
                }
            }
        }
        return list;
    }

    public static int indexOfItem(List items, final String name, final String token) {
        int index = ScannerUtils.indexOfMatch(items, new BulletinPredicate() {
            @Override
            public boolean accept(Object arg) {
                // ContentItem and ScannerContent match on both name and instance id, ScannerLabel
                // matches on its label alone, and any other type never matches.
                if (arg instanceof ContentItem) {
                    final ContentItem item = (ContentItem) arg;
                    final ScannerContent content = item.getContent();
                    return CoreUtils.stringsEqual(name, content.getName()) && CoreUtils.stringsEqual(token, content.getInstanceId());
                } else if (arg instanceof ScannerLabel) {
                    final ScannerLabel item = (ScannerLabel) arg;
                    return CoreUtils.stringsEqual(name, item.getLabel());
                } else if (arg instanceof ScannerContent) {
                    final ScannerContent scannerContent = (ScannerContent) arg;
                    return CoreUtils.stringsEqual(name, scannerContent.getName()) && CoreUtils.stringsEqual(token, scannerContent.getInstanceId());
                } else
                    return false;
            }
        });
        return index;
    }
}
