/*
 * Callback receiving an EnableResult, plus the onError path from AllowedFeatures.
 */
package lorvavia.impl;

public interface ResultCallback extends AllowedFeatures {
    void onResult(EnableResult result);
}
