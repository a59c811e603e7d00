package sab.gt.shared.gcm;

import app.compat.AndroidResources;
import sab.gt.app.R;

/**
 * Whether push messages (Google Play services messaging) can reach the app, and why not.
 */
public enum GcmAvailability {
    AVAILABLE(0),
    INTERNAL_ISSUE(R.string.GCM_INTERNAL_ISSUE),
    CONNECTIVITY_ISSUE(R.string.GCM_CONNECTIVITY_ISSUE),
    INVALID_GPS(R.string.GCM_INVALID_GPS);

    private final int m_reasonResId;

    GcmAvailability(int reasonResId) {
        m_reasonResId = reasonResId;
    }

    public boolean available() {
        return this == AVAILABLE;
    }

    /** Why push messages are unavailable; empty when they are available. */
    public String reason() {
        return available() ? "" : AndroidResources.getString(m_reasonResId);
    }

    /** Maps a GoogleApiAvailability.isGooglePlayServicesAvailable result. */
    public static GcmAvailability getByResultCode(int resultCode) {
        switch (resultCode) {
            case 0: // ConnectionResult.SUCCESS
                return AVAILABLE;
            case 1: // SERVICE_MISSING
            case 2: // SERVICE_VERSION_UPDATE_REQUIRED
            case 3: // SERVICE_DISABLED
            case 9: // SERVICE_INVALID
            case 18: // SERVICE_UPDATING
                return INVALID_GPS;
            case 7: // NETWORK_ERROR
                return CONNECTIVITY_ISSUE;
            default:
                return INTERNAL_ISSUE;
        }
    }
}
