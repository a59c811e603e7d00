package com.connection.auth2;

import text.AppLog;
import cookie.CookieReader;

/**
 * Each constant carries id, wire type, token name, login custom mask, XYZ mask code and
 * hardware-info suffix; ids must stay unique because byId returns the first match.
 */
public enum XYZSessionTokenType {
    /**
     * NONE and K_IN_MEMORY use extreme sentinel values so that no id, type or mask lookup from
     * real data matches them by accident.
     */
    NONE(Integer.MAX_VALUE, Integer.MAX_VALUE, null, Long.MAX_VALUE, Long.MAX_VALUE, null),
    K_IN_MEMORY(Integer.MIN_VALUE, Integer.MIN_VALUE, null, Long.MIN_VALUE, Long.MIN_VALUE, null),
    SOFT_TOKEN(0, 0, "ST", 1L, AuthMethod.SOFT.getCode(), "ST", true),
    PERM_TOKEN(1, 1, "PST", 2L, AuthMethod.PERMANENT.getCode(), "", true),
    /**
     * TST_TOKEN and TST_PIN_TOKEN share type, name and both masks, so byName and byXyzMaskId
     * always resolve to TST_TOKEN, never to TST_PIN_TOKEN.
     */
    TST_TOKEN(2, 7, "TST", 16L, AuthMethod.TST.getCode(), "TST"),
    TST_PIN_TOKEN(3, 7, "TST", 16L, AuthMethod.TST.getCode(), "TST"),
    SST_TOKEN(4, 6, "SST", 0L, AuthMethod.SST.getCode(), "SST"),
    ZENITH_KEY(5, 9, "ZENITH_KEY", 64L, AuthMethod.ZENITH_KEY.getCode(), "ZENITH_KEY");

    private final int m_id;
    private final boolean m_resumeApplicable;
    private final String m_name;
    private final int m_type;

    /**
     * Tokens built through this constructor are not resume-applicable; only SOFT_TOKEN and
     * PERM_TOKEN pass true.
     */
    private XYZSessionTokenType(int id, int type, String name, long loginCustomMaskId, long xyzMaskId, String hardwareInfoSuffix) {
        this(id, type, name, loginCustomMaskId, xyzMaskId, hardwareInfoSuffix, false);
    }

    private XYZSessionTokenType(int id, int type, String name, long loginCustomMaskId, long xyzMaskId, String hardwareInfoSuffix, boolean resumeApplicable) {
        this.m_id = id;
        this.m_type = type;
        this.m_name = name;
        this.m_loginCustomMaskId = loginCustomMaskId;
        this.m_xyzMaskId = xyzMaskId;
        this.m_hardwareInfoSuffix = hardwareInfoSuffix;
        this.m_resumeApplicable = resumeApplicable;
    }

    public String tokenName() {
        return this.m_name;
    }

    public int tokenType() {
        return this.m_type;
    }

    public int id() {
        return this.m_id;
    }

    public boolean isSoft() {
        return this == SOFT_TOKEN;
    }

    public boolean isZenith() {
        return this == ZENITH_KEY;
    }

    public boolean isTstToken() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    public boolean isPermanentToken() {
        return this == PERM_TOKEN;
    }

    public boolean isPermanentOrTstToken() {
        return isTstToken() || isPermanentToken();
    }

    public boolean isFallbackEncryptionAllowed() {
        return this == K_IN_MEMORY || this == PERM_TOKEN;
    }

    /**
     * Returns null and logs an error when no constant has the id.
     */
    public static XYZSessionTokenType byId(int id) {
        for (XYZSessionTokenType type : values()) {
            if (type.m_id == id) {
                return type;
            }
        }
        AppLog.error("Failed to locate XYZSessionTokenType by id" + id);
        return null;
    }

    /**
     * Linear scan comparing with safeEquals; constants with a null name come first, so a null name
     * may match NONE.
     */
    public static XYZSessionTokenType byName(String name) {
        for (XYZSessionTokenType aType : values()) {
            if (CookieReader.safeEquals(aType.tokenName(), name)) {
                return aType;
            }
        }
        AppLog.error("Failed to locate XYZSessionTokenType by name=" + name);
        return null;
    }

    /**
     * Returns the first constant in declaration order whose XYZ mask equals the argument, or null.
     */
    public static XYZSessionTokenType byXyzMaskId(long xyzMaskId) {
        for (XYZSessionTokenType aType : values()) {
            if (aType.m_xyzMaskId == xyzMaskId) {
                return aType;
            }
        }
        AppLog.error("Failed to locate XYZSessionTokenType by xyzMaskId" + xyzMaskId);
        return null;
    }

    public String hardwareInfoSuffix() {
        return this.m_hardwareInfoSuffix;
    }

    public boolean resumeApplicable() {
        return this.m_resumeApplicable;
    }

    public long loginCustomMaskId() {
        return this.m_loginCustomMaskId;
    }

    public long xyzMaskId() {
        return this.m_xyzMaskId;
    }

    private final long m_loginCustomMaskId;
    private final String m_hardwareInfoSuffix;
    private final long m_xyzMaskId;
}
