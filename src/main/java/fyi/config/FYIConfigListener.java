package fyi.config;

import java.util.List;

/**
 * Listen for fyi updates.
 *
 */
public interface FYIConfigListener extends listeners.BaseListener {

    /**
     * Invoked in case of a profile update.
     *
     * @param updateType       the kind of update
     * @param affectedTypes    the affected types
     */
    void onConfigurationsChanged(int updateType, List affectedTypes);

}
