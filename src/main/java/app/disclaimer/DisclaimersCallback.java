/*
 * Receives the shared disclaimer map once it has been loaded.
 */
package app.disclaimer;

import java.util.Map;

public interface DisclaimersCallback {

    void onLoaded(Map disclaimers);

}
