/*
 * Holds an HTTP response's target URL (a) and body (b) as a pair; both body accessors throw
 * NullPointerException when the body is null.
 */
package app.net;

import java.util.Objects;

import utils.MarginPair;

public class HttpCallbackResult extends MarginPair<String,String> {

  public HttpCallbackResult(String respTargetUrl, String body) {
    super(respTargetUrl, body);
  }

  public String getBody() {
    return Objects.requireNonNull(b);
  }

  /** Same as getBody. */
  public String responseData() {
    return getBody();
  }

  public String toString() {
    return "BaseHttpCallbackResult=["+a+", "+b+"]";
  }
}
