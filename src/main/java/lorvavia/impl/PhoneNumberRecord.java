package lorvavia.impl;

import AlvoVik.PhoneType;

/**
 * A phone number the authenticator server holds for the user: the number, its locale and its type.
 */
public class PhoneNumberRecord {
    public final String number;
    public final String locale;
    public final PhoneType phoneTypeCode;

    public PhoneNumberRecord(String number, String locale, PhoneType phoneTypeCode) {
        this.number = number;
        this.locale = locale;
        this.phoneTypeCode = phoneTypeCode;
    }

    @Override
    public String toString() {
        return "PhoneNumberRecord[" + locale + ", " + phoneTypeCode + "]";
    }
}
