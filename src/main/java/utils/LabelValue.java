/*
 * Holds one label and value pair read from the "label" and "value" strings of a JSON object; a
 * missing key makes the constructor throw JSONException.
 */
package utils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValue {
  public String label;
  public String value;

  public LabelValue(JSONObject o) throws JSONException {
    label = o.getString("label");
    value = o.getString("value");
  }

  /**
   * Scans in list order, so with duplicate labels the first match wins; no match returns null.
   */
  public static String findValue(String s, List choices) {
    for (Iterator it = choices.iterator(); it.hasNext();) {
      LabelValue choice = (LabelValue) it.next();

      if (choice.getLabel().equals(s)) {
        return choice.getValue();
      }
    }

    return null;
  }

  public String getLabel() {
    return label;
  }

  public String getValue() {
    return value;
  }
}
