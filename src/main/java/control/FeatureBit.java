/*
 * Declares named feature bits that add themselves to a static registry when constructed. equals
 * and hashCode use only the bit number, so the registry is keyed by bit. The class can test a
 * BigInteger for one bit or list all registered bits it has set.
 */
package control;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import text.CoreUtils;

import utils.MessageUtils;

public class FeatureBit {

	public static Set registry = new HashSet();

	public final int bit;
	public final String name;

	public FeatureBit(int bit, String name) {
		this.bit = bit;
		this.name = name;

		for (Iterator it = registry.iterator(); it.hasNext();) {
			FeatureBit current = (FeatureBit) it.next();
			if (CoreUtils.objectsEqual(this, current)) {
				final String msg = "Attempt to add duplicate feature bit: " + bit + " name:" + current.getName() + " duplicate:" + name;
				MessageUtils.logErrorWithCause(msg, new Exception(msg));
			}
		}

		// A duplicate bit is logged above, and add then leaves the set unchanged, so the first
		// name registered for a bit stays.
		registry.add(this);
	}

	public final boolean isSet(BigInteger val) {
		// Bits count from the least significant end, so bit 3 is set in 8. A negative bit makes
		// testBit throw ArithmeticException.
		return val.testBit(bit);
	}

	public int getBit() {
		return bit;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FeatureBit)) {
			return false;
		} else {
			FeatureBit b = (FeatureBit) obj;
			return CoreUtils.objectsEqual(bit, b.bit);
		}
	}

	@Override
	public int hashCode() {
		return bit * 17;
	}

	public static String describe(BigInteger val) {
		StringBuilder buf = new StringBuilder(" On features:\n");
		for (Iterator it = registry.iterator(); it.hasNext();) {
			FeatureBit fb = (FeatureBit) it.next();
			if (fb.isSet(val)) {
				buf.append(fb.getName()).append("(").append(fb.getBit()).append(");");
			}
		}
		return buf.toString();
	}

}
