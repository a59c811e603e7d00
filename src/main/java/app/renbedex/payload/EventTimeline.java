package app.renbedex.payload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// timeline of mibi events that occur during capture

public class EventTimeline {

    // a single event in the timeline
    public class TimelineEvent {

        /**
         * Milliseconds since the timeline's startTime, not wall-clock time.
         */
        public long timestamp;
        public String name;
        /**
         * -1 means "no number". toJsonArray relies on it, so an int event with value -1 is written
         * like a plain mark.
         */
        public int value;
        public String text;

        // for a numeric value
        public TimelineEvent(String metricName, long metricTimestamp, int metricVal) {
            timestamp = metricTimestamp;
            name = metricName;
            value = metricVal;
            // initialize text as empty
            text = "";
        }

        // for textual metrics
        public  TimelineEvent(String metricName, long metricTimestamp, String metricVal) {
            // A null metricVal makes toString and toJsonArray throw NullPointerException on
            // text.equals.
            timestamp = metricTimestamp;
            name = metricName;
            // set numeric field aside as not used
            value = -1;
            // set text field with given value
            text = metricVal;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getValue() {
            return value;
        }

        /**
         * Seconds are truncated by integer division; 2500 ms prints as "2s".
         */
        @Override
        public String toString() {
            // only includes the text field instead of value if text exists
            return name + " at " + (timestamp / 1000L) + "s of value " + (text.equals("") ? value : text) + "; ";
        }
    }

    // time timeline started
    public long startTime;
    // list of all events in timeline
    public List entries;

    public EventTimeline() {

        entries = new ArrayList();
        // Timestamps are measured from here; reset restarts this clock.
        startTime = System.currentTimeMillis();
    }

    // simple timeline event with no attached value
    public void addEvent(String name) {
        // A mark is an int event carrying the -1 "no value" marker.
        addIntEvent(name, -1);
    }

    // timeline event with an attached numeric value
    public void addIntEvent(String name, int value) {
        entries.add(new TimelineEvent(name, System.currentTimeMillis() - startTime, value));
    }

    // timeline event with an attached value of text
    public void addStringEvent(String name, String value) {
        TimelineEvent evt = new TimelineEvent(name, System.currentTimeMillis() - startTime, value);
        entries.add(evt);
    }

    // reset timeline (delete all entries)
    public void reset() {
        entries.clear();
        startTime = System.currentTimeMillis();
    }

    // timeline as JSON array object
    public JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            // entries is a raw public list. Anything other than a TimelineEvent in it fails this
            // cast.
            TimelineEvent evt = (TimelineEvent) iter.next();
            JSONObject json_event = new JSONObject();
            JSONArray event_pair = new JSONArray();
            try {
                // no numeric value attached to the event
                if (evt.getValue() == -1) {
                    // if an associated text value is not given, just add the timestamp
                    if (evt.getText().equals("")) {
                        // A string event with "" as its text is written like a plain mark, with
                        // the timestamp only.
                        event_pair.put(evt.getTimestamp());
                    } else {
                        // with string values we do two entries: timestamp and the string of the value
                        event_pair.put(evt.getTimestamp());
                        event_pair.put(evt.getText());
                    }
                } else {
                    // add an entry with value as number
                    event_pair.put(evt.getTimestamp());
                    event_pair.put(evt.getValue());
                }

                // add the name and associated timestamp/value entry
                json_event.put(evt.getName(), event_pair);

            } catch (JSONException e) {
                // On failure json_event stays empty and is still added, so the array length always
                // equals the entry count.
                e.printStackTrace();
            }

            // Each event becomes a one-key object, e.g. {"name":[1200,3]} for value 3 logged 1200
            // ms after start.
            result.put(json_event);
        }

        return result;
    }
}
