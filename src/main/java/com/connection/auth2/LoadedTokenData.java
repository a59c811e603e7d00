package com.connection.auth2;

import java.util.Arrays;
import java.util.Date;

import text.CoreUtils;
import cookie.CookieReader;
import utils.DateFormats;

/**
 * The user name is held only in encrypted form under a fixed key and decrypted on each read.
 */
public class LoadedTokenData implements AuthToken {
    public static final byte[] encryptionKey = CookieReader.defaultKey();
    public final String encryptedUserName;
    public final TokenByteData tokenData;
    public final XYZSessionTokenType tokenType;
    public final long timeStamp;
    public final long maskId;
    public final String label;
    public final String region;

    public LoadedTokenData(String userName, TokenByteData tokenData, XYZSessionTokenType tokenType) {
        this(userName, tokenData, tokenType, 0);
    }

    /**
     * Timestamp 0 means none; toString then omits the time.
     */
    public LoadedTokenData(String userName, TokenByteData tokenData, XYZSessionTokenType tokenType, long timeStamp) {
        this(userName, tokenData, tokenType, timeStamp, 0, "");
    }

    public LoadedTokenData(String userName, TokenByteData tokenData, XYZSessionTokenType tokenType, long timeStamp, String label) {
        this(userName, tokenData, tokenType, timeStamp, 0, label);
    }

    public LoadedTokenData(String userName, TokenByteData tokenData, XYZSessionTokenType tokenType, long timeStamp, long maskId, String label) {
        this(userName, tokenData, tokenType, timeStamp, maskId, label, (String) null);
    }

    public LoadedTokenData(String userName, TokenByteData tokenData, XYZSessionTokenType tokenType, long timeStamp, long maskId, String label, String region) {
        this.encryptedUserName = CoreUtils.encrypt(userName, encryptionKey);
        this.tokenData = tokenData;
        this.tokenType = tokenType;
        this.timeStamp = timeStamp;
        this.maskId = maskId;
        this.label = label;
        this.region = region;
    }

    public long getMaskId() {
        return this.maskId;
    }

    public String getRegion() {
        return this.region;
    }

    public String getUserName() {
        return CoreUtils.decrypt(this.encryptedUserName, encryptionKey);
    }

    public XYZSessionTokenType getType() {
        return getTokenType();
    }

    public XYZSessionTokenType getTokenType() {
        return this.tokenType;
    }

    public String getLabel() {
        return this.label;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public static LoadedTokenData ofType(XYZSessionTokenType tokenType) {
        return new LoadedTokenData("", TokenByteData.EMPTY_DATA, tokenType);
    }

    /**
     * Sets bit 8 of the mask; calling it twice gives the same mask.
     */
    public static LoadedTokenData withMaskBitSet(LoadedTokenData tld) {
        return new LoadedTokenData(tld.getUserName(), tld.getTokenData(), tld.getTokenType(), tld.getTimeStamp(), tld.getMaskId() | 8, tld.getLabel(), tld.getRegion());
    }

    /**
     * Flips bit 8 of the mask, so calling it twice restores the original mask.
     */
    public static LoadedTokenData withMaskBitToggled(LoadedTokenData tld) {
        return new LoadedTokenData(tld.getUserName(), tld.getTokenData(), tld.getTokenType(), tld.getTimeStamp(), tld.getMaskId() ^ 8, tld.getLabel(), tld.getRegion());
    }

    /**
     * Returns a copy; this instance stays unchanged.
     */
    public LoadedTokenData withTimeStampNow() {
        return new LoadedTokenData(getUserName(), this.tokenData, this.tokenType, System.currentTimeMillis(), this.maskId, this.label, this.region);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadedTokenData:").append(this.tokenType).append(" ").append(this.tokenData);
        long mask = this.maskId;
        sb.append(mask != 0 ? XYZSessionToken.describeFlags(mask) : "");
        sb.append(this.timeStamp != 0 ? " time-stamp=" + DateFormats.formatDate(new Date(this.timeStamp)) : "");
        // Appends the region only when isNotBlank is true, so the output depends on that helper's
        // meaning.
        sb.append(CoreUtils.isNotBlank(this.region) ? " region=" + this.region : "");
        return sb.toString();
    }

    /**
     * Region and label are left out of the hash; equals compares label but not region.
     */
    public int hashCode() {
        return this.tokenType.hashCode() + Long.valueOf(this.maskId).hashCode() + Long.valueOf(this.timeStamp).hashCode() + CoreUtils.sanitize(getUserName()).hashCode() + Arrays.hashCode(getTokenData().getData());
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so subclasses are never equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LoadedTokenData that = (LoadedTokenData) o;
        if (!CoreUtils.objectsEqual(this.tokenType, that.tokenType) || this.maskId != that.maskId || this.timeStamp != that.timeStamp || !CoreUtils.stringsEqual(getUserName(), that.getUserName()) || !Arrays.equals(getTokenData().getData(), that.getTokenData().getData()) || !CoreUtils.stringsEqual(this.label, that.label)) {
            return false;
        }
        return true;
    }

    public boolean hasSpecialMask() {
        return XYZSessionToken.isMarkedForRemove(this.maskId);
    }

    public boolean hasUserName() {
        // Returns the result of isEmpty on the decrypted name.
        return CoreUtils.isEmpty(getUserName());
    }

    public TokenByteData getTokenData() {
        return this.tokenData;
    }

    /**
     * The mask decides the encryption type: FALLBACK when the fallback flag is set, otherwise
     * NATIVE_API.
     */
    public EncryptedTokenData toRecord() {
        return EncryptedTokenData.of(getTokenData().getData(), XYZSessionToken.isFallbackEncrypted(this.maskId) ? EncryptionType.FALLBACK : EncryptionType.NATIVE_API);
    }
}
