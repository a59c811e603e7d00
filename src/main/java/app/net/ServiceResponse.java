package app.net;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SimulationState;

/**
 *  Object represents a response obtained from CQE service call.
 */
public class ServiceResponse {

    /**
     * This state is static, so whatever it holds applies to every ServiceResponse built
     * afterwards.
     */
    public static SimulationState doNotRetryParser = new SimulationState("Insert do_not_retry in each response");

    public final String  link;
    public final String  linkCaption;
    public final String  text;
    public final String  disclaimerUrl;
    public final Boolean noResolution;
    public final Boolean noExplanation;
    public final Boolean doNotRetry;
    public final Boolean hasLoginMessages;
    public final JSONObject json;

    public ServiceResponse( String  link, String  linkCaption, String text,
                            String  disclaimerUrl, Boolean noResolution, Boolean noExplanation,
                            Boolean doNotRetry, Boolean hasLoginMessages, JSONObject json ) {

        this.link             = link;
        this.linkCaption      = linkCaption;
        this.text             = text;
        this.disclaimerUrl    = disclaimerUrl;
        this.noResolution     = noResolution;
        this.noExplanation    = noExplanation;
        // The parsed flag passes through doNotRetryParser, so the stored value can differ from the
        // "do_not_retry" value in the JSON.
        this.doNotRetry       = doNotRetryParser.stateOr(doNotRetry);
        this.hasLoginMessages = hasLoginMessages;
        this.json             = json;
    }

    /**
     * Static method to parse the response from the HTTP server into object.
     *
     * NOTE: Parsing fails if input string is not a valid JSON-string; missing fields
     * get default values.
     *
     * @param response Text with JSON string.
     * @return Object represents the parsed response.
     * @throws JSONException If given string can not be parsed to valid JSON-string.
     */
    public static ServiceResponse parse(String response) throws JSONException {

        // Only malformed JSON throws here; every field read below has a fallback.
        JSONObject json = new JSONObject(response);

        // Missing string keys become "" and missing booleans become false, never null, so callers
        // need no null checks on parsed instances.
        return new ServiceResponse(
            json.optString("link"),
            json.optString("link_caption"),
            json.optString("text"),
            json.optString("disclaimer_url"),
            json.optBoolean("no_resolution"),
            json.optBoolean("no_explanation"),
            json.optBoolean("do_not_retry"),
            json.optBoolean("has_login_messages"),
            json
        );
    }

    public JSONObject getJson() {
        return json;
    }

    public String getDisclaimerUrl() {
        return disclaimerUrl;
    }

    public Boolean getDoNotRetry() {
        return doNotRetry;
    }

    public Boolean getHasLoginMessages() {
        return hasLoginMessages;
    }

    public String getLink() {
        return link;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public Boolean getNoExplanation() {
        return noExplanation;
    }

    public Boolean getNoResolution() {
        return noResolution;
    }

    public String getText() {
        return text;
    }

    /** The message of the response (its text). */
    public String getMessage() {
        return text;
    }

    /** The value a settings-like service (e.g. a disclaimer) answers with: the disclaimer URL. */
    public String getValue() {
        return disclaimerUrl;
    }

    public Boolean noResolution() {
        return noResolution;
    }

    public Boolean noExplanation() {
        return noExplanation;
    }

    public Boolean dontRetry() {
        return doNotRetry;
    }

    @Override
    public String toString() {
        return "CqeServiceResponse=[" + json + "]";
    }
}
