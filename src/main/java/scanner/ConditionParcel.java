package scanner;

/**
 * The selector of a screener / scanner request (selvetro): its code as the request sends it.
 */
public class ConditionParcel {
    private final String code;

    public ConditionParcel(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The selector as JSON text (a JSON string, as the screener body's "selector" value carries it). */
    public String toJson() {
        return org.json.JSONObject.quote(code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConditionParcel && java.util.Objects.equals(code, ((ConditionParcel) o).code);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
