/*
 * Callback that takes text and reports an isReady flag.
 */
package app.contract2;

public interface TextCallback {
   void onText(String text);

   boolean isReady();
}
