/*
 * Supplies a contract descriptor and the security type used for orders.
 */
package control;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

public interface ProviderSource {

    ContractDescriptor getDescriptorInfo();

    SecType getOrderType();
}
