/*
 * Carries the library tab and the web-app mode in a handshake payload. Both values go into a
 * nested "WL" JSON object.
 */
package sab.gt.activity.fenlemex;

import org.json.JSONException;
import org.json.JSONObject;

import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import webdriver.HandshakePayload;

public class WatchlistWebAppParams extends HandshakePayload {
    public final WatchlistToCcpStorageMgr.LibraryTab tab;
    public final WatchlistLibraryWebAppSubscription.WebAppMode mode;

    public WatchlistWebAppParams( WatchlistToCcpStorageMgr.LibraryTab tab, WatchlistLibraryWebAppSubscription.WebAppMode mode) {
        super("1", null);
        this.tab = tab;
        this.mode = mode;
    }

    @Override
    public void fillPayload(JSONObject payload) throws JSONException {
        JSONObject wl = new JSONObject();
        payload.put( "WL", wl);
        // Any tab other than SYSTEM, including null, is sent as "USER".
        wl.put("TAB", tab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM ? "SYSTEM" : "USER");
        // In DUAL mode the "SC" entry is left out; every other mode sends its communication name.
        if( mode != WatchlistLibraryWebAppSubscription.WebAppMode.DUAL)
            wl.put("SC", mode.communicationName());
    }
}
