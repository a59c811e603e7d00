package rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.contract2.ContractDescriptor;

/**
 * A scanner run's result (ScannerRunCallback) as the quotes screen opens it: the result's contracts under the scanner's
 * server name. A result being imported becomes an editable watchlist; otherwise its page is read-only.
 */
public class BaseTableModelAdapter implements ScannerResultData {
    private final String scannerId;
    private final String name;
    private final boolean importing;
    private final List<ContractDescriptor> contracts = new ArrayList<>();

    public BaseTableModelAdapter(String scannerId, String serverName, boolean importing, List resultSets) {
        this.scannerId = scannerId;
        this.name = serverName;
        this.importing = importing;
        if (resultSets != null) {
            for (Object row : resultSets) {
                if (row instanceof ContractDescriptor) {
                    contracts.add((ContractDescriptor) row);
                }
            }
        }
    }

    @Override
    public List<ContractDescriptor> getContracts() {
        return Collections.unmodifiableList(contracts);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getScannerId() {
        return scannerId;
    }

    @Override
    public boolean isReadOnly() {
        return !importing;
    }

    public boolean isImporting() {
        return importing;
    }
}
