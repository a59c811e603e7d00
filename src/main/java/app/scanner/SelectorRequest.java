/*
 * A GET request with no body whose only query parameter is a ConditionParcel serialized to JSON;
 * SelvetroManager uses it as the predefined-factors cache key.
 */
package app.scanner;

import java.util.Map;
import scanner.ConditionParcel;
import java.util.Objects;

public class SelectorRequest implements ProxyRequest {
    public final ConditionParcel selector;

    public SelectorRequest(ConditionParcel selector) {
        this.selector = selector;
    }

    @Override
    public Map<String, String> getParams() {
        // toJson runs again on each call; a null selector throws NullPointerException here.
        String selectorJsn = selector.toJson();
        return SingleEntryMaps.mapOf("selector", selectorJsn);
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
        SelectorRequest that = (SelectorRequest) o;
        // Equality and hashCode both defer to the ConditionParcel, so two requests match exactly
        // when their selectors do.
        return selector.equals(that.selector);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selector);
    }
}
