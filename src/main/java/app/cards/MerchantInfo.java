/*
 * Parcelable view of a debit card merchant that holds its name, a display name and a formatted
 * expiration. The display name differs from the merchant name only when a primary merchant is
 * named like standardPurchaseLabel, in which case a localized string replaces it. isRenamed
 * detects this by identity. Parceling keeps that identity by writing the display name only when it
 * differs and restoring the merchant name reference otherwise.
 */
package app.cards;

import android.os.Parcel;
import android.os.Parcelable;

import lorvavia.impl.DebitCardMerchant;

import app.compat.AndroidResources;

import res.StringIds2;

import utils.MessageUtils;
import utils.TimeUtil;

public class MerchantInfo implements Parcelable {

	public static String standardPurchaseLabel = "standard purchase";

	private final String merchantName, expiration, displayName;

	MerchantInfo(DebitCardMerchant merchant) {
		merchantName = merchant.name;
		// Passes merchant.primary as the renamed flag, so only primary merchants can get the
		// localized name.
		displayName = resolveName(merchantName, merchant.primary);
		// The long literal makes the multiplication long arithmetic, so a large timeout does not
		// wrap around as an int would.
		expiration = TimeUtil.formatDuration(merchant.timeout * 1000l);
		if (expiration == null) {
			MessageUtils.logWarning("Expiration period (timeout) is "
					+ merchant.timeout + "ms for " + merchant.name + " merchant.");
		}
	}

	private MerchantInfo(Parcel in) {
		merchantName = in.readString();
		String renamed = in.readString();
		expiration = in.readString();
		displayName = (renamed != null) ? renamed : merchantName;
	}

	private String resolveName(String merchantName, boolean renamed) {
		// The comparison ignores case, so "Standard Purchase" also matches.
		if (renamed && standardPurchaseLabel.equalsIgnoreCase(merchantName)) {
			merchantName = AndroidResources.getString(StringIds2.standard_purchase);
		}
		return merchantName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getExpiration() {
		return expiration;
	}

	public boolean isRenamed() {
		// Compares references: resolveName returns the same object unless it substituted the
		// localized string, so this is true only after a substitution.
		return merchantName != displayName;
	}

	public String getMerchantName() {
		return merchantName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(merchantName);
		dest.writeString(isRenamed() ? displayName : null);
		dest.writeString(expiration);
	}

	@Override
	public String toString() {
		return displayName;
	}

	public static final Parcelable.Creator<MerchantInfo> CREATOR = new Parcelable.Creator<MerchantInfo>() {

		@Override
		public MerchantInfo createFromParcel(Parcel source) {
			return new MerchantInfo(source);
		}

		@Override
		public MerchantInfo[] newArray(int size) {
			return new MerchantInfo[size];
		}
	};

}
