/*
 * Parses the "preview" object of a preview JSON answer into a header, an optional crypto
 * clarification and caption/value rows. parse logs and returns null when "preview" or its "rows"
 * array is missing. The constructor logs and skips each null or unparsable row, so the row list
 * can be shorter than the array and keeps the remaining rows in order.
 */
package impact.state;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

public class OrderSummary {

  public final String header;
  public final String clarification;
  public final ArrayList rows;

  public OrderSummary(final JSONObject data) throws JSONException {
    // optString with a null default leaves header and clarification null when their keys are
    // absent.
    this.header = data.optString("header", null);
    this.clarification = data.optString("crypto_order_clarification", null);
    final JSONArray rowArr = data.getJSONArray("rows");
    int size = rowArr.length();
    final ArrayList rows2 = new ArrayList(size);

    rows = rows2;
    for (int i = 0; i < size; i++) {
      // optJSONObject also returns null for entries that are not objects, so those are logged as
      // null items and skipped.
      final JSONObject rowData = rowArr.optJSONObject(i);
      if (rowData != null && rowData != JSONObject.NULL) {
        try {
          rows2.add(new OrderSummaryRow(rowData));
        }
        catch (final JSONException e) {
          MessageUtils.logErrorWithCause(
              "Could not parse item at position = " + i + " in rows array of OrderData. "
                  + "It is skipped.",
              e);
        }
      }
      else {
        MessageUtils.logError(
            "Item at position = " + i + " in rows array of OrderData is null. It is "
                + "skipped.");
      }
    }
  }

  public static OrderSummary parse(final JSONObject data) {
    try {
      final JSONObject summaryData = data.getJSONObject("preview");
      return new OrderSummary(summaryData);
    }
    catch (final JSONException e) {
      MessageUtils.logWithFlag("Could not parse OrderData from OrderPreviewMessageResponse. "
                      + "message =  " + e.getMessage(),
              true);
      return null;
    }
  }

  public String getHeader() {
    return header;
  }

  public String getClarification() {
    return clarification;
  }

  public List getRows() {
    return rows;
  }

  public static class OrderSummaryRow {

    public final String caption;
    public final String value;
    public final String tooltip;

    public OrderSummaryRow(final JSONObject data) throws JSONException {
      this.caption = data.getString("caption");
      this.value = data.getString("value");
      // The tooltip is optional; optString without a default gives an empty string, not null, when
      // it is absent.
      this.tooltip = data.optString("icon_tooltip");
    }

    public String getCaption() {
      return caption;
    }

    public String getTooltip() {
      return tooltip;
    }

    public String getValue() {
      return value;
    }
  }
}
