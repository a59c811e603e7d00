/*
 * Holds one data-availability rule as a ParsedProperties record. Field 1 is the security type,
 * field 2 the exchange and field 3 the allowed flag. An item can be built from those three values
 * or from a line that serialize produced earlier, so one item can be saved and read back.
 */
package app.shared.persistent;

import app.webapp.ParsedProperties;

public class DataAvailabilityPersistentItem {

	public final ParsedProperties data;

	/**
	 * A shared instance whose allowed flag is true.
	 */
	public static DataAvailabilityPersistentItem DEFAULT = new DataAvailabilityPersistentItem("", "", true);

    public DataAvailabilityPersistentItem(String secType, String exchange, boolean allowed) {
        data = new ParsedProperties();
        setSecType(secType);
        setExchange(exchange);
        setAllowed(allowed);
    }

    public DataAvailabilityPersistentItem(String line) {
        // Fields are read from the parsed line as they stand, so an item built from a short or
        // empty line returns whatever ParsedProperties gives for absent fields.
        data = new ParsedProperties(line);
    }

    public void setAllowed(boolean allowed) {
        data.setBoolean(3, allowed);
    }

    public boolean isAllowed() {
        return data.getBoolean(3);
    }

    public String serialize() {
        return data.serialize();
    }


        @Override
    public String toString() {
        return "DataAvailabilityPersistentItem" + describe();
    }

    public String describe() {
        return "[secType=" + getSecType() + ", exchange=" + getExchange() + ", allowed=" + isAllowed() + "]";
    }

    public String getExchange() {
        return data.getString(2);
    }

    public void setExchange(String exchange) {
        data.setString(2, exchange);
    }

    public String getSecType() {
        return data.getString(1);
    }

    public void setSecType(String secType) {
        data.setString(1, secType);
    }
}
