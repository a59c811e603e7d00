/*
 * Maps one-letter control codes to display labels, which are looked up once from UiStrings when
 * the class loads; getLabel switches on a lowercase code.
 */
package orders;

import app.strings.UiStrings;

public abstract class ControlCodes {

	/**
	 * '?' is in the code list but has no case in getLabel, so getLabel('?') returns "???", as do
	 * uppercase letters and any other character.
	 */
	public static final char[] codeChars = new char[] { '?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p'};
	
	public static final String labelB = UiStrings.get(UiStrings.LABEL_CODE_B);
	public static final String labelC = UiStrings.get(UiStrings.LABEL_CODE_C);
	public static final String labelF = UiStrings.get(UiStrings.LABEL_CODE_F);
	public static final String labelN = UiStrings.get(UiStrings.LABEL_CODE_N);
	public static final String labelM = UiStrings.get(UiStrings.LABEL_CODE_M);
	public static final String labelY = UiStrings.get(UiStrings.LABEL_CODE_Y);
	
	public static final String labelV = UiStrings.get(UiStrings.LABEL_CODE_V);
	public static final String labelP = UiStrings.get(UiStrings.LABEL_CODE_P);
	
	public static String getLabel(char code) {
		switch (code) {
		case 'b':
			return labelB;
		case 'c':
			return labelC;
		case 'f':
			return labelF;
		case 'n':
			return labelN;
		case 'm':
			return labelM;
		case 'y':
			return labelY;
		case 'v':
			return labelV;
		case 'p':
			return labelP;
		}
		return "???";
	}
	
	
}
