/*
 * A case-insensitive lookup key that also carries a contract type, a symbol and a timeout. The
 * static factories build searches by symbol (trimmed and uppercased), by name (trimmed) or by type
 * alone. Two specs are equal when type, key and symbol match; the timeout plays no part in
 * equality or hashing.
 */
package orders.format;

import orders.list.CaseInsensitiveKey;

import text.CoreUtils;

public class ContractSpec extends CaseInsensitiveKey {

	public int type;
	public String symbol;
	public long timeoutMillis = Long.MAX_VALUE;

	public ContractSpec(final int typ, final String key, final String symbol) {
		super(key);
		this.type = typ;
		this.symbol = symbol;
	}

	public ContractSpec() {
		this(1, null, null);
	}

	/** forSymbol will be lookup using symbol as search key */
	public static ContractSpec forSymbol(final String symbol) {
		return new ContractSpec(127, null, CoreUtils.sanitize(symbol).trim().toUpperCase());
	}

	public static ContractSpec ofType(final int type) {
		return new ContractSpec(type, null, null);
	}

	public static ContractSpec ofName(final String name) {
		return new ContractSpec(127, CoreUtils.sanitize(name).trim(), null);
	}

	public static ContractSpec empty() {
        return new ContractSpec();
    }

	public static boolean isEmpty(ContractSpec inst) {
		// Empty means null, or no symbol and no key with a positive type; a spec whose type is 0
		// or less is never empty.
		return (inst == null || ((CoreUtils.isEmpty(inst.symbol) && CoreUtils.isEmpty(inst.key)) && inst.type > 0));
	}


	public String getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ContractSpec)) {
			return false;
		}
		final ContractSpec x = (ContractSpec) o;
		return (this.type == x.type && CoreUtils.stringsEqual(this.key, x.key) && CoreUtils.stringsEqual(this.symbol, x.symbol));
	}

	@Override
	public int hashCode() {
		int hash = type * 37;
		hash += CoreUtils.sanitize(key).hashCode() * 17;
		hash += CoreUtils.sanitize(symbol).hashCode() * 7;
		return hash;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public ContractSpec setTimeoutMillis(long timeout) {
		this.timeoutMillis = timeout;
		// Returns this so it can be chained after a factory, for example
		// forSymbol(s).setTimeoutMillis(5000).
		return this;
	}

	public int getType() {
		return type;
	}
}
