package fyiconfig;

import java.util.List;

import com.raltara.ApiSession;

/**
 * Receives the active (the user's own) FYI configurations: the list (fyi.config.FyiSettingConf items) under
 * its transaction id, an error, and the end of the transaction. It is an ApiSession under the
 * names its callers use (onLoaded = onResult, onComplete = onDone), so app.fyi.FYIManager's
 * fetch methods take it.
 */
public interface ActiveConfigListener extends ApiSession {

    void onLoaded(int transactionId, List configs);

    void onComplete(int transactionId);

    @Override
    default void onResult(int count, List configs) {
        onLoaded(count, configs);
    }

    @Override
    default void onDone(int count) {
        onComplete(count);
    }
}
