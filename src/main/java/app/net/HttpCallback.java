package app.net;

import java.io.IOException;
import java.io.InputStream;

import utils.StringCallback;

/**
   Callback for an HTTP response.
*/
public interface HttpCallback extends StringCallback {

   /**
    * Reads the body of the response. Returns null unless overridden.
    */
   default String readBody(InputStream in) throws IOException {
      // Implementations that read the stream themselves must override this.
      return null;
   }

   /**
    * @param url Url to check
    * @return true if this callback accepts the url
    */
   boolean accepts(String url);

   /**
    * @return whether the request may be retried; false unless overridden
    */
   default boolean isRetryable() {
      // Callers get no retries unless an implementation opts in.
      return false;
   }
}
