/*
 * Parameters for a scanner metadata fetch: three flags sent as GET query parameters with no body.
 * Value equality lets requests with the same flags share one SelvetroManager cache entry.
 */
package app.scanner;

import java.util.Map;
import java.util.Objects;

public class MetadataRequest implements ProxyRequest {
    public final boolean includeBonds;
    public final boolean includeOptions;
    public final boolean mobileColumns;

    public MetadataRequest(boolean includeBonds, boolean includeOptions, boolean mobileColumns) {
        this.includeBonds = includeBonds;
        this.includeOptions = includeOptions;
        this.mobileColumns = mobileColumns;
    }

    @Override
    public Map<String, String> getParams() {
        // Each flag becomes the string "true" or "false" under its own key.
        return RequestParamMaps.mapOf(
                "includeBonds", Boolean.toString(includeBonds),
                "includeOptions", Boolean.toString(includeOptions),
                "mobileColumns", Boolean.toString(mobileColumns)
        );
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetadataRequest that = (MetadataRequest) o;
        // Equality covers all three flags, and hashCode hashes the same fields, so the two stay
        // consistent for map keys.
        return includeBonds == that.includeBonds && includeOptions == that.includeOptions && mobileColumns == that.mobileColumns;
    }

    @Override
    public int hashCode() {
        return Objects.hash(includeBonds, includeOptions, mobileColumns);
    }
}
