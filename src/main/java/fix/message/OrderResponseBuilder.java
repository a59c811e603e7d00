package fix.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import text.CoreUtils;
import utils.MessageUtils;

/**
 * Map keyed by Integer tag. A value is either a String or, for repeated tags, a List of Strings,
 * and the getters accept both shapes.
 */
public abstract class OrderResponseBuilder extends Hashtable implements messages.MessageFields {

	public static boolean isTrueValue(String string) {
		if (CoreUtils.isEmpty(string))
			return false;
		// Only the first character is checked, so "1", "10" and "1x" are true and every other
		// value is false.
		char c = string.charAt(0);
		return (c == '1');
	}

	public static boolean isBlankValue(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static Boolean parseBoolean(String value) {
		return value == null ? null : Boolean.valueOf(isTrueValue(value));
	}

	public static Boolean toBoolean(String value) {
		return (value != null && value.trim().length() > 0 ? Boolean.valueOf(isTrueValue(value)) : null);
	}

	public static char firstChar(String string) {
		if (!CoreUtils.isEmpty(string))
			return string.charAt(0);
		// Returns char 0 for a missing or empty value, so callers cannot tell that apart from a
		// stored NUL character.
		return 0;
	}

	public static Character toCharacter(String string) {
		if (CoreUtils.isEmpty(string))
			return null;
		return new Character(string.charAt(0));
	}

	/**
	 * Set field value to be true (1) or false (0)
	 */
	public Object setBoolean(int tag, boolean value) {
		return put(new Integer(tag), value ? "1" : "0");
	}

	public Object putLong(Integer I, long value) {
		return put(I, String.valueOf(value));
	}

	public boolean containsTag(int tag) {
		return containsKey(new Integer(tag));
	}

	/**
	 * return Object by given tag
	 */
	public Object getObject(int tag) {
		return get(new Integer(tag));
	}

	/**
	 * get List by tag
	 */
	public List getList(int tag) {
		return getListByKey(new Integer(tag));
	}

	public List getListByKey(Integer key) {
		Object object = get(key);
		if (object instanceof List)
			return (List) object;
		// A single string is wrapped in a fixed-size list, and adding to it throws. A missing key
		// gives a new empty list that is not stored in the map.
		return (object == null ? new ArrayList() : Arrays.asList(new String[] { (String) object }));
	}

	/**
	 * return true, if value starts with "1"
	 */
	public boolean getBoolean(int tag) {
		String value = getString(tag);
		return isTrueValue(value);
	}

	public Boolean getBooleanObject(int tag) {
		String value = getString(tag);
		return toBoolean(value);
	}

	public char getChar(int code) {
		String value = getString(code);
		return firstChar(value);
	}

	/**
	 * return Double value for given tag
	 */
	public Double getDouble(int code) {
		String value = getString(code);
		// A non-numeric value throws NumberFormatException here, while the int and long getters
		// log it and return a default.
		return value == null ? null : new Double(Double.parseDouble(value));
	}

	/**
	 * return integer value for the given tag
	 */
	public int getInt(int code) {
		String s = getString(code);
		// Missing, empty and unparsable values all return 0, the same as a stored zero.
		if (CoreUtils.isEmpty(s))
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			MessageUtils.logError("AbstractMapIntToString.getInt Parse to int error. Input string: " + s);
		}
		return 0;
	}

	/**
	 * return integer value for the given tag
	 */
	public int getIntByKey(Integer I) {
		String s = getStringByKey(I);
		if (CoreUtils.isEmpty(s))
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			MessageUtils.logError("AbstractMapIntToString.getInt Parse to int error. Input string: " + s);
		}
		return 0;
	}

	/**
	 * return Integer for the given tag
	 */
	public Integer getInteger(int code) {
		String s = getString(code);
		if (CoreUtils.isEmpty(s))
			return null;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			MessageUtils.logError("AbstractMapIntToString.getInteger Parse to int error. Input string: " + s);
		}
		return null;
	}

	/**
	 * return long value for the given tag
	 */
	public long getLong(int code) {
		String s = getString(code);
		if (CoreUtils.isEmpty(s))
			return 0;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			MessageUtils.logError("AbstractMapIntToString.getLong Parse to long error. Input string: " + s);
		}
		return 0;
	}

	/**
	 * return long object for the given tag
	 */
	public Long getLongObject(int code) {
		String s = getString(code);
		if (CoreUtils.isEmpty(s))
			return null;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			MessageUtils.logError("AbstractMapIntToString.getLongObject Parse to long error. Input string: " + s);
		}
		return null;
	}

	/**
	 * return string value for the given tag
	 */
	public String getString(int code) {
		return getStringByKey(new Integer(code));
	}

	/**
	 * return string value at the given index of the tag's list
	 */
	public String getStringAt(int code, int index) {
		// A plain String value is read as a one-element list. A negative index
		// is passed to List.get.
		List list = getList(code);
		if (list == null || index >= list.size())
			return null;
		return (String) list.get(index);
	}

	public String getValue(Integer tag) {
		return getStringByKey(tag);
	}

	public String getText(Integer tag) {
		return getStringByKey(tag);
	}

	public String getStringByKey(Integer I) {
		Object result = get(I);
		// For a repeated tag only the first value is returned, and an empty list throws
		// IndexOutOfBoundsException.
		if (result instanceof List)
			result = ((List) result).get(0);
		return (String) result;
	}

	public Object setLongValue(int code, long value) {
		return put(new Integer(code), String.valueOf(value));
	}

	/**
	 * Set value for the given tag
	 */
	public Object setObject(int code, Object value) {
		return put(new Integer(code), value);
	}


	public boolean has(int tag) {
		return containsTag(tag);
	}

	public boolean hasField(int tag) {
		return containsTag(tag);
	}

	/** Every value of the tag in arrival order; empty when absent. */
	public List<String> getAll(int tag) {
		return new ArrayList<String>(getList(tag));
	}

	public Object putString(int tag, String value) {
		return setObject(tag, value);
	}

	public Object set(int tag, String value) {
		return setObject(tag, value);
	}

	/** The value of the tag, cut to at most the given length. */
	public String getSubstring(int tag, int length) {
		String value = getString(tag);
		return value != null && value.length() > length ? value.substring(0, length) : value;
	}

}
