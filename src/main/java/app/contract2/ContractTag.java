/*
 * Names each spread kind by its SecType code and keeps every tag in a shared key registry. forKey
 * uses the registry to turn an exchange code into a tag with default, legacy and modern names, and
 * getFixName picks one of them by feature flag.
 */
package app.contract2;

import text.CoreUtils;
import java.util.HashMap;
import java.util.Map;
import app.strings.UiStrings;
import utils.FeaturesHelper;

public class ContractTag {

	/**
	 * Declared before the tag constants so it already exists when their constructors register into
	 * it during static initialisation.
	 */
	public static final Map registry = new HashMap();
	public static final ContractTag defaultTag =
			new ContractTag(SecType.OPTIONS.getCode(),
					UiStrings.get(UiStrings.OPTIONS_NAME), UiStrings.get(UiStrings.OPTIONS_LEGACY_NAME), UiStrings.get(UiStrings.OPTIONS_MODERN_NAME));
	public static final ContractTag secondaryTag =
			new ContractTag(SecType.FUTURES.getCode(), UiStrings.get(UiStrings.FUTURES_NAME));

	public static final ContractTag primaryTag =
			new ContractTag(SecType.FUTURES_OPTIONS.getCode(),
					UiStrings.get(UiStrings.FUTURES_OPTIONS_NAME), UiStrings.get(UiStrings.FUTURES_OPTIONS_LEGACY_NAME), UiStrings.get(UiStrings.FUTURES_OPTIONS_MODERN_NAME));

	public final String key;
	public final String name;
	public final String legacyName;
	public final String modernName;


	public ContractTag(String key, String name) {
		this(key, name, name, name);
	}

	public ContractTag(String key, String name, String legacyName, String modernName) {
		this.key = key;
		this.name = name;
		this.legacyName = legacyName;
		this.modernName = modernName;
		// A later tag with the same key replaces the earlier one in the registry.
		registry.put(this.key, this);
	}


	/**
	 * Empty, null or unregistered keys all map to defaultTag, the options tag.
	 */
	public static ContractTag forKey(String key) {
		if (CoreUtils.isEmpty(key)) {
			return defaultTag;
		}

		ContractTag res = (ContractTag) registry.get(key);
		return res == null ? defaultTag : res;
	}

	public String getName() {
		return name;
	}

	/**
	 * ContractTag does not override equals, so this is an identity check against the constant.
	 */
	public boolean isPrimary() {
		return primaryTag.equals(this);
	}

	public boolean isSecondary() {
		return secondaryTag.equals(this);
	}

	public String getKey() {
		return key;
	}


	public String getFixName() {
		return FeaturesHelper.instance().isModernSpreadsEnabled() ? modernName : legacyName;
	}

	public String toString() {
		return key;
	}
}
