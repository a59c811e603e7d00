package app.net;

import java.util.Objects;

import utils.FilledPair;

public class HttpCallbackResult extends FilledPair<String,String> {

  public HttpCallbackResult(String respTargetUrl, String body) {
    super(respTargetUrl, body);
  }

  public String getBody() {
    // Throws NullPointerException when the body was null.
    return Objects.requireNonNull(b);
  }

  public String toString() {
    // a is the response target URL, b the body.
    return "BaseHttpCallbackResult=["+a+", "+b+"]";
  }
}
