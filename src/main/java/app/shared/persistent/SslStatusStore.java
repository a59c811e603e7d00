/*
 * Keeps the latest SSL check result per connection name, each as a ParsedProperties record. Field
 * 1 is the name, field 2 the status label and field 3 the timestamp. putStatus replaces the entry
 * for a name. serialize writes every entry followed by the double separator, and load rebuilds the
 * map from such a line.
 */
package app.shared.persistent;

import text.CoreUtils;
import text.StringSplitter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import shared.app.MiscUrlChecker;

import utils.MessageUtils;
import utils.StringHelper;

public class SslStatusStore implements Serializable2, Loadable {

    public static final String SEPARATOR;
    /**
     * A ConcurrentHashMap accepts no null keys, so putStatus and load throw NullPointerException
     * when the name is null.
     */
    public final Map<String, SslStatusEntry> entries = new ConcurrentHashMap<>();

    static {
        String separator = ParsedProperties.SEPARATOR;
        SEPARATOR = StringHelper.concat2(separator, separator);
    }

    public static class SslStatusEntry implements Serializable2 {
        public ParsedProperties rec = new ParsedProperties();

        public SslStatusEntry(String line) {
            rec.load(line);
        }

        public SslStatusEntry(long timestamp, String name, MiscUrlChecker.SslStatus status) {
            rec.setString(1, name);
            rec.setLong(3, timestamp);
            // The status is stored by its toString text and read back with SslStatus.fromLabel, so
            // the two must produce and accept the same text.
            rec.setString(2, status.toString());
        }

        @Override
        public String serialize() {
            return rec.serialize();
        }

        public String getName() {
            return rec.getString(1);
        }

        public MiscUrlChecker.SslStatus getStatus() {
            return MiscUrlChecker.SslStatus.fromLabel(rec.getString(2));
        }

        public long getTimestamp() {
            return rec.getLong(3);
        }
    }

    @Override
    public String serialize() {
        StringBuilder rv = new StringBuilder();
        for (SslStatusEntry entry : entries.values()) {
            // Each entry, including the last one, is followed by the separator.
            rv.append(entry.serialize()).append(SEPARATOR);
        }
        return rv.toString();
    }

    public void clearAll() {
        entries.clear();
    }

    @Override
    public void load(String line) {
        // Loading replaces all entries. When two records share a name, the later one wins in put.
        entries.clear();
        StringSplitter split = new StringSplitter(line, SEPARATOR);
        while (split.hasMoreTokens()) {
            SslStatusEntry entry = new SslStatusEntry(split.nextToken());
            entries.put(entry.getName(), entry);
        }
    }

    public SslStatusEntry findByName(String name) {
        for (SslStatusEntry entry : entries.values()) {
            // Scans the values and compares each entry's stored name with CoreUtils.stringsEqual,
            // instead of looking up the map key.
            if (CoreUtils.stringsEqual(entry.getName(), name)) return entry;
        }
        return null;
    }

    public void putStatus(long timestamp, String name, MiscUrlChecker.SslStatus status) {
        SslStatusEntry newEntry = new SslStatusEntry(timestamp, name, status);

        MessageUtils.logInfo("Conman SSL status updated" + ":" + newEntry.serialize());

        entries.put(name, newEntry);
    }
}
