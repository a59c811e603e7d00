package lorvavia.impl;

import org.json.JSONObject;

/**
 * One error of a cheque scan reply's ERROR array: its code and message.
 */
public class CheckScanError {
    public final String code;
    public final String message;

    public CheckScanError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Reads "code" and "message"; a missing one is null. */
    public static CheckScanError fromJson(JSONObject json) {
        return new CheckScanError(json.optString("code", null), json.optString("message", null));
    }

    @Override
    public String toString() {
        return "CheckScanError[" + code + ": " + message + "]";
    }
}
