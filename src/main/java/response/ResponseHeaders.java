package response;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers that came with a JSON reply (json.JsonCallback.onJson), by name; names compare
 * without case, as HTTP header names do.
 */
public class ResponseHeaders {

    private final Map<String, String> headers = new LinkedHashMap<>();

    public ResponseHeaders(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                // HttpURLConnection reports the status line under a null name: not a header.
                if (e.getKey() != null) {
                    headers.put(e.getKey().toLowerCase(java.util.Locale.ROOT), e.getValue());
                }
            }
        }
    }

    /** The value of the header, or null when the reply had none. */
    public String get(String name) {
        return name == null ? null : headers.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(headers);
    }
}
