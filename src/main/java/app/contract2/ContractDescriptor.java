/*
 * Describes a contract by a numeric conId and the text after '@', read from or written back to a
 * descriptor string laid out as conId@symbol;type;expiry;leg/ratio,leg/ratio. The String
 * constructor first strips SMART routing. Then the static parsers pull conId, symbol and family,
 * and the remaining ';' tokens give type, expiry and the legs. Each leg becomes a ComboLeg holding
 * its own nested descriptor and a signed ratio. serialize writes the same layout back, and a conId
 * of Integer.MAX_VALUE marks a descriptor as invalid, as in NONE.
 */
package app.contract2;

import text.CoreUtils;
import text.StringSplitter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import utils.MessageUtils;
import utils.StringHelper;

public class ContractDescriptor {
	/**
	 * conId is Integer.MAX_VALUE and the symbol is null, so isValid is false for it.
	 */
	public final static ContractDescriptor NONE = new ContractDescriptor(Integer.MAX_VALUE, null);

	/**
	 * Finds "SMART" ignoring case and, when it is not at the very start, removes that match with
	 * the character before it wherever that exact six-character text occurs. Example:
	 * "12@SMART;STK" becomes "12;STK". Expects non-null text.
	 */
	public static String removeSmartRouting(String text) {
		int rtr = text.toUpperCase().indexOf("SMART".toUpperCase());
		if (rtr > 0) {
			String patt = text.substring(rtr-1, rtr+5);
			text = text.replace(patt, "");
		}
		return text;
	}

	/**
	 * True for null or for any descriptor equal to NONE under equals, not only for the NONE
	 * instance itself.
	 */
	public static boolean isNullOrNone(ContractDescriptor descriptor) {
		return descriptor == null || CoreUtils.objectsEqual(descriptor, NONE);
	}

	/**
	 * Parses the leading conId of a descriptor string, skipping anything up to an optional '#'.
	 */
	public static int parseConId(String descriptor) {
		if (CoreUtils.isEmpty(descriptor)) {
			return Integer.MAX_VALUE;
		}

		int hashIndex = descriptor.indexOf("#");
		if (hashIndex >= 0 && hashIndex < descriptor.length()) {
			descriptor = descriptor.substring(hashIndex + 1);
		}

		StringBuilder sb = new StringBuilder();
		int length = descriptor.length();
		// Keeps the leading digits, allowing '-' only as the first character. Example: "ab#-42@X"
		// leaves "-42@X" after the '#' step, and the loop reads "-42".
		for (int i = 0; i < length; i++) {
			char ch = descriptor.charAt(i);
			if (Character.isDigit(ch)
					|| (i == 0 && ch == '-')) {
				sb.append(ch);
			} else {
				break;
			}
		}

		int conId = Integer.MAX_VALUE;
		try {
			conId = Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			conId = Integer.MAX_VALUE;
		}
		return conId;
	}

	/**
	 * Symbol part of descriptor string, format of contract string is like:
	 * conId@symbol
	 */
	public static String parseSymbol(String descriptor) {
		if (CoreUtils.isEmpty(descriptor)) {
			return "";
		}

		int i = descriptor.indexOf('@');
		if (i == -1) {
			return "";
		}

		// The symbol ends at the first ';' after '@' when the string holds any ';'; otherwise
		// Character.MAX_VALUE is used as the terminator. Example: "12@CBOE;OPT" gives "CBOE", and
		// text with no '@' gives "".
		int terminator = descriptor.contains(";") ? ';' : Character.MAX_VALUE;
		StringBuilder sb = new StringBuilder();
		for (++i; i < descriptor.length(); i++) {
			char c = descriptor.charAt(i);
			if (c != terminator) {
				sb.append(c);
			} else break;
		}
		return sb.toString();
	}

	/**
	 * Family part of descriptor string, following ":CF:".
	 */
	public static String parseFamily(String descriptor) {
		// Null when there is no ":CF:" at all. Text from '@' on is cut first, so a marker found
		// only after '@' gives "". Example: "5:CF:ABC@X" gives "ABC".
		if (CoreUtils.isEmpty(descriptor) || descriptor.indexOf(":CF:") == -1) {
			return null;
		}
		int sign = descriptor.indexOf('@');
		if (sign >= 0) {
			descriptor = descriptor.substring(0, sign);
		}
		sign = descriptor.indexOf(":CF:");
		if (sign >= 0) {
			return descriptor.substring(sign + ":CF:".length());
		}
		return "";
	}

	/**
	 * Each leg entry carries only that leg's conId and symbol, then '/' and the ratio, with '+'
	 * added for positive ratios: 2 gives "+2", -1 gives "-1" and 0 gives "0". A descriptor with no
	 * legs still ends in ';', and getLegs here creates its empty list.
	 */
	public static String serialize(ContractDescriptor contract) {
		StringBuilder sb = new StringBuilder(StringHelper.joinWithAt(contract.getConId(), contract.getSymbol()));
		sb.append(";").append(CoreUtils.sanitize(contract.getType()));
		sb.append(";").append(CoreUtils.sanitize(contract.getExpiry()));
		sb.append(";");
		List legs = contract.getLegs();
		for (int i = 0; i < legs.size(); i++) {
			ComboLeg leg = ((ComboLeg) legs.get(i));
			ContractDescriptor legContract = leg.getContract();
			sb.append(i > 0 ? "," : "")
					.append(StringHelper.joinWithAt(legContract.getConId(), legContract.getSymbol()))
					.append('/').append(leg.getRatio() > 0 ? "+" + leg.getRatio() : String.valueOf(leg.getRatio()));
		}
		return sb.toString();
	}

	/**
	 * Set from the ":CF:" text by the String constructor and null from the int constructor; it is
	 * public and not final.
	 */
	public String family;
	public final int conId;
	public final String type;
	public final String expiry;
	/**
	 * Null until getLegs creates it or the String constructor adds parsed legs.
	 */
	public List legs;
	public final String descriptor;
	public final String symbol;

	/**
	 * Builds a single contract with no type, expiry, legs or family; its descriptor text comes
	 * from joinWithAt.
	 */
	public ContractDescriptor(int conId, String symbol) {
		this.conId = conId;
		this.symbol = symbol;
		this.descriptor = StringHelper.joinWithAt(conId, symbol);
		this.legs = null;
		type = null;
		expiry = null;
		family = null;
	}

	public ContractDescriptor(String descriptor) {
		this(descriptor, true);
	}

	/**
	 * With isFormatted true, SMART routing is stripped before parsing; false parses the text as
	 * given.
	 */
	public ContractDescriptor(String descriptor, boolean isFormatted) {
		this.descriptor = isFormatted ? removeSmartRouting(descriptor) : descriptor;
		this.conId = parseConId(this.descriptor);
		this.symbol = parseSymbol(this.descriptor);
		// Reads the family from the parameter as passed, before SMART removal, unlike conId and
		// symbol.
		this.family = parseFamily(descriptor);

		StringSplitter ss = new StringSplitter(this.descriptor, ";", true);
		// Skips the conId@symbol part that the parsers above already read. When no further token
		// follows, type and expiry stay null and no legs are added.
		ss.nextToken();
		if (ss.hasMoreTokens()) {
			// remaining format: type;expiry;leg/ratio,leg/ratio...
			type = ss.nextToken();
			expiry = ss.nextToken();
			// Each comma-separated leg is parsed by ComboLeg and added through getLegs, which
			// creates the list on the first leg.
			String legsStr = ss.nextToken();
			StringSplitter legstree = new StringSplitter(CoreUtils.sanitize(legsStr), ",");
			while (legstree.hasMoreTokens()) {
				String legDescriptor = legstree.nextToken();
				ComboLeg l = new ComboLeg(legDescriptor);
				getLegs().add(l);
			}
		} else {
			type = null;
			expiry = null;
		}
	}


	public static class ComboLeg {
		public final int ratio;
		public final ContractDescriptor contract;


		/**
		 * Expects "conId@symbol/ratio" with a '/', since substring(0, -1) throws without one. The
		 * leg part goes through the String constructor, so SMART routing is stripped from it too.
		 * A ratio that cannot be parsed is logged and left as Integer.MAX_VALUE.
		 */
		public ComboLeg(String desc) {
			int pos = desc.indexOf('/');
			String cdesc = desc.substring(0, pos);
			contract = new ContractDescriptor(cdesc);
			String ratiostr = desc.substring(pos + 1);
			int res = Integer.MAX_VALUE;
			try {
				res = Integer.parseInt(ratiostr);
			} catch (NumberFormatException e) {
				// Retries without a leading '+', the sign serialize writes for positive ratios.
				if(ratiostr.startsWith("+")) {
					try {
						res = Integer.parseInt(ratiostr.substring(1));
					} catch (NumberFormatException e2) {
						MessageUtils.logErrorWithCause("Wrong COMBO leg ratio format " + desc, e2);
					}
				} else {
					MessageUtils.logError("Wrong COMBO leg ratio format " + desc);
				}
			}
			ratio = res;
		}

		public ComboLeg(ContractDescriptor contract, int ratio) {
			this.contract = contract;
			this.ratio = ratio;
		}

		public ContractDescriptor getContract() {
			return contract;
		}

		public int getRatio() {
			return ratio;
		}
	}

	public String getType() {
		return type;
	}

	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		ContractDescriptor lg = (ContractDescriptor)obj;
		// Equality is on conId and, ignoring case, on symbol and descriptor. hashCode uses the
		// symbol and descriptor in upper case, so two descriptors that differ only in case
		// hash the same.
		if (getConId() != lg.conId) {
			return false;
		}
		if (!CoreUtils.sanitize(symbol).equalsIgnoreCase(CoreUtils.sanitize(lg.symbol))) {
			return false;
		}
		if (!CoreUtils.sanitize(descriptor).equalsIgnoreCase(CoreUtils.sanitize(lg.descriptor))) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the first leg whose contract equals other, or null. With no legs it still creates
	 * the empty list through getLegs.
	 */
	public ComboLeg findLeg(ContractDescriptor other) {
		for (ComboLeg l : (List<ComboLeg>) getLegs()) {
			ContractDescriptor cd = l.getContract();
			if (cd.equals(other)) {
				return l;
			}
		}
		return null;
	}

	public int getConId() {
		return conId;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Reads the field directly, so unlike getLegs it never allocates the list.
	 */
	public boolean hasLegs() {
		return this.legs != null && this.legs.size() > 0;
	}

	/** A two-leg combo: its order shows a first/second price pair, one per leg (StatusRowType). */
	public boolean hasPricePair() {
		return hasLegs() && this.legs.size() == 2;
	}

	public boolean hasFamily() {
		return CoreUtils.isNotEmpty(family);
	}
	@Override
	public int hashCode() {
		int res = conId;
		res = res * 31 + (CoreUtils.isNotEmpty(symbol) ? symbol.toUpperCase(Locale.ROOT).hashCode() : 0);
		res = res * 31 + (CoreUtils.isNotEmpty(descriptor) ? descriptor.toUpperCase(Locale.ROOT).hashCode() : 0);
		return res;
	}

	/**
	 * Exact, case-sensitive match on the symbol.
	 */
	public boolean isOvernight() {
		return CoreUtils.stringsEqual(symbol, "OVERNIGHT");
	}

	// true if any leg has the conId of the given descriptor
	public boolean containsConid(ContractDescriptor other) {
		if (other == null) {
			return false;
		}
		// Stops at the first leg whose conId matches; symbols and descriptors are not compared.
		boolean res = false;
		for (ComboLeg l : (List<ComboLeg>) getLegs()) {
			ContractDescriptor cd = l.getContract();
			if (other.getConId() == cd.getConId()) {
				res = true;
				break;
			}
		}
		return res;
	}

	public boolean isValid() {
		return conId != Integer.MAX_VALUE;
	}

	/**
	 * Returns the live list, so callers that add to it change this descriptor's legs and what
	 * hasLegs reports.
	 */
	public List getLegs() {
		if (legs == null) {
			legs = new ArrayList();
		}
		return legs;
	}

	/** The combo legs (ComboLeg items); same list as getLegs. */
	public List getComboLegs() {
		return getLegs();
	}

	public String getExpiry() {
		return expiry;
	}

	public static boolean isNoneDescriptor(ContractDescriptor descriptor) {
		return isNullOrNone(descriptor);
	}

	/** True for a missing descriptor or one without a valid conId. */
	public static boolean isEmpty(ContractDescriptor descriptor) {
		// Broader than isNullOrNone: any descriptor with an invalid conId counts, whatever its
		// symbol.
		return descriptor == null || !descriptor.isValid();
	}

	public static boolean isNullOrEmpty(ContractDescriptor descriptor) {
		return isEmpty(descriptor);
	}

	public static String encode(ContractDescriptor contract) {
		return serialize(contract);
	}

	/**
	 * The contract's conidex string as the String constructor parses it: a single contract's own descriptor (the
	 * key of its record), a combo's with its legs.
	 */
	public String conIdExchange() {
		return hasLegs() ? serialize(this) : descriptor;
	}

	public int getConid() {
		return conId;
	}

	public int conid() {
		return conId;
	}

	public int conId() {
		return conId;
	}

	public int getId() {
		return conId;
	}

	public int getContractId() {
		return conId;
	}

	public int code() {
		return conId;
	}

	/** The part after '@' (conId@exchange form, e.g. "12@SMART"). */
	public String getExchange() {
		return symbol;
	}

	/** The descriptor text; records are keyed by it. */
	public String getKey() {
		return descriptor;
	}

	public String getConidEx() {
		return descriptor;
	}

	/**
	 * Plain negation of equals, so a null argument gives true.
	 */
	public boolean differsFrom(ContractDescriptor other) {
		return !equals(other);
	}

	public boolean isCombo() {
		return hasLegs();
	}

	public boolean isBag() {
		return hasLegs();
	}

	@Override
	public String toString() {
		return descriptor;
	}
}
