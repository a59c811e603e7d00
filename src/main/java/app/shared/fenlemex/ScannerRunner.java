/*
 * Runs a scanner from a JSON reply. The reply context supplies the server name and hash, and the
 * JSON is turned into ScannerContent for that server. An info request is then sent, and
 * ScannerRunCallback delivers its result to this command's callback.
 */
package app.shared.fenlemex;

import app.rules.ScannerContent;

import app.command.JsonCommand;

import utils.StringCallback;

import fix.message.ActionContext;

import fix.tag.FieldTags;

import control.Control;

import org.json.JSONObject;

class ScannerRunner extends JsonCommand {
  final String scannerId;
  final StringCallback callback;
  final boolean importing;

  public ScannerRunner(String scannerId, StringCallback callback, boolean importing) {
    this.scannerId = scannerId;
    this.callback = callback;
    this.importing = importing;
  }

  @Override
  public void failWithMessage(String mcvId) {
    // Unlike ScannerAddCallback, this does not check the callback for null, so a callback must be
    // supplied.
    callback.onFailure(mcvId);
  }

  @Override
  public void handleJson(JSONObject data, ActionContext context) {
    String od = context.getField(FieldTags.SERVER_NAME.key());
    String hash = context.getField(FieldTags.HASH.key());

    WatchlistToCcpStorageMgr.getLogger().debug(".runScanner Scanner parameters for Scanner id = " + scannerId +
        " Server name = " + od + " Hash = " + hash + " data = " + data);

    ScannerContent content = ScannerContent.fromJson(od, data);
    Control.getInstance().sendInfoRequest(content, new ScannerRunCallback(this, od));
  }
}
