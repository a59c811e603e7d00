/*
 * Handles the JSON reply for a scanner being added. It reads the server name and hash from the
 * reply context and wraps the scanner id into a one-record list. It then sends a list storage
 * request. The ScannerSaveCallback attached to that request saves the page using this command's
 * id, title, importing flag and callback, together with the hash and JSON from this reply.
 */
package app.shared.fenlemex;

import fenlemex.ScannerStorageRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.command.JsonCommand;

import utils.StringCallback;

import fix.message.ActionContext;

import fix.tag.FieldTags;

import fenlemex.ScannerRecordDefaults;

class ScannerAddCallback extends JsonCommand {

    final String scannerId;
    final String title;
    final boolean importing;
    final StringCallback callback;

    public ScannerAddCallback(String scannerId, String title, boolean importing,
                    StringCallback callback) {
        this.scannerId = scannerId;
        this.title = title;
        this.importing = importing;
        this.callback = callback;
    }

    /**
     * Failures reach the callback only when one was supplied; a null callback is accepted and the
     * failure is then dropped.
     */
    @Override
    public void failWithMessage(String mcvId) {
        StringCallback callback = this.callback;
        if(callback != null){
            callback.onFailure(mcvId);
        }
    }

    @Override
    public void handleJson(JSONObject data, ActionContext context) {
        String od = context.getField(FieldTags.SERVER_NAME.key());
        String hash = context.getField(FieldTags.HASH.key());

        WatchlistToCcpStorageMgr.getLogger().debug(".addScannerFromLibrary: Scanner parameters for Scanner id = " + scannerId +
                    " Server name = " + od + " Hash = " + hash + " data = " + data);


        List<ScannerRecordDefaults> records = new ArrayList<>();
        // The anonymous record reports the scanner id as its id and the reply's hash as its label;
        // these two values are all the request carries per scanner.
        records.add(new ScannerRecordDefaults() {
            @Override
            public String getId() {
                return scannerId;
            }

            @Override
            public String getLabel() {
                return hash;
            }
        });

        ScannerStorageRequest request = ScannerStorageRequest.newListRequest(records);
        WatchlistToCcpStorageMgr.getControl().sendMessage(
                request,
                new ScannerSaveCallback(this, hash, data));
    }

}
