package control;

import app.activity.base.ActivityHost;
import app.config.AppServices;

/**
 * What a login session shows the user in turn: a feature intro first; once it is dismissed the FYI
 * dialog that waited for it may show. Cleared when the login state changes (paper / live switch).
 */
public final class SessionPrompts {

    private volatile boolean introDismissed;

    public void clear() {
        introDismissed = false;
    }

    /** The feature intro dialog was dismissed over the host: the FYI dialog may show there now. */
    public void onIntroDismissed(ActivityHost host) {
        introDismissed = true;
        if (host != null && AppServices.isInitialized() && AppServices.getFyiController() != null) {
            AppServices.getFyiController().showDialog(host.getActivity());
        }
    }

    public boolean isIntroDismissed() {
        return introDismissed;
    }
}
