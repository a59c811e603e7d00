package lorvavia2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;

/**
 * A controller that shows one screen fragment (createScreenFragment) in its container. The fragment
 * is added when the host starts the first time, with the controller's extras as its arguments, or
 * found again by its tag after a restore; either way it is handed to onFragmentAttached.
 */
public abstract class LorvaViaChildFragmentController extends LorvaViaFragmentController {
    public static final String FRAGMENT_TAG = "LorvaViaChildFragmentController.fragment";

    private Fragment fragment;
    private final Bundle restoredState;

    public LorvaViaChildFragmentController(Bundle state, LorvaViaHostFragment hostFragment, int containerId) {
        this(state, hostFragment, containerId, null);
    }

    public LorvaViaChildFragmentController(Bundle state, LorvaViaHostFragment hostFragment, int containerId, Bundle extras) {
        super(state, hostFragment, containerId, extras);
        this.restoredState = state;
    }

    /** The screen this controller shows. */
    public abstract Fragment createScreenFragment();

    /** The screen fragment is in place; subclasses bind their listeners and call this. */
    public void onFragmentAttached(Fragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /** A screen with no model of its own; controllers that need one override this. */
    @Override
    public LorvaViaModel createModel() {
        return null;
    }

    @Override
    public void onHostStart() {
        super.onHostStart();
        if (fragment == null) {
            Fragment existing = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (existing != null) {
                onFragmentAttached(existing, restoredState);
            } else {
                Fragment created = createScreenFragment();
                if (getExtras() != null && created.getArguments() == null) {
                    created.setArguments(getExtras());
                }
                // replaceFragment skips the transaction when the host has saved its state; the
                // fragment is then added on the next start.
                if (!getHost().isStateSaved()) {
                    replaceFragment(created, FRAGMENT_TAG);
                    onFragmentAttached(created, null);
                }
            }
        }
    }
}
