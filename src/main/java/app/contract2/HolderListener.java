/*
 * Callback that receives a holder's PnlResult or an error message.
 */
package app.contract2;

public interface HolderListener {
   void onHolder(PnlResult result);

   void onError(String message);
}
