package orders.list;

import java.util.Locale;

/**
 * A text key (a list filter, a contract spec) whose equality ignores case; a null key is allowed.
 */
public class CaseInsensitiveKey {

	public final String key;

	public CaseInsensitiveKey(String key) {
		this.key = key;
	}

	/** True for a key with text. */
	public static boolean isNonEmpty(CaseInsensitiveKey key) {
		return key != null && key.key != null && key.key.length() > 0;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		String other = ((CaseInsensitiveKey) o).key;
		return key == null ? other == null : key.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
