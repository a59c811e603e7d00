/*
 * Parcelable wrapper around a DebitCardEntry that also keeps a masked form of the card number for
 * display. The masked string is computed once in the constructor, while the enabled flag is read
 * and written straight through to the wrapped entry. Parceling writes only the number and the
 * flag, and reading them back builds a new entry.
 */
package app.cards;

import android.os.Parcel;
import android.os.Parcelable;

import lorvavia.impl.DebitCardEntry;

import text.CoreUtils;

public class MaskedCard implements Parcelable {

    private final DebitCardEntry card;
    /**
     * Set only in the constructor, from the entry's number at that moment.
     */
    private String maskedNumber;

    public MaskedCard(DebitCardEntry cardEntry) {
        this.card = cardEntry;
        this.maskedNumber = mask(cardEntry.cardNumber);
    }

    public MaskedCard(String cardNumber, boolean enabled) {
        this(new DebitCardEntry(cardNumber, enabled));
    }

    /**
     * Shares the same DebitCardEntry, so setDisabled on either copy changes both.
     */
    public MaskedCard(MaskedCard card) {
        this(card.card);
    }

    public String getNumber() {
        return card.cardNumber;
    }

    private MaskedCard(Parcel in) {
        // Reads the number and then the flag byte, in the same order writeToParcel writes them;
        // any non-zero byte means true.
        this(in.readString(), in.readByte() != 0);
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    /**
     * Masks the first half of the number, rounded down, except that a 12-character number loses
     * its first 7 characters. Example: 16 characters leaves the last 8 visible; 12 characters
     * gives seven x followed by the last 5. Input that CoreUtils.isNotBlank rejects is returned
     * unchanged.
     */
    public static String mask(String cardNumber) {
        if (CoreUtils.isNotBlank(cardNumber)) {
            final int length = cardNumber.length();
            int n = (length == 12) ? 7 : length / 2;
            StringBuilder sb = new StringBuilder(cardNumber);
            for (int i = 0; i < n; i++) {
                sb.setCharAt(i, 'x');
            }
            cardNumber = sb.toString();
        }
        return cardNumber;
    }

    public boolean isDisabled() {
        return card.enabled;
    }

    public void setDisabled(boolean disabled) {
        card.enabled = disabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(card.cardNumber);
        dest.writeByte((byte) (card.enabled ? 1 : 0));
    }

    public static final Parcelable.Creator<MaskedCard> CREATOR = new Parcelable.Creator<MaskedCard>() {

        @Override
        public MaskedCard createFromParcel(Parcel source) {
            return new MaskedCard(source);
        }

        @Override
        public MaskedCard[] newArray(int size) {
            return new MaskedCard[size];
        }
    };

}
