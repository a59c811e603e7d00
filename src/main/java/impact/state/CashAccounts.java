/*
 * Turns the "data" array of a preview JSON answer into a list of cash account rows. Each row holds
 * a label, an optional style and a list of string values. parse is the entry point: it returns
 * null when the array is missing. The constructor skips null slots and logs and drops any row that
 * fails to parse, so one bad row never loses the others.
 */
package impact.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

public class CashAccounts {

  public final List accounts = new ArrayList();

  public CashAccounts(final JSONArray data) throws JSONException {
    int accArrLen = data.length();

    for (int i = 0; i < accArrLen; i++) {

      // Null slots are skipped silently, so the list can be shorter than the array.
      if (!data.isNull(i)) {
        JSONObject account = data.getJSONObject(i);
        try {
          accounts.add(new CashAccount(account));
        }
        catch (JSONException e) {
          MessageUtils.logErrorWithCause(
            "Could not parse Cash account OrderPreviewMessageResponse line: " + e, e);
        }
      }
    }
  }

  public static CashAccounts parse(final JSONObject data) {
    try {
      final JSONArray cashAnswer = data.getJSONArray("data");
      return new CashAccounts(cashAnswer);
    }
    catch (final JSONException e) {
      MessageUtils.logWithFlag(
          "Could not parse AccountData from OrderPreviewMessageResponse. It "
              + "belongs to cash account. message = " + e.getMessage(),
          true);
      return null;
    }
  }

  public List getAccounts() {
    return accounts;
  }

  public static class CashAccount {

    public final List values = new ArrayList();
    public final String label;
    public final String style;

    /**
     * "L" and "V" are required; a missing one throws, and the outer constructor catches that and
     * drops the row.
     */
    public CashAccount(final JSONObject value) throws JSONException {
      label = value.getString("L");
      final JSONArray valueArray = value.getJSONArray("V");
      final int len = valueArray.length();
      for (int i = 0; i < len; i++) {
        values.add(valueArray.getString(i));
      }
      // style stays null when the key is absent.
      style = value.has("style") ? value.getString("style") : null;
    }

    public String getLabel() {
      return label;
    }

    public String getStyle() {
      return style;
    }

    public List getValues() {
      return values;
    }
  }
}
