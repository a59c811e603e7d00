package app.activity.trades;

import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;

import webdriver.HandshakePayload;

/**
 * Handshake payload for a trades request, carrying an optional CEX value and a print-status flag.
 */
public class TradesRequest extends HandshakePayload
{
  public final String cex;
  public final boolean printStatus;

  public TradesRequest(String id, String cex, boolean printStatus)
  {
    super(id, null);
    this.cex = cex;
    this.printStatus = printStatus;
  }

  /**
   * Adds the CEX value when present and, if requested, the PRSTS object.
   *
   * @param params the JSON object being filled
   * @throws JSONException
   */
  @Override public void fillPayload(JSONObject params) throws JSONException
  {
    // CEX is left out when null or empty rather than sent blank.
    if (CoreUtils.isNotEmpty(cex))
    {
      params.put("CEX", cex);
    }

    if (printStatus)
    {
      // With printStatus set, the payload gains "PRSTS": {"OPIM": true}.
      JSONObject psObj = new JSONObject();
      psObj.put("OPIM", true);
      params.put("PRSTS", psObj);
    }
  }

}
