/*
 * Callback that receives updated contract details or an error message.
 */
package app.contract2;

public interface UpdateListener {
   void onUpdate(ContractDetails details);

   void onError(String message);
}
