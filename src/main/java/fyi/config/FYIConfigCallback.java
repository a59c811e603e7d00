package fyi.config;

import java.util.List;

/**
 * Callback for fyi updates.
 *
 */
public interface FYIConfigCallback extends listeners.BaseListener {

    /**
     * Invoked in case of a profile update.
     *
     * @param updateType       the kind of update
     * @param affectedTypes    the affected types
     */
    void onConfigurationsChanged(int updateType, List affectedTypes);

}
