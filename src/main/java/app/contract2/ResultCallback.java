/*
 * Receives two result vectors, either of which may be null, or an error message.
 */
package app.contract2;

import utils.ObjectVector;

public interface ResultCallback {
   void onResult(ObjectVector first, ObjectVector second);

   void onError(String message);
}
