/*
 * Builds the handshake payload the combo web app receives at startup. fillPayload puts a nested
 * "CMB" object into the given payload and fills it from the startup options: the underlying conid,
 * the underlying sec type code, the symbol, the exchange when it is present, and the sec type. In
 * rollover mode with a rollover position present, it also adds "ROP", a one-element array holding
 * that contract's descriptor and its position size.
 */
package app.combo.webapp;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contract2.ContractDescriptor;
import app.trader.shared.options.OptionsUtils;
import text.CoreUtils;
import webdriver.HandshakePayload;

/**
 * Combo WebApp init data payload
 *
 */
public class ComboOptionsRequest extends HandshakePayload {
  public final OptionsUtils.ComboStartupOptions options;

  public ComboOptionsRequest(OptionsUtils.ComboStartupOptions options) {
    super("1", null);
    this.options = options;
  }

  @Override
  public void fillPayload(JSONObject payload) throws JSONException {
    JSONObject combo = new JSONObject();
    payload.put("CMB", combo);
    combo.put("UCO", options.getUnderlyingContract().getConid());
    combo.put("UST", options.getUnderlyingSecType().getCode());
    combo.put("SMB", options.getSymbol());
    final String se = options.getUnderlyingContract().getExchange();
    // The "UEX" key is left out entirely when the underlying contract has no exchange text, rather
    // than being sent as an empty value.
    if (CoreUtils.isNotEmpty(se)) {
      combo.put("UEX", se);
    }
    combo.put("STY", options.getSecType());

    final Pair<ContractDescriptor, Double> rop = options.getRolloverPosition();
    // Both conditions must hold: in rollover mode with no position, or with a position in any
    // other mode, no "ROP" key is written.
    if (options.getStartupMode() == OptionsUtils.ComboWebAppStartupMode.ROLLOVER && rop != null) {
      final JSONArray data = new JSONArray();

      final ContractDescriptor contract = rop.first;
      // Unboxing the Double requires the pair's second value to be non-null, or this line throws a
      // NullPointerException.
      final double position = rop.second;

      final JSONObject page = new JSONObject();
      page.put("CND", contract.getDescriptor());
      page.put("POS", position);
      data.put(page);
      combo.put("ROP", data);
    }
  }
}
