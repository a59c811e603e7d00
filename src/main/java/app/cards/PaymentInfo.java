/*
 * Parcelable holder for a payment type plus optional token, label and memo strings, used as input
 * to a preauthorization. The type is parceled as its enum ordinal and the three strings as one
 * array in a fixed order, so both sides must share the same PaymentType order.
 */
package app.cards;

import AlvoVik.PaymentType;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentInfo implements Parcelable {

	PaymentType paymentType;
	private String token, label, memo;

	public PaymentInfo(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	private PaymentInfo(Parcel in) {
		// Maps the ordinal back by index into values(); the array read next has three slots,
		// holding token, label and memo in that order.
		paymentType = PaymentType.values()[in.readInt()];
		String[] t = new String[3];
		in.readStringArray(t);
		token = t[0];
		label = t[1];
		memo = t[2];
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getToken() {
		return token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(paymentType.ordinal());
		dest.writeStringArray(new String[]{token, label, memo});
	}

	public static final Parcelable.Creator<PaymentInfo> CREATOR = new Parcelable.Creator<PaymentInfo>() {

		@Override
		public PaymentInfo createFromParcel(Parcel source) {
			return new PaymentInfo(source);
		}

		@Override
		public PaymentInfo[] newArray(int size) {
			return new PaymentInfo[size];
		}
	};

}
