/*
 * Defines the two option rights as shared instances, each with a fixed name ("CALL" or "PUT") and
 * a localized label as its code.
 */
package app.contract2;

import app.strings.UiStrings;

public class Right {

    public static final Right call = new Right("CALL", UiStrings.get(UiStrings.CALL_LABEL));
	public static final Right put = new Right("PUT", UiStrings.get(UiStrings.PUT_LABEL));
	public static final Right[] values = new Right[] {call, put};
	
	public String name;
	public String code;

	public static Right fromFlag(boolean isCall) {
		return isCall ? call : put;
	}
	
	/**
	 * Matches only the exact name "CALL"; "call" or null give false.
	 */
	public static boolean isCall(String right) {
		return call.getName().equals(right);
	}
	
	public Right(String name, String code) {
		this.name = name;
		this.code = code;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return "Right[" + name + "]";
	}
}
