package contract;

import java.util.List;

/**
 * What contract selection reads from a chosen search row: its issuers (bond sections).
 * contract.ContractDetails is the row.
 */
public interface ContractData {
	List getIssuerList();
}
