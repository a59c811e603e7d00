/*
 * Hosts the enable-user flow in a LorvaViaEnableUserHostFragment and sets the screen title from
 * the app's activation state. Whether the flow runs in streamline mode is carried as a boolean
 * Intent extra set by the two start methods. Fragments read it back through isStreamlineMode,
 * where the static s_isStreamlineSimulated flag forces it on.
 */
package sab.gt.activity.lorvavia.enableuser;

import AlvoVik.LorvaViaClient;

import app.config.AppServices;
import app.lorvavia.LorvaViaModel;
import lorvavia.LorvaViaPlatformAccessor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.app.R;

public class LorvaViaEnableUserActivity extends LorvaViaActivity<LorvaViaEnableUserHostFragment> {
    public static final String STREAMLINE_MODE = "STREAMLINE_MODE";
    public static boolean s_isStreamlineSimulated;

    public static int getDefTitle() {
        LorvaViaPlatformAccessor platformAccessor = new LorvaViaPlatformAccessor(AppServices.instance().context());
        // Shows ADD_USER once the app counts as activated according to LorvaViaClient, and
        // LORVAVIA_ENABLE_USER otherwise.
        return LorvaViaClient.isAppActivatedLite2(LorvaViaModel.isDebugMode(), platformAccessor) ? R.string.ADD_USER : R.string.LORVAVIA_ENABLE_USER;
    }

    public static boolean isStreamlineMode(Activity context) {
        // The simulated flag overrides the Intent. Without the extra, the result is false.
        return s_isStreamlineSimulated ? true : context.getIntent().getBooleanExtra(STREAMLINE_MODE, false);
    }

    public static void startLorvaViaEnableUserActivity(Fragment context, boolean isStreamlineMode) {
        Intent intent = new Intent(context.requireContext(), LorvaViaEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, isStreamlineMode);
        context.startActivity(intent);
    }

    public static void startLorvaViaEnableUserActivity(Context context, boolean isStreamlineMode) {
        Intent intent = new Intent(context, LorvaViaEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, isStreamlineMode);
        context.startActivity(intent);
    }

    @Override

    public LorvaViaEnableUserHostFragment createHostFragment() {
        return new LorvaViaEnableUserHostFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The title is set before the base class runs its own creation logic.
        setTitle(getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }
}
