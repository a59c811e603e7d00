/*
 * Describes one proxied call as query parameters, request body and HTTP method.
 */
package app.scanner;

import java.util.Map;

public interface ProxyRequest {
    Map<String, String> getParams();

    String getBody();

    String getMethod();
}
