/*
 * Defines the options of three row sections (strikes, time period and trading class), each with an
 * id, a value sent to the server, a translated label and a menu label. The constants are grouped
 * by section in a static map, and findById looks an option up by section name and id.
 */
package app.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import app.compat.AndroidResources;
import res.StringIds2;
import text.CoreUtils;

public enum DalbeDexRowData {
	/**
	 * Every label is read from AndroidResources once, when the enum class initialises, and is kept
	 * as a plain string.
	 */
	STRIKES_4("4", AndroidResources.getString(StringIds2.strikes_4)),
	STRIKES_8("8", AndroidResources.getString(StringIds2.strikes_8)),
	STRIKES_12("12", AndroidResources.getString(StringIds2.strikes_12)),
	STRIKES_20("20", AndroidResources.getString(StringIds2.strikes_20)),
	/**
	 * The four-argument form gives STRIKES_ALL a null server value and a menu text that differs
	 * from its short label.
	 */
	STRIKES_ALL("All", null, AndroidResources.getString(StringIds2.all), AndroidResources.getString(StringIds2.all_strikes)),
	MONTH_1("1M", AndroidResources.getString(StringIds2.month_1)),
	MONTHS_3("3M", AndroidResources.getString(StringIds2.months_3)),
	MONTHS_6("6M", AndroidResources.getString(StringIds2.months_6)),
	YEAR_1("1Y", AndroidResources.getString(StringIds2.year_1)),
	YEARS_2("2Y", AndroidResources.getString(StringIds2.years_2)),
	MAX("MAX", "MAX", AndroidResources.getString(StringIds2.max), AndroidResources.getString(StringIds2.max_period)),
	ALL_CLASSES("All Classes", "All Classes", AndroidResources.getString(StringIds2.all_classes), AndroidResources.getString(StringIds2.all_classes_menu)),
	HIDE_WEEKLIES("Hide Weeklies", AndroidResources.getString(StringIds2.hide_weeklies));

	private String m_id;
	private String m_serverValue;
	private String m_translatedValue;
	private String m_ellipsisMenuValue;

	/**
	 * Uses the id as the server value and the one translated text as both the label and the menu
	 * entry, so STRIKES_4 sends "4".
	 */
	private DalbeDexRowData(String id, String value) {
		this(id, id, value, value);
	}

	private DalbeDexRowData(String id, String serverValue, String value, String menuEntry) {
		m_id = id;
		m_translatedValue = value;
		m_ellipsisMenuValue = menuEntry;
		m_serverValue = serverValue;
	}

	public String id() {
		return m_id;
	}

	public String serverValue() {
		return m_serverValue;
	}

	public String ellipsisMenuValue() {
		return m_ellipsisMenuValue;
	}

	public String translatedValue() {
		return m_translatedValue;
	}

	/**
	 * Keyed by section name; the static block below fills it with three sections after all
	 * constants exist.
	 */
	private static Map<String, DalbeDexRowData[]> m_sections = new HashMap<>();
	
	static {
		m_sections.put("STRIKES", new DalbeDexRowData[] {STRIKES_4, STRIKES_8, STRIKES_12, STRIKES_20, STRIKES_ALL});
		m_sections.put("TIME_PERIOD", new DalbeDexRowData[] {MONTH_1, MONTHS_3, MONTHS_6, YEAR_1, YEARS_2, MAX});
		m_sections.put("TRADING_CLASS", new DalbeDexRowData[] {ALL_CLASSES, HIDE_WEEKLIES});
	}
	

	/**
	 * Returns the first option in section key whose id equals value, or null when the section is
	 * unknown or nothing matches; findById("TIME_PERIOD", "3M") gives MONTHS_3, while
	 * findById("STRIKES", "3M") gives null.
	 */
	public static DalbeDexRowData findById(String key, String value) {
		DalbeDexRowData ret = null;
		DalbeDexRowData[] items = m_sections.get(key);
		if (null != items) {
			for (DalbeDexRowData item : items) {
				if (CoreUtils.stringsEqual(item.m_id, value)) {
					ret = item;
					break;
				}
			}
		}
		return ret;
	}
}
