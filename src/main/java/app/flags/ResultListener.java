/*
 * Callback for contract roll replies and for a separate completion signal.
 */
package app.flags;

import app.contract2.ContractRollReply;

//-------------------------------------------------------------------------------
public interface ResultListener {
    void onResult( final ContractRollReply result );
    void onDone();
}
