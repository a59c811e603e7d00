package lorvavia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeActivity;

/**
 * Starts the authenticator from the login (LoginSubscription's second-factor state).
 */
public final class LorvaViaLauncher {
    /** Intent extras of the challenge screen. */
    public static final String EXTRA_CHALLENGE = "sab.gt.lorvavia.challenge";
    public static final String EXTRA_VERIFIER = "sab.gt.lorvavia.verifier";
    public static final String EXTRA_MULTIPLE_TOKENS = "sab.gt.lorvavia.multipleTokens";
    public static final String EXTRA_LOGIN_SUCCESS = "sab.gt.lorvavia.loginSuccess";

    private LorvaViaLauncher() {
    }

    /** The challenge screen for the login's challenge (and its verifier). */
    public static Intent createChallengeIntent(String challenge, boolean hasMultipleTokens, String verifier,
                                               boolean loginSuccess, Context context) {
        Intent intent = LorvaViaFlowFactory.createLaunchIntent(context);
        intent.putExtra(EXTRA_CHALLENGE, challenge);
        intent.putExtra(EXTRA_VERIFIER, verifier);
        intent.putExtra(EXTRA_MULTIPLE_TOKENS, hasMultipleTokens);
        intent.putExtra(EXTRA_LOGIN_SUCCESS, loginSuccess);
        return intent;
    }

    /** The login screen is done: the authenticator's own screens take over. */
    public static void finishLogin(Activity activity) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /** The activity class of the challenge screen. */
    public static Class<? extends Activity> challengeActivityClass() {
        return LorvaViaChallengeActivity.class;
    }
}
