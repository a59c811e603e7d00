package app.rules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import text.CoreUtils;
import text.StringSplitter;

/**
 * Exclusion entry whose value is chosen from a list of parsed entries.
 */
public class ProgramList extends ModeKeyValue {
    /**
     * Index of current active combo.
     */
    public int defaultIndex;
    /**
     * Combo items list. Each item is a KeyValue.
     */
    public List entries;

    public ProgramList(String key) {
        super(key);
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public List getEntries() {
        return entries;
    }

    /**
     * Parses '|' separated blocks of type {displayValue};{value};{isCurrent}. Where {value} and
     * {isCurrent} are optional. A block without ';' is used as both displayValue and value. In case
     * {displayValue} is empty, displayValue = value. A block whose {isCurrent} is "true" becomes the
     * default index.
     */
    public void parseEntries(String values) {

        // Each call replaces the list, but defaultIndex is not reset, so an earlier default
        // survives when no block is marked current.
        entries = new CopyOnWriteArrayList();

        StringSplitter blocks = new StringSplitter(values, "|");
        int entryIndex = 0;

        while (blocks.hasMoreTokens()) {

            String value;
            String block = blocks.nextToken();
            // The first ';' ends the display value, and the second ';' ends the value.
            int keyEndIndex = block.indexOf(';');
            String displayValue;

            if (keyEndIndex == -1) {
                displayValue = block;
                value = displayValue;
            } else {
                displayValue = block.substring(0, keyEndIndex);
                int startMarkIndex = keyEndIndex + 1;
                int endMarkIndex = block.indexOf(';', startMarkIndex);
                // A current flag exists only when there are two separators; for example "A;a;true"
                // marks the entry at this index as the default.
                if (endMarkIndex != -1) {
                    value = block.substring(startMarkIndex, endMarkIndex);
                    startMarkIndex = endMarkIndex + 1;
                    String isCurrent = block.substring(startMarkIndex);
                    if (isCurrent.equalsIgnoreCase("true"))
                        defaultIndex = entryIndex;
                } else {
                    // With a single separator, everything after it is the value, so "A;a" gives
                    // display A and value a.
                    value = block.substring(startMarkIndex);
                }
            }

            // An empty display value falls back to the value, so ";x" becomes display x and value
            // x.
            displayValue = CoreUtils.isEmpty(displayValue) ? value : displayValue;

            KeyValue combo = new KeyValue(displayValue, value);
            entries.add(combo);
            entryIndex += 1;
        }
    }
}
