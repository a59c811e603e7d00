package utils;

import java.text.ParseException;

/**
 * Replaceable singleton; the default ignores id and language and uses plain Double conversion.
 */
public class FormatterRegistry {

	public static FormatterRegistry instance = new FormatterRegistry();

	/**
	 * Method to replace default instance with another implementation.
	 * 
	 * @param instanceToSet
	 *            instance to replace.
	 */
	public static void setInstance(FormatterRegistry instanceToSet) {
		instance = instanceToSet;
	}

	public static FormatterRegistry getInstance() {
		return instance;
	}

	public String format(String id, double amount) {
		return Double.toString(amount);
	}

	public double parse(String language, String amount) throws ParseException {
		// Double.parseDouble throws NumberFormatException, not ParseException, on bad input.
		return Double.parseDouble(amount);
	}
}
