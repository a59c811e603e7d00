package AlvoVik;

/**
 * The kind of phone number the authenticator server keeps for a user (the app's
 * com.ib.lorvavia.model.enableuser.PhoneNumber.PhoneType maps onto it).
 */
public enum PhoneType {
    MOBILE,
    MOBILE_WORK,
    MOBILE_OTHER
}
