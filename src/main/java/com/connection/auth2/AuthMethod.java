package com.connection.auth2;

import java.util.Hashtable;
import java.util.Map;

import text.StatusMessage;

/**
 * Every instance registers itself by code in a shared table, so a later instance with the same
 * code replaces the earlier one.
 */
public class AuthMethod extends StatusMessage {
    public static final Map registry = new Hashtable<>();
    public static AuthMethod NULL_TYPE = new AuthMethod(-1, "NULL");
    public static AuthMethod PASSWORD = new AuthMethod(0, "PWD");
    public static AuthMethod PERMANENT = new AuthMethod(4, "PERMANENT");
    public static AuthMethod SOFT = new AuthMethod(2, "SOFT");
    public static AuthMethod SST = new AuthMethod(128, "SST");
    public static AuthMethod TST = new AuthMethod(256, "TST");
    public static AuthMethod ZENITH_KEY = new AuthMethod(1024, "ZENITH_KEY");

    public AuthMethod(int code, String messageText) {
        super(code, messageText);
        registry.put(Integer.valueOf(code), this);
    }

    /**
     * Unknown codes map to NULL_TYPE instead of null.
     */
    public static AuthMethod fromId(Integer id) {
        if (registry.containsKey(id)) {
            return (AuthMethod) registry.get(id);
        }
        return NULL_TYPE;
    }

    public static boolean isPassword(int code) {
        return code == PASSWORD.getCode();
    }

    public static boolean isSoft(int code) {
        return code == SOFT.getCode();
    }

    public static boolean isSst(int code) {
        return code == SST.getCode();
    }

    public static boolean isTst(int code) {
        return code == TST.getCode();
    }

    public static boolean isPermanent(int code) {
        return code == PERMANENT.getCode();
    }
}
