/*
 * Callback that receives, in one call, the list of contract adjustments built from a response.
 */
package app.contract3;

import java.util.List;

public interface ContractAdjustmentCallback {
    void onAdjustments(List adjustments);
}
