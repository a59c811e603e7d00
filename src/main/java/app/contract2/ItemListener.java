/*
 * Callback that receives one contract search result or an error message.
 */
package app.contract2;

public interface ItemListener {
   void onItem(ContractSearchResult result);

   void onError(String message);
}
