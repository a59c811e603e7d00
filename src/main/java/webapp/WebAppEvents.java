package webapp;

import org.json.JSONObject;

import webdriver.HandshakePayload;
import webdriver.WebDrivenCommand;

/**
 * What a web-driven subscription answers to its page: page messages, the handshake, the server
 * command type, and replies to page requests.
 */
public interface WebAppEvents {
    void onWebAppMessage(String type, JSONObject data);

    HandshakePayload getWebDrivenHandler();

    WebDrivenCommand.Type getCommandType();

    String getResponseData(JSONObject request);
}
