/*
 * Callback that receives a PromptRequest model.
 */
package app.notify2;

import app.contract2.PromptRequest;

public interface ModelListener {
    void onModel(PromptRequest model);
}
