package chain;

import java.util.List;

/**
 * A month group of a spread section: its contracts, its label and its expiration date.
 */
public class MonthData {
    public final List<ContractData> contracts;
    public final String label;
    public final long timestamp;

    public MonthData(List<ContractData> contracts, String label, long timestamp) {
        this.contracts = contracts;
        this.label = label;
        this.timestamp = timestamp;
    }

    public List<ContractData> getContracts() {
        return contracts;
    }

    public String getLabel() {
        return label;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "MonthData[" + label + ", " + timestamp + ", contracts=" + contracts + "]";
    }
}
