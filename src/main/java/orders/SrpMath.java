package orders;

import java.util.Objects;

import org.json.JSONObject;

/**
 * An order's JSON payload (sent as json_payload, OrderFieldRegistry.jsonPayloadRule): the cost
 * report data of the preview (load) or the conditions text (setText); the later one wins.
 */
public class SrpMath {

    private String text;

    /** A null object (no "data" in the report) clears the payload. */
    public void load(JSONObject json) {
        text = json != null ? json.toString() : null;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
    }

    public String getJson() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SrpMath && Objects.equals(text, ((SrpMath) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
