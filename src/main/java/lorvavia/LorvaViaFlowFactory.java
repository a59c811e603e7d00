package lorvavia;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeActivity;

/**
 * Starts the authenticator's code (challenge) screen.
 */
public final class LorvaViaFlowFactory {
    private LorvaViaFlowFactory() {
    }

    public static Intent createLaunchIntent(Context context) {
        return new Intent(context, LorvaViaChallengeActivity.class);
    }

    public static void launchChallenge(Context context) {
        Intent intent = createLaunchIntent(context);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launchChallengeFromFragment(Fragment host) {
        host.startActivity(createLaunchIntent(host.requireContext()));
    }
}
