package app.signup;

import app.shared.util.LinksUtils;

/**
 * Callbacks of the TWS signup flow.
 */
public interface TwsSignupListener {

    /**
     * Signup flow actions.
     */
    void onSubmit();

    void onNext();

    void onBack();

    void onContactUs();

    /**
     * @param TwsSignupType the chosen type of the signup
     */
    void onSignupTypeChosen(LinksUtils.TwsSignupType TwsSignupType);

    void onRetry();
}
