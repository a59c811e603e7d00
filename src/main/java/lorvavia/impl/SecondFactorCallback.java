package lorvavia.impl;

import AlvoVik.KeyCallbackError;

import java.util.ArrayList;

/** The phone numbers the user can receive a second-factor code on. */
public interface SecondFactorCallback extends AllowedFeatures {
    void onSuccess(ArrayList userPhoneNumbers);

    void onError(KeyCallbackError error);
}
