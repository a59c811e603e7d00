/*
 * Callback receiving a text message, plus the onError path from AllowedFeatures.
 */
package lorvavia.impl;

public interface TextCallback extends AllowedFeatures {
    void onMessage(String message);
}
