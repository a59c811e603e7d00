package rules;

import java.util.List;

import app.contract2.ContractDescriptor;

/**
 * A scanner's contracts as the quotes screen opens them (QuotesFromScannerActivity.createStartIntent): the contracts,
 * the page name, the scanner id and whether its page is read-only.
 */
public interface ScannerSelection {

    List<ContractDescriptor> getContracts();

    String getName();

    String getScannerId();

    boolean isReadOnly();
}
