/*
 * Keeps a list of data-availability items and saves it as a single line. serialize joins each
 * item's own serialized record with a double separator, and load splits on that same separator to
 * rebuild the items. findItem then looks rules up by security type and exchange.
 */
package app.shared.persistent;

import text.CoreUtils;
import text.StringSplitter;

import java.util.Collection;
import java.util.Vector;

import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import utils.StringHelper;

public class DataAvailabilityStore implements Serializable2, Loadable {

    public static final String SEPARATOR;

    static {
        String x = ParsedProperties.SEPARATOR;
        // Two ParsedProperties separators in a row mark the boundary between item records, both
        // when serialize joins them and when load splits them.
        SEPARATOR = StringHelper.concat2(x, x);
    }

    public final Vector items = new Vector();

    // for Serializable2
    @Override
    public String serialize() {
        // Starts as null so that no separator comes before the first record; an empty store
        // therefore serializes to null, not to an empty string.
        String result = null;
        for (int i = 0; i < items.size(); i++) {
            if (result == null) {
                result = ((DataAvailabilityPersistentItem) items.elementAt(i)).serialize();
            } else {
                result = StringHelper.concat3(result, SEPARATOR, ((DataAvailabilityPersistentItem) items.elementAt(i)).serialize());
            }
        }
        return result;
    }

    public void addItem(DataAvailabilityPersistentItem item) {
        items.addElement(item);
    }

    // for Loadable
    @Override
    public void load(String line) {
        // Loading replaces the whole list; items added before the call are dropped.
        items.removeAllElements();
        StringSplitter ss = new StringSplitter(line, SEPARATOR);

        while (ss.hasMoreTokens()) {
            DataAvailabilityPersistentItem item = new DataAvailabilityPersistentItem(ss.nextToken());
            items.addElement(item);
        }
    }

    /**
     * Returns the first item whose security type and exchange both match, comparing with
     * CoreUtils.stringsEqual; returns null when no item matches.
     */
    public DataAvailabilityPersistentItem findItem(String secType, String exchange) {
        for (int i = 0; i < items.size(); i++) {
            DataAvailabilityPersistentItem item = (DataAvailabilityPersistentItem) items.elementAt(i);
            if (CoreUtils.stringsEqual(item.getSecType(), secType) && CoreUtils.stringsEqual(item.getExchange(), exchange)) {
                return item;
            }
        }
        return null;
    }


    public Collection getItems() {
        // Returns the live Vector, so callers that change it change the store.
        return items;
    }
}
