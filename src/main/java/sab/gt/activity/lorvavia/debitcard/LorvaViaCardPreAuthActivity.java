/*
 * Launches the card pre-auth screen. The static helpers build an intent whose ARGUMENTS extra
 * holds the bundle from LorvaViaCardPreAuthHostFragment.createBundle. createHostFragment then
 * hands that same bundle to the new host fragment as its arguments. The shorter overloads pass a
 * null transition name and FULL_MODE.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import sab.gt.activity.lorvavia.LorvaViaActivity;

public class LorvaViaCardPreAuthActivity extends LorvaViaActivity<LorvaViaCardPreAuthHostFragment> {

    private static final String ARGUMENTS = "sab.gt.activity.lorvavia.debitcard.Arguments";

    public static Intent createStartIntent(final Context context, final String cardTransitionName) {
        return createStartIntent(context, cardTransitionName, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode.FULL_MODE);
    }

    public static void startCardPreAuthActivity(final Context context) {
        startCardPreAuthActivity(context, null);
    }

    public static Intent createStartIntent(final Context context, final String cardTransitionName, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode mode) {
        final Intent result = new Intent(context, LorvaViaCardPreAuthActivity.class);
        final Bundle b = LorvaViaCardPreAuthHostFragment.createBundle(cardTransitionName, mode);
        result.putExtra(ARGUMENTS, b);
        return result;
    }

    public static void startCardPreAuthActivity(final Context context, final String cardTransitionName) {
        context.startActivity(createStartIntent(context, cardTransitionName));
    }

    @Override
    public LorvaViaCardPreAuthHostFragment createHostFragment() {
        final LorvaViaCardPreAuthHostFragment result = new LorvaViaCardPreAuthHostFragment();
        // The bundle comes unchanged from createStartIntent; if the activity is started without
        // it, the fragment gets null arguments.
        result.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return result;
    }
}
