package chain;

/**
 * A contract (leg) of a spread month group: conid, short and long description, whether it is the
 * regular (front) contract, and the strategy flag as sent.
 */
public class ContractData {
    public final String conid;
    public final String name;
    public final String longName;
    public final boolean regular;
    public final String strategy;

    public ContractData(String conid, String name, String longName, boolean regular, String strategy) {
        this.conid = conid;
        this.name = name;
        this.longName = longName;
        this.regular = regular;
        this.strategy = strategy;
    }

    public String getConid() {
        return conid;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    /** The regular contract is listed in the front row, the others in the back row. */
    public boolean isFront() {
        return regular;
    }

    public String getStrategy() {
        return strategy;
    }

    @Override
    public String toString() {
        return "ContractData[" + conid + ", " + name + "]";
    }
}
