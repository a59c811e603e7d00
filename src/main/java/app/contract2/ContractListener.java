/*
 * Callback that receives a contract type-group section or an error message.
 */
package app.contract2;

import contract.TypeGroupSection;

public interface ContractListener {
   void onContract(TypeGroupSection section);

   void onError(String message);
}
