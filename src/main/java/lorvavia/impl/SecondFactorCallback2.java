package lorvavia.impl;

import AlvoVik.KeyCallbackError;
import AlvoVik.SecondFactorType;

import java.util.ArrayList;

/**
 * The second factor the server asks for after the user was identified: none (with the phone
 * numbers to send a code to), a choice of several, or one of the kinds below.
 */
public interface SecondFactorCallback2 extends AllowedFeatures {
    void onError(KeyCallbackError error);

    void onNoSecondFactor(ArrayList userPhoneNumbers);

    void onMultipleSecondFactors(ArrayList secondFactorTypes);

    void onSecondFactorSwtk(boolean hasDynamicAuthenticator);

    void onSecondFactorSwcr(boolean hasDynamicAuthenticator, String challenge, SecondFactorType secondFamilyType);

    void onSecondFactorSms(boolean hasDynamicAuthenticator);

    void onSecondFactorIbtk(boolean hasDynamicAuthenticator);

    void onSecondFactorBingo(boolean hasDynamicAuthenticator, String challenge, String bingoImageUrl);
}
