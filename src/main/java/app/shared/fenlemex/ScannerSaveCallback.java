/*
 * Completes the scanner-add flow once the storage request is dispatched. It saves a SCANNER page
 * into persistence using the add command's id, title, importing flag and callback. It also passes
 * the hash from the original reply and that reply's JSON as text.
 */
package app.shared.fenlemex;

import org.json.JSONObject;

import sab.gt.shared.activity.quotes.QuotePageType;

import utils.StringCallback;

import fix.message.ActionContext;

import app.command.ApiRequest;

class ScannerSaveCallback extends ApiRequest {

    private final ScannerAddCallback outer;

    private final String hash;
    private final JSONObject data;

    ScannerSaveCallback(
            ScannerAddCallback outer,
            String hash, JSONObject data) {

        this.outer = outer;
        this.hash = hash;
        this.data = data;
    }

    @Override
    public void failWithMessage(String mcvId) {
        // Failure reporting reuses the add command's callback and, like it, skips a null callback.
        StringCallback callback = outer.callback;
        if(callback != null){
            callback.onFailure(mcvId);
        }
    }

    @Override
    public void dispatch(ActionContext context) {
        WatchlistToCcpStorageMgr.savePageIntoPersistence(
                QuotePageType.SCANNER,
                outer.scannerId,
                outer.title,
                outer.importing,
                outer.callback,
                false,
                hash,
                data.toString());
    }

}
