package lorvavia.impl;

import AlvoVik.KeyCallbackError;

/** The result of sending the user's phone number: whether it was taken and its formatted form. */
public interface StatusCallback extends AllowedFeatures {
    void onStatus(boolean isOpSuccess, boolean isValidPhone, String formattedPhoneNumber);

    void onError(KeyCallbackError error);
}
