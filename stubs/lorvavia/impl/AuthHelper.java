// Stand-in for the authenticator SDK's user/session/feature checks (the authenticator service is not
// in this build): each check fails and answers the callback with SERVICE_NOT_AVAILABLE.
package lorvavia.impl;

import AlvoVik.ApiSession;
import AlvoVik.ContractStateHost;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

public final class AuthHelper {
    private AuthHelper() {
    }

    private static boolean unavailable(String check, IPlatformAccessor accessor, AllowedFeatures callback) {
        accessor.saveActivation("LorvaVia AuthHelper", 4, check + ": " + KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription());
        callback.onError(KeyCallbackError.SERVICE_NOT_AVAILABLE);
        return false;
    }

    public static boolean validateUser(boolean verbose, String userId, IPlatformAccessor accessor, ApiSession session,
                                       PlatformPreferences storage, AllowedFeatures callback) {
        return unavailable("validateUser", accessor, callback);
    }

    public static boolean validateSession(boolean verbose, IPlatformAccessor accessor, ApiSession session,
                                          ContractStateHost store, AllowedFeatures callback) {
        return unavailable("validateSession", accessor, callback);
    }

    public static boolean checkFeatureAllowed(boolean verbose, String feature, IPlatformAccessor accessor,
                                              AllowedFeaturesRequest client, ApiSession session, AllowedFeatures callback) {
        return unavailable("checkFeatureAllowed " + feature, accessor, callback);
    }
}
