/*
 * Read-only view of an item: its name, code and target contract.
 */
package control;

import app.contract2.ContractDescriptor;

public interface ItemInfo {

    String getName();

    ContractDescriptor getTarget();

    String getCode();
}
