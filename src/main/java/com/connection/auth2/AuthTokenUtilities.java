package com.connection.auth2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import text.BigNumber;
import text.Logger;
import utils.BaseLogger;
import utils.DebugSettings;

/**
 * Helpers to convert a session token to another type using hardware info for that type.
 */
public abstract class AuthTokenUtilities {
    public static final Logger LOG = new BaseLogger("AuthTokenUtilities");

    /**
     * Returns the input unchanged when either argument is null or the types already match.
     */
    public static XYZSessionToken convertToken(XYZSessionToken inputToken, XYZSessionTokenType targetType) {
        String hardwareInfo;
        if (inputToken == null || targetType == null || targetType.equals(inputToken.getType())) {
            return inputToken;
        }
        // A ZENITH_KEY token is never converted; the method returns null.
        if (inputToken.getType() == XYZSessionTokenType.ZENITH_KEY) {
            LOG.warning("Trying to produce " + targetType + " from " + inputToken.getType());
            return null;
        }
        // Only SOFT, PERM and TST targets have hardware info; any other target returns null.
        switch (targetType) {
            case SOFT_TOKEN:
                hardwareInfo = getSoftHardwareInfo();
                break;
            case PERM_TOKEN:
                hardwareInfo = getPermHardwareInfo();
                break;
            case TST_TOKEN:
            case TST_PIN_TOKEN:
                hardwareInfo = getTstHardwareInfo();
                break;
            default:
                return null;
        }
        try {
            LOG.log(String.format("Converting %s token to %s", new Object[]{inputToken.getType(), targetType}));
            // Any error during generation is logged and turned into null.
            XYZSessionToken converted = XYZSessionToken.of(AuthenticationHandler.generateToken(inputToken, hardwareInfo, targetType), targetType, 2);
            if (!AuthenticationHandler.isDebug()) {
                return converted;
            }
            LOG.log("Original: " + inputToken.describe());
            LOG.log("Converted: " + converted.describe());
            return converted;
        } catch (Exception e) {
            LOG.err(String.format("Error Converting %s token to %s", new Object[]{inputToken.getType(), targetType}), e);
            return null;
        }
    }

    public static String getPermHardwareInfo() {
        return DebugSettings.getInstance().getHardwareInfo();
    }

    public static String getSoftHardwareInfo() {
        return "";
    }

    public static String getTstHardwareInfo() {
        // The TST info is the PERM hardware info followed by the TST suffix "TST".
        return DebugSettings.getInstance().getHardwareInfo() + XYZSessionTokenType.TST_TOKEN.hardwareInfoSuffix();
    }

    /**
     * Hashes the unsigned magnitude, then keeps only the low 32 bits of the digest as hex.
     */
    public static String sha1Hex(BigNumber input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(CryptoUtil.stripLeadingZero(input.toByteArray()));
            return Integer.toHexString(new BigNumber(1, md.digest()).intValue());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("should never happen");
        }
    }
}
