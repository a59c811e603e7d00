/*
 * Declares one method that returns a ContractSelectedParcelable on request; implementers decide
 * what it holds.
 */
package app.tracking;

import app.contract.state.ContractSelectedParcelable;

public interface OptionalInfoProvider {
    ContractSelectedParcelable getOptionalInfo();
}
