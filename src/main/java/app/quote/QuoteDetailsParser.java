/*
 * Parses a quote details response and reports its parts through overridable hooks that do nothing
 * by default. parseResponse reads the "data" object, then calls setTitle, setConfigPage, the left
 * field hooks, the right field hooks and finally onQuoteDetails, in that order. Subclasses can
 * also rename the JSON keys for the title, left, right and quote sections by overriding the key
 * getters. JSON errors are caught and logged per section, so a failure in one section does not
 * stop the sections after it.
 */
package app.quote;

import column.WebAppColumnsDescriptorWrapper;

import text.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseLogger;

import app.flags.IntFlags;
import app.flags.MarketDataField;

public abstract class QuoteDetailsParser {

    /**
     * Columns that every quote details request starts with before the response's own fields are
     * added.
     */
    public static final IntFlags defaultColumns = new IntFlags(MarketDataField.FieldId14, MarketDataField.FieldId18, MarketDataField.FieldId0, MarketDataField.FieldId1, MarketDataField.FieldId2, MarketDataField.FieldId478, MarketDataField.FieldId19);

    private final Logger log = new BaseLogger(QuoteDetailsParser.class.getSimpleName());

    protected String getTitleKey()  {
        return "title";
    }

    protected String getQuoteKey() {
        return "quote_details";
    }

    protected String getLeftKey() {
        return "left";
    }

    protected String getRightKey() {
        return "right";
    }

    protected void setTitle(String title) {
        //HOOK
    }

    protected void setConfigPage(Boolean configPage) {
        //HOOK
    }

    protected void onLeftField(String key, String label, String condition) {
        //HOOK
    }

    protected void onRightStart() {
        //HOOK
    }

    protected void onRightField(String key, String label, String condition) {
        //HOOK
    }

    protected void onQuoteDetails(String conidEx, String ibType, IntFlags columns) {
        //HOOK
    }

    protected void onLeftMissing() {
        //HOOK
    }

    protected void onRightMissing() {
        //HOOK
    }

    protected void onNoLeftFields() {
        //HOOK
    }

    protected void onNoRightFields() {
        //HOOK
    }

    public void parseResponse(JSONObject jObject) {

        JSONObject data = jObject.optJSONObject("data");

        if (data != null) {
            // A missing title yields an empty string rather than null, as org.json optString does.
            String title = data.optString(getTitleKey());
            JSONArray right = data.optJSONArray(getRightKey());
            JSONArray left = data.optJSONArray(getLeftKey());
            JSONObject quoteDetails = data.optJSONObject(getQuoteKey());

            setTitle(title);
            // config_page defaults to false when absent.
            setConfigPage(data.optBoolean("config_page", false));

            // Three cases: an absent array calls onLeftMissing, an empty array calls
            // onNoLeftFields, and otherwise each entry goes to onLeftField.
            if (left != null) {
                if (left.length() > 0) {
                    // One try covers the whole loop, so an entry that lacks COD or TXT, or is not
                    // an object, ends the loop; entries before it have already been reported. ICN
                    // is optional and becomes an empty string when absent.
                    try {
                        for (int i = 0; i < left.length(); i++) {
                            JSONObject leftObject;
                            leftObject = left.getJSONObject(i);
                            String key = leftObject.getString("COD");
                            String label = leftObject.getString("TXT");
                            String itemCondition = leftObject.optString("ICN");
                            onLeftField(key, label, itemCondition);
                        }
                    } catch (JSONException e) {
                        log.err(".run. JSON exception while processing left:" + e.getMessage());
                    }
                } else {
                    onNoLeftFields();
                }
            } else {
                onLeftMissing();
            }

            if (right != null) {
                if (right.length() > 0) {
                    // onRightStart fires only for a non-empty right array, before the first
                    // onRightField; the left section has no matching start hook.
                    onRightStart();
                    try {
                        for (int i = 0; i < right.length(); i++) {
                            JSONObject rightObject;
                            rightObject = right.getJSONObject(i);
                            String key = rightObject.getString("COD");
                            String label = rightObject.getString("TXT");
                            String itemCondition = rightObject.optString("ICN");
                            onRightField(key, label, itemCondition);
                        }
                    } catch (JSONException e) {
                        log.err(".run. JSON exception while processing right:" + e.getMessage());
                    }
                } else {
                    onNoRightFields();
                }
            } else {
                onRightMissing();
            }

            //get quote details
            if (quoteDetails != null) {
                try {
                    // conidEx and secType are required: if either is missing, the JSONException
                    // skips onQuoteDetails entirely.
                    String conidEx = quoteDetails.getString("conidEx");
                    String ibType = quoteDetails.getString("secType");
                    JSONArray fields = quoteDetails.optJSONArray("fields");

                    // Example: fields ["A", "B"] where only A has a descriptor adds A's mask id to
                    // the default columns and logs B as not requested.
                    IntFlags columns = new IntFlags(defaultColumns);
                    if (fields != null && fields.length() > 0) {
                        for (int i = 0; i < fields.length(); i++) {
                            String id = fields.getString(i);
                            WebAppColumnsDescriptorWrapper.FieldDescriptor descriptor = WebAppColumnsDescriptorWrapper.getInstance().getField(id);
                            if (descriptor != null) {
                                columns.add(descriptor.getMaskId());
                            } else {
                                log.err(".run. field with id " + id + " will not be requested from iServer. It was not found in columns.json");
                            }
                        }
                    }

                    onQuoteDetails(conidEx, ibType, columns);

                } catch (JSONException e) {
                    log.err(".run. JSON exception while processing quote_details: " + e.getMessage());
                }

            }
        } else {
            // The whole input object is logged when data is missing, and no hook runs.
            log.err("run. data object not found in JSON " + jObject);

        }

    }

}
