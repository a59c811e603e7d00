// Stand-in for the authenticator SDK's HTTP requests of the cheque scan (the authenticator service is
// not in this build): each answers with an ERROR reply naming that.
package lorvavia.impl;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;

import org.json.JSONObject;

public class AllowedFeaturesRequest {

    private static String unavailable(String request, IPlatformAccessor accessor) {
        String message = KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription();
        accessor.saveActivation("LorvaVia request", 4, request + ": " + message);
        return "{\"ERROR\":" + JSONObject.quote(message) + "}";
    }

    public String requestCheckScanDetails(boolean verbose, String key, String mgmtUrl, IPlatformAccessor accessor) {
        return unavailable("checkScanDetails", accessor);
    }

    public String requestCheckScanVerify(boolean verbose, String userHash, String serial, String msisdn, double amount,
                                         byte[] encodedCheck, byte[] cvv2, String signature, String mgmtUrl,
                                         IPlatformAccessor accessor) {
        return unavailable("checkScanVerify", accessor);
    }
}
