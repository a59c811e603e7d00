// Stand-in for the authenticator SDK's stored key data (the authenticator service is not in this
// build): there is no key data to read, and none is written.
package lorvavia.impl;

import AlvoVik.ContractStateHost;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import org.json.JSONObject;

public final class PhoneAuthUtils {
    private PhoneAuthUtils() {
    }

    public static JSONObject readKeys(boolean verbose, String serviceUuid, String userId, ContractStateHost store,
                                      PlatformPreferences storage, IPlatformAccessor accessor) {
        accessor.saveActivation("LorvaVia keys", 4, "readKeys: " + KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription());
        return null;
    }

    public static boolean saveKeys(boolean verbose, String serviceUuid, String userId, JSONObject keys,
                                   ContractStateHost store, PlatformPreferences storage, IPlatformAccessor accessor) {
        accessor.saveActivation("LorvaVia keys", 4, "saveKeys: " + KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription());
        return false;
    }
}
