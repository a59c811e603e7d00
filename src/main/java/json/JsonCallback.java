package json;

import org.json.JSONObject;

import response.ResponseHeaders;

/** The answer to a JSON request: the reply object with its headers, or the error text. */
public interface JsonCallback {
    void onJson(JSONObject json, ResponseHeaders headers);

    void onError(String message);
}
